package ex.spec;

import ex.Client;

/**
 * Holds the request and response templates for the operations of the internal DMM that share the
 * chassis with the function generator, plus its range and hardware revision enums.
 */
public class Dmm {
    private Dmm() {}

    /**
     * Each opcode is 0x020000 plus the entry's position in this list. Appending new entries keeps
     * that relation; inserting them in the middle breaks it.
     */
    public enum Req implements Client.OperationTemplate {
        // Req Ops
        /**
         * Does nothing; only a DMM answers it with return code 0, so it tells whether a slot holds
         * one.
         */
        DmmNull(0x020000),
        DmmSetInput(0x020001, Integer.class),
        DmmSetFunction(0x020002, Integer.class),
        /**
         * The span in the unit of the function (volts, amperes, hertz or seconds): the DMM takes
         * the smallest range of its function that holds it. -1.0 turns auto range on.
         */
        DmmSetRange(0x020003, Double.class),
        /** Seconds. */
        DmmSetAperture(0x020004, Double.class),
        DmmSetFunctionOption(0x020005, Integer.class),
        DmmSetAutoZero(0x020006, Integer.class),
        /** Milliseconds, or -1 for automatic. */
        DmmSetRangeDelay(0x020007, Integer.class),
        DmmSetTriggerSource(0x020008, Integer.class),
        DmmSetTriggerCount(0x020009, Integer.class),
        /** Seconds, or -1.0 for automatic. */
        DmmSetTriggerDelay(0x02000a, Double.class),
        DmmSetSampleTriggerSource(0x02000b, Integer.class),
        DmmSetSampleCount(0x02000c, Integer.class),
        /** Seconds. */
        DmmSetSampleDelay(0x02000d, Double.class),
        /**
         * Takes trigger count times sample count readings, which replace those of the previous
         * acquisition.
         */
        DmmInitiate(0x02000e),
        /**
         * At most count readings of the last acquisition, waiting up to timeout seconds for the
         * first one.
         */
        DmmFetchReadings(0x02000f, Integer.class, Double.class),
        DmmGetHardwareRevision(0x020010);

        public static final int
            // DmmSetInput Op
            DmmSetInput_input = 0,
            // DmmSetFunction Op
            DmmSetFunction_function = 0,
            // DmmSetRange Op
            DmmSetRange_range = 0,
            // DmmSetAperture Op
            DmmSetAperture_seconds = 0,
            // DmmSetFunctionOption Op
            DmmSetFunctionOption_option = 0,
            // DmmSetAutoZero Op
            DmmSetAutoZero_mode = 0,
            // DmmSetRangeDelay Op
            DmmSetRangeDelay_delay = 0,
            // DmmSetTriggerSource Op
            DmmSetTriggerSource_source = 0,
            // DmmSetTriggerCount Op
            DmmSetTriggerCount_count = 0,
            // DmmSetTriggerDelay Op
            DmmSetTriggerDelay_delay = 0,
            // DmmSetSampleTriggerSource Op
            DmmSetSampleTriggerSource_source = 0,
            // DmmSetSampleCount Op
            DmmSetSampleCount_count = 0,
            // DmmSetSampleDelay Op
            DmmSetSampleDelay_delay = 0,
            // DmmFetchReadings Op
            DmmFetchReadings_count = 0,
            DmmFetchReadings_timeout = 1;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Req(int opcode) {
            this(opcode, (Class<?>[])null);
        }

        private Req(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }
    }

    /**
     * Each Resp entry pairs with the Req entry of the same name, and its opcode is the bitwise
     * complement of the request opcode: ~0x020000 is 0xfffdffff.
     */
    public enum Resp implements Client.OperationTemplate {
        // Resp Ops
        DmmNull(0xfffdffff, 0, 0, Integer.class),
        DmmSetInput(0xfffdfffe, 0, 0, Integer.class),
        DmmSetFunction(0xfffdfffd, 0, 0, Integer.class),
        DmmSetRange(0xfffdfffc, 0, 0, Integer.class),
        DmmSetAperture(0xfffdfffb, 0, 0, Integer.class),
        DmmSetFunctionOption(0xfffdfffa, 0, 0, Integer.class),
        DmmSetAutoZero(0xfffdfff9, 0, 0, Integer.class),
        DmmSetRangeDelay(0xfffdfff8, 0, 0, Integer.class),
        DmmSetTriggerSource(0xfffdfff7, 0, 0, Integer.class),
        DmmSetTriggerCount(0xfffdfff6, 0, 0, Integer.class),
        DmmSetTriggerDelay(0xfffdfff5, 0, 0, Integer.class),
        DmmSetSampleTriggerSource(0xfffdfff4, 0, 0, Integer.class),
        DmmSetSampleCount(0xfffdfff3, 0, 0, Integer.class),
        DmmSetSampleDelay(0xfffdfff2, 0, 0, Integer.class),
        DmmInitiate(0xfffdfff1, 0, 0, Integer.class),
        /**
         * The readings, then for each reading the span of the range it was taken on, as the
         * doubleValue of a VTEXDmmRangeEnum entry.
         */
        DmmFetchReadings(0xfffdfff0, 0, 0, Integer.class, double[].class, double[].class),
        DmmGetHardwareRevision(0xfffdffef, 0, 0, Integer.class, Integer.class);

