package ex.dmm;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.Slot.Type;
import ex.platform.PlatformCore;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import static ex.Client.opCreate;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmPeriodMax;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100Hz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100kHz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100mA;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100mV;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange100uA;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange10MHz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange10V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange10kHz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange10mA;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange1A;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange1MHz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange1V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange1kHz;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmRange1mA;

/**
 * The calls that the function generator's panels make on the internal DMM in another slot of the
 * same chassis: finding it, configuring it, taking readings and showing one.
 */
public class DmmCore {
    private DmmCore() {}

    /**
     * The hardware revision that init last read, or null before that, after a failed read, or for
     * a revision with no VTEXDmmHardwareRevisionEnum entry.
     */
    public static volatile VTEXDmmHardwareRevisionEnum hwrev = null;

    /**
     * The resolution a DMM of hardware revision A shows.
     */
    public enum DigitsEnumA implements Client.DoubleValue {
        Digits6_5(6.5);

        private final double digits;

        DigitsEnumA(final double digits) {
            this.digits = digits;
        }

        @Override
        public double doubleValue() {
            return digits;
        }
    }

    /**
     * The resolution a DMM of hardware revision B shows.
     */
    public enum DigitsEnumB implements Client.DoubleValue {
        Digits7_5(7.5);

        private final double digits;

        DigitsEnumB(final double digits) {
            this.digits = digits;
        }

        @Override
        public double doubleValue() {
            return digits;
        }
    }

