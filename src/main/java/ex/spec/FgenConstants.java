/*
 * Groups the integer codes and display labels for Fgen settings into nested enums. In most of
 * them, each constant pairs a numeric code, read through intValue(), with a label returned by
 * toString(). Those enums build their constants through a varargs constructor that sorts its
 * arguments by runtime type, so the order of code and label in a constant's argument list does not
 * matter. The four AM and FM enums take a single int instead and keep the inherited toString(), so
 * they print their constant names. The range and sample-rate enums also carry a double, read
 * through doubleValue(). The enums share no state and need no call order.
 */
package ex.spec;

import ex.Client;

public class FgenConstants {
    /**
     * The private constructor stops callers from creating an instance; nested enums are implicitly
     * static, so they are reached as FgenConstants.VTEXFgenOutputModeEnum and so on without one.
     */
    private FgenConstants() {}

    /*
     * Fgen Enums
     */

    public enum VTEXFgenOutputModeEnum implements Client.IntValue {
        /**
         * Codes here happen to equal the ordinals 0 to 2, but that does not hold in the other
         * enums, so read intValue() rather than ordinal() when a code is needed.
         */
        VTEXFgenOutputModeFunction(0, "Function"),
        VTEXFgenOutputModeArbitrary(1, "Arbitrary"),
        VTEXFgenOutputModeSequence(2, "Sequence");

        /**
         * Keeps Integer.MIN_VALUE only if a constant's arguments include no Integer.
         */
        private final int intValue;
        private final String stringValue;

        /**
         * Sorts the untyped arguments by runtime type: an Integer goes to the code, a String to
         * the label, and anything else, such as a Long like 5L or a Double, is skipped without
         * error. If one type appears twice the later argument wins, so (0, 1, "Function") would
         * keep code 1. Int literals autobox to Integer, which is why the constants can be written
         * as (0, "Function").
         */
        VTEXFgenOutputModeEnum(final Object... listOfParameters) {
            // These defaults survive only when no argument of the matching type is supplied.
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object param : listOfParameters) {
                if (param instanceof Integer) {
                    intValue = (Integer) param;
                } else if (param instanceof String) {
                    stringValue = (String) param;
                }
            }

            // The locals are copied into the final fields after the loop because a final field may
            // be assigned only once, while the loop may overwrite a value several times.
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
     * Codes are not contiguous: the last two modes jump to 1000 and 1001, so neither ordinal() nor
     * values()[code] maps a code back to a constant; search values() and compare intValue()
     * instead.
     */
    public enum VTEXFgenOperationModeEnum implements Client.IntValue {
        VTEXFgenOperationModeContinuous(0, "Continuous"),
        VTEXFgenOperationModeBurst(1, "Burst"),
        VTEXFgenOperationModeSequenced(1000, "Sequenced"),
        VTEXFgenOperationModeSingleStep(1001, "SingleStep");

        private final int intValue;
        private final String stringValue;