        public static final int
            // DmmFetchReadings Op
            DmmFetchReadings_readings = 1,
            DmmFetchReadings_ranges = 2,
            // DmmGetHardwareRevision Op (a VTEXDmmHardwareRevisionEnum code)
            DmmGetHardwareRevision_revision = 1;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }
    }

    /**
     * intValue is the range code, and doubleValue is the span in the base unit of the function
     * that uses the range: volts, amperes, hertz or seconds. toString gives the label, the span
     * written as a number and a unit separated by one space; the unit is the one a reading on the
     * range is shown in. The volts ranges serve DC and AC volts, the amperes ranges DC and AC
     * current. Spans within one unit lie more than 1e-4 apart, so a reported span finds its entry
     * with a tolerance of 1e-4.
     */
    public enum VTEXDmmRangeEnum implements Client.IntValue, Client.DoubleValue {
        /**
         * Carries -1.0 rather than a span: the DMM picks, for each reading, the smallest range
         * that holds it. -1d must stay a Double literal.
         */
        VTEXDmmInternalAutoRangeOn(-1, -1d, "Auto"),
        VTEXDmmRange100mV(0, 0.1, "100 mV"),
        VTEXDmmRange1V(1, 1.0, "1 V"),
        VTEXDmmRange10V(2, 10.0, "10 V"),
        VTEXDmmRange100V(3, 100.0, "100 V"),
        VTEXDmmRange100uA(4, 100e-6, "100 \u00b5A"),
        VTEXDmmRange1mA(5, 1e-3, "1 mA"),
        VTEXDmmRange10mA(6, 10e-3, "10 mA"),
        VTEXDmmRange100mA(7, 100e-3, "100 mA"),
        VTEXDmmRange1A(8, 1.0, "1 A"),
        VTEXDmmRange100Hz(9, 100.0, "100 Hz"),
        VTEXDmmRange1kHz(10, 1e3, "1 kHz"),
        VTEXDmmRange10kHz(11, 10e3, "10 kHz"),
        VTEXDmmRange100kHz(12, 100e3, "100 kHz"),
        VTEXDmmRange1MHz(13, 1e6, "1 MHz"),
        VTEXDmmRange10MHz(14, 10e6, "10 MHz"),
        /**
         * The one range of the period function: the longest period it shows at full resolution.
         */
        VTEXDmmPeriodMax(15, 1.0, "1 s");

        private final int intValue;
        private final double doubleValue;
        private final String stringValue;

        VTEXDmmRangeEnum(final Object... listOfParameters) {
            Integer intValue = Integer.MIN_VALUE;
            Double doubleValue = Double.NaN;
            String stringValue = "";

            for (Object param : listOfParameters) {
                if (param instanceof Integer) {
                    intValue = (Integer) param;
                } else if (param instanceof Double) {
                    doubleValue = (Double) param;
                } else if (param instanceof String) {
                    stringValue = (String) param;
                }
            }

            this.intValue = intValue;
            this.doubleValue = doubleValue;
            this.stringValue = stringValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }

        @Override
        public double doubleValue() {
            return doubleValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * What DmmGetHardwareRevision reports. Revision B resolves 7.5 digits; a code with no entry
     * here is an earlier revision, which resolves 6.5.
     */
    public enum VTEXDmmHardwareRevisionEnum implements Client.IntValue {
        VTEXDmmHardwareRevisionB(2, "B");

        private final int intValue;
        private final String stringValue;

        VTEXDmmHardwareRevisionEnum(final Object... listOfParameters) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object param : listOfParameters) {
                if (param instanceof Integer) {
                    intValue = (Integer) param;
                } else if (param instanceof String) {
                    stringValue = (String) param;
                }
            }

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