    /**
     * Probes the slot with an empty request pair. Reaching the return means a DMM answered; any
     * other module, or an empty slot, gives a RetvalException, and any other failure propagates as
     * IOException.
     */
    public static Type query(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmNull)},
                new Operation[]{opCreate(Resp.DmmNull)});
        return Type.Dmm;
    }

    /**
     * Reads the hardware revision of the DMM in the slot into hwrev on a worker, then runs
     * andThen on the event dispatch thread. A failed read goes to the status line, and andThen
     * does not run.
     */
    public static void init(final Sfp sfp, final Client client, final int slot, final Runnable andThen) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                hwrev = null;
                Operation resp = opCreate(Resp.DmmGetHardwareRevision);
                client.opSendRecv(slot,
                        new Operation[]{opCreate(Req.DmmGetHardwareRevision)},
                        new Operation[]{resp});
                hwrev = PlatformCore.valueOf(VTEXDmmHardwareRevisionEnum.values(),
                        (Integer) resp.getArg(Resp.DmmGetHardwareRevision_revision));
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    andThen.run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    sfp.statusWarning("Error while reading the DMM hardware revision: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    private static final VTEXDmmRangeEnum[] voltsRanges = new VTEXDmmRangeEnum[]{
            VTEXDmmRange100mV, VTEXDmmRange1V, VTEXDmmRange10V, VTEXDmmRange100V,
    };
    private static final VTEXDmmRangeEnum[] ampsRanges = new VTEXDmmRangeEnum[]{
            VTEXDmmRange100uA, VTEXDmmRange1mA, VTEXDmmRange10mA, VTEXDmmRange100mA, VTEXDmmRange1A,
    };
    private static final VTEXDmmRangeEnum[] hertzRanges = new VTEXDmmRangeEnum[]{
            VTEXDmmRange100Hz, VTEXDmmRange1kHz, VTEXDmmRange10kHz, VTEXDmmRange100kHz, VTEXDmmRange1MHz,
            VTEXDmmRange10MHz,
    };
    private static final VTEXDmmRangeEnum[] periodRanges = new VTEXDmmRangeEnum[]{
            VTEXDmmPeriodMax,
    };

    /**
     * The fixed ranges of a function in ascending order, without auto range; null for a function
     * with none. The array is shared, so writing to it changes later results.
     */
    public static VTEXDmmRangeEnum[] rangesFor(final VTEXDmmFunctionEnum function) {
        switch (function) {
            case VTEXDmmFunctionDCVolts:
            case VTEXDmmFunctionACVolts:
                return voltsRanges;
            case VTEXDmmFunctionDCCurrent:
            case VTEXDmmFunctionACCurrent:
                return ampsRanges;
            case VTEXDmmFunctionFreq:
                return hertzRanges;
            case VTEXDmmFunctionPeriod:
                return periodRanges;
            default:
                return null;
        }
    }

    public static void setInput(final Client client, final int slot, final VTEXDmmInputSelectEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetInput, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetInput)});
    }

    /**
     * Also turns auto range on, since the ranges belong to the function.
     */
    public static void setFunction(final Client client, final int slot, final VTEXDmmFunctionEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetFunction, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetFunction)});
    }

    /**
     * Selects the smallest range of the current function that holds span, in the function's unit
     * (volts, amperes, hertz or seconds); a span above the largest range is refused. -1.0 turns
     * auto range on.
     */
    public static void setRange(final Client client, final int slot, final double span) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetRange, span)},
                new Operation[]{opCreate(Resp.DmmSetRange)});
    }

    public static void setRange(final Client client, final int slot, final VTEXDmmRangeEnum val) throws IOException {
        setRange(client, slot, val.doubleValue());
    }

    /**
     * The integration time of one reading, in seconds.
     */
    public static void setAperture(final Client client, final int slot, final double seconds) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetAperture, seconds)},
                new Operation[]{opCreate(Resp.DmmSetAperture)});
    }

    public static void setFunctionOption(final Client client, final int slot, final VTEXDmmFunctionOptionEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetFunctionOption, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetFunctionOption)});
    }

    public static void setAutoZero(final Client client, final int slot, final VTEXDmmAutoZeroEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetAutoZero, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetAutoZero)});
    }

    /**
     * In milliseconds; -1 (VTEXDmmRangeAutoDelayOn) lets the DMM choose.
     */
    public static void setRangeDelay(final Client client, final int slot, final int msec) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetRangeDelay, msec)},
                new Operation[]{opCreate(Resp.DmmSetRangeDelay)});
    }

    public static void setTriggerSource(final Client client, final int slot, final VTEXDmmTriggerSourceEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetTriggerSource, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetTriggerSource)});
    }

    public static void setTriggerCount(final Client client, final int slot, final int count) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetTriggerCount, count)},
                new Operation[]{opCreate(Resp.DmmSetTriggerCount)});
    }

    /**
     * In seconds; -1.0 (VTEXDmmTriggerDelayAutoDelayOn) lets the DMM choose.
     */
    public static void setTriggerDelay(final Client client, final int slot, final double seconds) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetTriggerDelay, seconds)},
                new Operation[]{opCreate(Resp.DmmSetTriggerDelay)});
    }

    public static void setSampleTriggerSource(final Client client, final int slot, final VTEXDmmSampleTriggerEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetSampleTriggerSource, val.intValue())},
                new Operation[]{opCreate(Resp.DmmSetSampleTriggerSource)});
    }

    public static void setSampleCount(final Client client, final int slot, final int count) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetSampleCount, count)},
                new Operation[]{opCreate(Resp.DmmSetSampleCount)});
    }

    /**
     * In seconds.
     */
    public static void setSampleDelay(final Client client, final int slot, final double seconds) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmSetSampleDelay, seconds)},
                new Operation[]{opCreate(Resp.DmmSetSampleDelay)});
    }

    /**
     * Starts an acquisition of trigger count times sample count readings; fetch them with
     * BufferReadings.
     */
    public static void initiate(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.DmmInitiate)},
                new Operation[]{opCreate(Resp.DmmInitiate)});
    }

    /**
     * The readings of the last acquisition. data is empty until get fills it.
     */
    public static class BufferReadings {
        public double[] data = new double[0];

        /**
         * Fetches at most count readings, waiting up to timeout seconds for them. With none taken
         * the DMM answers with a timeout, thrown as a RetvalException.
         */
        public void get(final Client client, final int slot, final int count, final double timeout) throws IOException {
            Operation resp = opCreate(Resp.DmmFetchReadings);
            client.opSendRecv(slot,
                    new Operation[]{opCreate(Req.DmmFetchReadings, count, timeout)},
                    new Operation[]{resp});
            fill(resp);
        }

        void fill(final Operation resp) {
            data = (double[]) resp.getArg(Resp.DmmFetchReadings_readings);
        }
    }

    /**
     * The readings with, for each, the span of the range it was taken on: with auto range the
     * range is only known from the reading.
     */
    public static class BufferReadingsEx extends BufferReadings {
        public double[] ranges = new double[0];

        @Override
        void fill(final Operation resp) {
            super.fill(resp);
            ranges = (double[]) resp.getArg(Resp.DmmFetchReadings_ranges);
        }
    }

    /**
     * The reading at the resolution that the range and digits give, in the unit of the range's
     * label: a meter of n.5 digits shows n digits after the leading half digit over the range's
     * span, so 1.5 V on the 10 V range at 6.5 digits is "1.50000 V", and 0.05 V on the 100 mV
     * range is "50.0000 mV". Without a range the unit is unknown, and the reading is shown with
     * the digits' count of significant digits.
     */
    public static String preciseMeasurement(final double value, final VTEXDmmRangeEnum range, final Client.DoubleValue digits) {
        int full = (int) Math.floor(digits.doubleValue());
        if (null == range || !(range.doubleValue() > 0)) {
            return String.format(Locale.ROOT, "%." + (full + 1) + "g", value);
        }
        String label = range.toString();
        int space = label.indexOf(' ');
        double number = Double.parseDouble(label.substring(0, space));
        String unit = label.substring(space + 1);
        // The label's unit is the base unit times a power of ten: mV is volts times 10^-3.
        int exponent = (int) Math.round(Math.log10(range.doubleValue() / number));
        double shown = exponent < 0 ? value * Math.pow(10, -exponent) : value / Math.pow(10, exponent);
        int decimals = Math.max(0, full - (int) Math.floor(Math.log10(number)));
        return String.format(Locale.ROOT, "%." + decimals + "f %s", shown + 0.0, unit);
    }
}
