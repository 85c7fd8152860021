/*
 * Defines the internal DMM's setting codes as enums, each constant pairing a code (an int or, for
 * the trigger delay, a double) with the label that toString shows. Every enum builds its constants
 * the same way: a constructor that takes any number of Objects, sorts each one by its runtime type
 * into the code or the label, and leaves a default where none was given. PlatformCore.valueOf
 * finds a constant by its intValue or doubleValue, walking the values array in order and returning
 * null when nothing matches.
 */
package ex.spec;

import ex.Client;

/**
 * Holds only nested enums of the internal DMM. The private constructor keeps the holder from being
 * instantiated.
 */
public class DmmConstants {
    private DmmConstants() {}

    /**
     * What the DMM measures. The labels are what the function combo box shows. DC and AC current
     * read a current signal; the other functions read a voltage.
     */
    public enum VTEXDmmFunctionEnum implements Client.IntValue {
        /**
         * Function codes run from 1 to 6 with no 0:
         * PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), 3) passes 1 and 2 and returns
         * ACVolts, while a lookup of code 0 returns null.
         */
        VTEXDmmFunctionDCVolts(1, "DC Volts"),
        VTEXDmmFunctionDCCurrent(2, "DC Current"),
        VTEXDmmFunctionACVolts(3, "AC Volts"),
        VTEXDmmFunctionACCurrent(4, "AC Current"),
        VTEXDmmFunctionFreq(5, "Frequency"),
        VTEXDmmFunctionPeriod(6, "Period");

        /**
         * Holds Integer.MIN_VALUE when the constant was declared without an Integer argument.
         */
        private final int intValue;
        private final String stringValue;

        /**
         * The order of the arguments doesn't matter, and a later argument of the same type
         * replaces an earlier one. An argument of any other type, such as a Double here, matches
         * no branch and is dropped without error.
         */
        VTEXDmmFunctionEnum(final Object... listOfParameters) {
            // Integer.MIN_VALUE marks a constant with no code; since no declared code is that
            // value, a lookup by a real code never lands on such a constant.
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object param : listOfParameters) {
                // Relies on autoboxing: the literal 1 arrives as an Integer, but 1L would arrive
                // as a Long, fall through every branch, and leave the default.
                if (param instanceof Integer) {
                    intValue = (Integer) param;
                } else if (param instanceof String) {
                    stringValue = (String) param;
                }
            }

            // The local Integer is never null, because it starts at MIN_VALUE and is only assigned
            // from arguments that passed instanceof, so unboxing it can't throw.
            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            // Returns the label rather than the constant's name; name() still gives the
            // identifier.
            return stringValue;
        }
    }

    /**
     * A refinement of the function: the external probe of DC volts, the AC filter, the frequency
     * gate. None is the option of a function that has none.
     */
    public enum VTEXDmmFunctionOptionEnum implements Client.IntValue {
        /**
         * Unlike the functions, option codes start at 0, with None as the 0.
         */
        VTEXDmmFunctionOptionNone(0, "None"),
        VTEXDmmFunctionOptionDCExtProbeOff(1, "External Probe Off"),
        VTEXDmmFunctionOptionACFilterHigh(2, "AC Filter High"),
        VTEXDmmFunctionOptionFreqSlow(3, "Slow");

        private final int intValue;
        private final String stringValue;

        /**
         * Same type-sorting constructor as the function enum; a missing Integer leaves MIN_VALUE
         * here too.
         */
        VTEXDmmFunctionOptionEnum(final Object... listOfParameters) {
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

    /**
     * Where the DMM takes its input from; Internal is the chassis's analog bus.
     */
    public enum VTEXDmmInputSelectEnum implements Client.IntValue {
        /**
         * The single constant means valueOf with any code but 1 returns null.
         */
        VTEXDmmInputSelectInternal(1, "Internal");

        private final int intValue;
        private final String stringValue;

        VTEXDmmInputSelectEnum(final Object... listOfParameters) {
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

    /**
     * Whether the DMM subtracts a zero reading from each reading.
     */
    public enum VTEXDmmAutoZeroEnum implements Client.IntValue {
        /**
         * Only On is declared, so a mode code other than 1 has no constant here and a lookup of it
         * returns null.
         */
        VTEXDmmAutoZeroOn(1, "On");

        private final int intValue;
        private final String stringValue;

        VTEXDmmAutoZeroEnum(final Object... listOfParameters) {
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

    /**
     * The settling delay after a range change, in milliseconds; AutoDelayOn is the -1 that lets
     * the DMM choose it.
     */
    public enum VTEXDmmRangeDelayEnum implements Client.IntValue {
        /**
         * The int literal -1 is boxed to an Integer, so it lands in intValue and not in a double.
         */
        VTEXDmmRangeAutoDelayOn(-1, "Auto");

        private final int intValue;
        private final String stringValue;

        VTEXDmmRangeDelayEnum(final Object... listOfParameters) {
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

    /**
     * The delay between a trigger and the first sample, in seconds; AutoDelayOn is the -1.0 that
     * lets the DMM choose it. The d suffix keeps it a Double.
     */
    public enum VTEXDmmTriggerDelayEnum implements Client.DoubleValue {
        /**
         * Written as -1 it would be boxed to an Integer, which no branch of this constructor
         * takes, so doubleValue would stay NaN.
         */
        VTEXDmmTriggerDelayAutoDelayOn(-1d, "Auto");

        private final double doubleValue;
        private final String stringValue;

        VTEXDmmTriggerDelayEnum(final Object... listOfParameters) {
            // A constant left at NaN is never found by the tolerance lookup: Math.abs(NaN - value)
            // <= tolerance is false for every value.
            Double doubleValue = Double.NaN;
            String stringValue = "";

            for (Object param : listOfParameters) {
                if (param instanceof Double) {
                    doubleValue = (Double) param;
                } else if (param instanceof String) {
                    stringValue = (String) param;
                }
            }

            this.doubleValue = doubleValue;
            this.stringValue = stringValue;
        }

        /**
         * This enum has no intValue, so only the double overloads of PlatformCore.valueOf can
         * search it.
         */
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
     * What starts each trigger of an acquisition.
     */
    public enum VTEXDmmTriggerSourceEnum implements Client.IntValue {
        /**
         * Shares code 0 with the sample trigger constant, but the lookup only searches the array
         * it is given, so the two never collide.
         */
        VTEXDmmTriggerSourceImmediate(0, "Immediate");

        private final int intValue;
        private final String stringValue;

        VTEXDmmTriggerSourceEnum(final Object... listOfParameters) {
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

    /**
     * What starts each sample after the first within one trigger.
     */
    public enum VTEXDmmSampleTriggerEnum implements Client.IntValue {
        /**
         * Immediate is the only sample trigger declared; any code other than 0 finds no constant.
         */
        VTEXDmmSampleTriggerImmediate(0, "Immediate");

        private final int intValue;
        private final String stringValue;

        /**
         * Same type-sorting constructor as the other enums; with no Integer argument a constant
         * would keep MIN_VALUE.
         */
        VTEXDmmSampleTriggerEnum(final Object... listOfParameters) {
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