        /**
         * Same type-sorting constructor as in the output-mode enum; every enum with labels carries
         * its own copy, so a change to the sorting rule has to be made in each of them.
         */
        VTEXFgenOperationModeEnum(final Object... listOfParameters) {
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
     * Codes 0, 1 and 101 leave a gap, so a reverse lookup must scan values() rather than index by
     * code.
     */
    public enum VTEXFgenReferenceClockSourceEnum implements Client.IntValue {
        VTEXFgenReferenceClockSourceInternal(0, "Internal"),
        VTEXFgenReferenceClockSourceExternal(1, "External"),
        VTEXFgenReferenceClockSourceRTSI(101, "RTSI");

        private final int intValue;
        private final String stringValue;

        VTEXFgenReferenceClockSourceEnum(final Object... listOfParameters) {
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
     * Both codes start at 1000 and there is no constant for 0, so a code of 0 matches nothing in
     * this enum.
     */
    public enum VTEXFgenDriveModeEnum implements Client.IntValue {
        VTEXFgenDriveModeVoltage(1000, "Voltage"),
        VTEXFgenDriveModeCurrent(1001, "Current");

        private final int intValue;
        private final String stringValue;

        VTEXFgenDriveModeEnum(final Object... listOfParameters) {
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
     * Codes begin at 1, so no constant here has code 0, and Backplane sits apart at 1000 after the
     * low codes 1 to 3.
     */
    public enum VTEXFgenTriggerSourceEnum implements Client.IntValue {
        VTEXFgenTriggerSourceExternal(1, "External"),
        VTEXFgenTriggerSourceSoftware(2, "Software"),
        VTEXFgenTriggerSourceInternal(3, "Internal"),
        VTEXFgenTriggerSourceBackplane(1000, "Backplane");

        private final int intValue;
        private final String stringValue;

        VTEXFgenTriggerSourceEnum(final Object... listOfParameters) {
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
     * None is 0 and line BPLn is 1000 + n, so BPL5 has code 1005; a line index can be computed as
     * intValue() - 1000 for every constant except None.
     */
    public enum VTEXFgenBackplaneSourceEnum implements Client.IntValue {
        VTEXFgenBackplaneSourceNone(0, "None"),
        VTEXFgenBackplaneSourceBPL0(1000, "BPL0"),
        VTEXFgenBackplaneSourceBPL1(1001, "BPL1"),
        VTEXFgenBackplaneSourceBPL2(1002, "BPL2"),
        VTEXFgenBackplaneSourceBPL3(1003, "BPL3"),
        VTEXFgenBackplaneSourceBPL4(1004, "BPL4"),
        VTEXFgenBackplaneSourceBPL5(1005, "BPL5"),
        VTEXFgenBackplaneSourceBPL6(1006, "BPL6"),
        VTEXFgenBackplaneSourceBPL7(1007, "BPL7");

        private final int intValue;
        private final String stringValue;

        VTEXFgenBackplaneSourceEnum(final Object... listOfParameters) {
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
     * Mirrors the source enum code for code and label, but as a distinct type a source constant
     * cannot be passed where a destination is expected; moving between the two has to go through
     * intValue() or a lookup.
     */
    public enum VTEXFgenBackplaneDestinationEnum implements Client.IntValue {
        VTEXFgenBackplaneDestinationNone(0, "None"),
        VTEXFgenBackplaneDestinationBPL0(1000, "BPL0"),
        VTEXFgenBackplaneDestinationBPL1(1001, "BPL1"),
        VTEXFgenBackplaneDestinationBPL2(1002, "BPL2"),
        VTEXFgenBackplaneDestinationBPL3(1003, "BPL3"),
        VTEXFgenBackplaneDestinationBPL4(1004, "BPL4"),
        VTEXFgenBackplaneDestinationBPL5(1005, "BPL5"),
        VTEXFgenBackplaneDestinationBPL6(1006, "BPL6"),
        VTEXFgenBackplaneDestinationBPL7(1007, "BPL7");

        private final int intValue;
        private final String stringValue;

        VTEXFgenBackplaneDestinationEnum(final Object... listOfParameters) {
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
     * Codes 1 to 5 name the same shapes as in the AM and FM internal waveform enums below, where
     * DC (6) has no counterpart.
     */
    public enum VTEXFgenWaveformEnum implements Client.IntValue {
        VTEXFgenWaveformSine(1, "Sine"),
        VTEXFgenWaveformSquare(2, "Square"),
        VTEXFgenWaveformTriangle(3, "Triangle"),
        /**
         * The two ramp labels contain a space, so they cannot be passed back to valueOf() or
         * matched against the end of the constant name.
         */
        VTEXFgenWaveformRampUp(4, "Ramp Up"),
        VTEXFgenWaveformRampDown(5, "Ramp Down"),
        VTEXFgenWaveformDC(6, "DC");

        private final int intValue;
        private final String stringValue;

        VTEXFgenWaveformEnum(final Object... listOfParameters) {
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
     * Takes only an int, so it has no label field and no toString() override; printing a constant
     * yields its declared name, for example VTEXFgenAMInternalWaveformSine.
     */
    public enum VTEXFgenAMInternalWaveformEnum implements Client.IntValue {
        VTEXFgenAMInternalWaveformSine(1),
        VTEXFgenAMInternalWaveformSquare(2),
        VTEXFgenAMInternalWaveformTriangle(3),
        VTEXFgenAMInternalWaveformRampUp(4),
        VTEXFgenAMInternalWaveformRampDown(5);

        private final int intValue;

        /**
         * A plain int parameter means a wrong argument type fails at compile time, unlike the
         * varargs constructors that skip types they do not recognize.
         */
        VTEXFgenAMInternalWaveformEnum(final int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }
    }

    /**
     * Internal is 0 and External is 1, the same codes the FM source enum uses.
     */
    public enum VTEXFgenAMSourceEnum implements Client.IntValue {
        VTEXFgenAMSourceInternal(0),
        VTEXFgenAMSourceExternal(1);

        private final int intValue;

        VTEXFgenAMSourceEnum(final int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }
    }

    /**
     * Same codes and shapes as the AM internal waveform enum; as a separate type, AM and FM
     * settings cannot be mixed up at compile time.
     */
    public enum VTEXFgenFMInternalWaveformEnum implements Client.IntValue {
        VTEXFgenFMInternalWaveformSine(1),
        VTEXFgenFMInternalWaveformSquare(2),
        VTEXFgenFMInternalWaveformTriangle(3),
        VTEXFgenFMInternalWaveformRampUp(4),
        VTEXFgenFMInternalWaveformRampDown(5);

        private final int intValue;

        VTEXFgenFMInternalWaveformEnum(final int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }
    }

    public enum VTEXFgenFMSourceEnum implements Client.IntValue {
        VTEXFgenFMSourceInternal(0),
        VTEXFgenFMSourceExternal(1);

        private final int intValue;

        VTEXFgenFMSourceEnum(final int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int intValue() {
            return intValue;
        }
    }

    /**
     * The Rise and Fall pair has the same codes, 1000 and 1001, and the same labels as the
     * trigger-slope and event-slope enums; constants from the three types still compare unequal
     * even when their codes match.
     */
    public enum VTEXFgenMarkerSlopeEnum implements Client.IntValue {
        VTEXFgenMarkerSlopeRise(1000, "Rise"),
        VTEXFgenMarkerSlopeFall(1001, "Fall");

        private final int intValue;
        private final String stringValue;

        VTEXFgenMarkerSlopeEnum(final Object... listOfParameters) {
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
     * None here is 1000, not 0 as in the backplane enums, so a code of 0 matches no constant of
     * this type.
     */
    public enum VTEXFgenRouteDmmEnum implements Client.IntValue {
        VTEXFgenRouteDmmEnumNone(1000, "None"),
        VTEXFgenRouteDmmEnumVoltage(1001, "Voltage"),
        VTEXFgenRouteDmmEnumCurrent(1002, "Current");

        private final int intValue;
        private final String stringValue;

        VTEXFgenRouteDmmEnum(final Object... listOfParameters) {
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
     * Codes run from 1000 to 1006 in declaration order, so GainXn has code 1003 + n; GainX2, for
     * example, is 1005.
     */
    public enum VTEXFgenCalibrationConstantEnum implements Client.IntValue {
        VTEXFgenCalibrationConstantDate(1000, "Date"),
        VTEXFgenCalibrationConstantDueDate(1001, "DueDate"),
        VTEXFgenCalibrationConstantOffset(1002, "Offset"),
        VTEXFgenCalibrationConstantGainX0(1003, "GainX0"),
        VTEXFgenCalibrationConstantGainX1(1004, "GainX1"),
        VTEXFgenCalibrationConstantGainX2(1005, "GainX2"),
        VTEXFgenCalibrationConstantGainX3(1006, "GainX3");

        private final int intValue;
        private final String stringValue;

        VTEXFgenCalibrationConstantEnum(final Object... listOfParameters) {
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
     * Codes run from 1000 to 1004, and several labels contain spaces, such as "Burst Complete", so
     * toString() suits display but not parsing back into a constant.
     */
    public enum VTEXFgenEventEnum implements Client.IntValue {
        VTEXFgenEventMarker(1000, "Marker"),
        VTEXFgenEventFrontPanel(1001, "Front Panel"),
        VTEXFgenEventBurstComplete(1002, "Burst Complete"),
        VTEXFgenEventWaitingForTrigger(1003, "Waiting For Trigger"),
        VTEXFgenEventGenerating(1004, "Generating");

        private final int intValue;
        private final String stringValue;

        VTEXFgenEventEnum(final Object... listOfParameters) {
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

    public enum VTEXFgenTriggerSlopeEnum implements Client.IntValue {
        VTEXFgenTriggerSlopeRise(1000, "Rise"),
        VTEXFgenTriggerSlopeFall(1001, "Fall");

        private final int intValue;
        private final String stringValue;

        /**
         * Same type-sorting rule as the other labelled enums: Integer to the code, String to the
         * label, other types skipped.
         */
        VTEXFgenTriggerSlopeEnum(final Object... listOfParameters) {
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

    public enum VTEXFgenEventSlopeEnum implements Client.IntValue {
        VTEXFgenEventSlopeRise(1000, "Rise"),
        VTEXFgenEventSlopeFall(1001, "Fall");

        private final int intValue;
        private final String stringValue;

        VTEXFgenEventSlopeEnum(final Object... listOfParameters) {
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
     * Implements both Client.IntValue and Client.DoubleValue; its single constant, labelled
     * Autorange, reports -1 through both accessors.
     */
    public enum VTEXFgenRangeEnum implements Client.IntValue, Client.DoubleValue {
        /**
         * The two -1 literals reach different fields only because of their types: -1 boxes to
         * Integer and sets intValue, while -1d boxes to Double and sets doubleValue. Writing -1
         * for both would leave doubleValue at NaN and simply set intValue twice.
         */
        VTEXFgenRangeAuto(-1, -1d, "Autorange");

        private final int intValue;
        private final double doubleValue;
        private final String stringValue;

        VTEXFgenRangeEnum(final Object... listOfParameters) {
            Integer intValue = Integer.MIN_VALUE;
            // NaN remains when no Double argument is given; test for it with Double.isNaN(),
            // because NaN == NaN is false.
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

    public enum VTEXFgenStateEnum implements Client.IntValue {
        VTEXFgenStateConfiguration(1000, "Configuration"),
        VTEXFgenStateGeneration(1001, "Generation");

        private final int intValue;
        private final String stringValue;

        /**
         * Same sorting constructor; Configuration takes code 1000 and Generation 1001.
         */
        VTEXFgenStateEnum(final Object... listOfParameters) {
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
     * Built the same way as the range enum: its only constant, labelled External Clock, reports -1
     * from both intValue() and doubleValue().
     */
    public enum VTEXFgenSampleRateEnum implements Client.IntValue, Client.DoubleValue {
        VTEXFgenSampleRateExternal(-1, -1d, "External Clock");

        private final int intValue;
        private final double doubleValue;
        private final String stringValue;

        VTEXFgenSampleRateEnum(final Object... listOfParameters) {
            Integer intValue = Integer.MIN_VALUE;
            Double doubleValue = Double.NaN;
            String stringValue = "";

            for (Object param : listOfParameters) {
                if (param instanceof Integer) {
                    intValue = (Integer) param;
                } else if (param instanceof Double) {
                    // As in the range enum, only a Double-typed argument such as -1d lands here;
                    // an int literal would go to the int code instead.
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
            // Returns -1.0 for the external-clock constant; a constant declared without a Double
            // argument would return NaN.
            return doubleValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

}
