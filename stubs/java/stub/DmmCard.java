/*
 * Stand-in, not product code: a plain stand-in for the internal DMM card (a device).
 */
package stub;

import ex.Client;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The internal DMM card: it measures what the function generator puts on the analog bus. Each
 * initiate takes trigger count times sample count readings at once, all of the same exact value;
 * fetch hands back the readings of the last initiate with the span of the range each was taken
 * on. A value the card refuses is thrown as an IllegalArgumentException, which the chassis answers
 * as an invalid value.
 */
public class DmmCard implements Card {
    /** The answer to a fetch with no readings taken: the DMM group's error base plus 1. */
    public static final int TIMEOUT = 0x80020001;

    private static final Map<Integer, Req> OPS = new HashMap<>();
    static {
        for (Req r : Req.values()) {
            OPS.put(r.getOpcode(), r);
        }
    }

    private final FgenCard fgen;
    private VTEXDmmFunctionEnum function;
    /** A fixed range of the function, or VTEXDmmInternalAutoRangeOn. */
    private VTEXDmmRangeEnum range;
    private int triggerCount;
    private int sampleCount;
    /** The readings of the last initiate and their ranges' spans; null when none were taken. */
    private double[] readings;
    private double[] spans;

    public DmmCard(final FgenCard fgen) {
        this.fgen = fgen;
        reset();
    }

    @Override
    public Object[] answer(final int opcode, final Object[] args) throws Fault {
        Req req = OPS.get(opcode);
        if (null == req) {
            throw new Fault(Chassis.NOT_SUPPORTED);
        }
        switch (req) {
            case DmmNull:
                break;
            case DmmSetInput:
                code(VTEXDmmInputSelectEnum.values(), args[Req.DmmSetInput_input]);
                break;
            case DmmSetFunction:
                function = code(VTEXDmmFunctionEnum.values(), args[Req.DmmSetFunction_function]);
                range = VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn;
                break;
            case DmmSetRange:
                range = rangeFor((Double) args[Req.DmmSetRange_range]);
                break;
            case DmmSetAperture:
                atLeast((Double) args[Req.DmmSetAperture_seconds], Double.MIN_VALUE);
                break;
            case DmmSetFunctionOption:
                code(VTEXDmmFunctionOptionEnum.values(), args[Req.DmmSetFunctionOption_option]);
                break;
            case DmmSetAutoZero:
                code(VTEXDmmAutoZeroEnum.values(), args[Req.DmmSetAutoZero_mode]);
                break;
            case DmmSetRangeDelay:
                atLeast((Integer) args[Req.DmmSetRangeDelay_delay], -1);
                break;
            case DmmSetTriggerSource:
                code(VTEXDmmTriggerSourceEnum.values(), args[Req.DmmSetTriggerSource_source]);
                break;
            case DmmSetTriggerCount:
                triggerCount = (int) atLeast((Integer) args[Req.DmmSetTriggerCount_count], 1);
                break;
            case DmmSetTriggerDelay: {
                double delay = (Double) args[Req.DmmSetTriggerDelay_delay];
                if (delay != -1.0) {
                    atLeast(delay, 0);
                }
                break;
            }
            case DmmSetSampleTriggerSource:
                code(VTEXDmmSampleTriggerEnum.values(), args[Req.DmmSetSampleTriggerSource_source]);
                break;
            case DmmSetSampleCount:
                sampleCount = (int) atLeast((Integer) args[Req.DmmSetSampleCount_count], 1);
                break;
            case DmmSetSampleDelay:
                atLeast((Double) args[Req.DmmSetSampleDelay_delay], 0);
                break;
            case DmmInitiate:
                initiate();
                break;
            case DmmFetchReadings: {
                int count = (int) atLeast((Integer) args[Req.DmmFetchReadings_count], 1);
                atLeast((Double) args[Req.DmmFetchReadings_timeout], 0);
                // Readings are taken at initiate, so there is nothing to wait for.
                if (null == readings) {
                    throw new Fault(TIMEOUT);
                }
                int n = Math.min(count, readings.length);
                return new Object[]{Arrays.copyOf(readings, n), Arrays.copyOf(spans, n)};
            }
            case DmmGetHardwareRevision:
                return new Object[]{Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB.intValue()};
            default:
                throw new Fault(Chassis.NOT_SUPPORTED);
        }
        return new Object[0];
    }

    @Override
    public void reset() {
        function = VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
        range = VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn;
        triggerCount = 1;
        sampleCount = 1;
        readings = null;
        spans = null;
    }

    private void initiate() {
        int n = triggerCount * sampleCount;
        double reading = measure();
        VTEXDmmRangeEnum used = range;
        if (used == VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn) {
            VTEXDmmRangeEnum[] ranges = DmmCore.rangesFor(function);
            used = ranges[ranges.length - 1];
            for (VTEXDmmRangeEnum r : ranges) {
                if (Math.abs(reading) <= r.doubleValue()) {
                    used = r;
                    break;
                }
            }
        }
        readings = new double[n];
        spans = new double[n];
        Arrays.fill(readings, reading);
        Arrays.fill(spans, used.doubleValue());
    }

    /**
     * What the function reads on the analog bus: 0 with nothing routed, or when a current signal
     * meets a volts function or the reverse. Frequency and period need an alternating part.
     */
    private double measure() {
        BusSignal s = fgen.busSignal();
        boolean amperes = function == VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent
                || function == VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent;
        if (null == s || s.current != amperes) {
            return 0.0;
        }
        boolean alternating = s.acRms > 0 && s.frequency > 0;
        switch (function) {
            case VTEXDmmFunctionDCVolts:
            case VTEXDmmFunctionDCCurrent:
                return s.mean;
            case VTEXDmmFunctionACVolts:
            case VTEXDmmFunctionACCurrent:
                return s.acRms;
            case VTEXDmmFunctionFreq:
                return alternating ? s.frequency : 0.0;
            case VTEXDmmFunctionPeriod:
                return alternating ? 1.0 / s.frequency : 0.0;
            default:
                return 0.0;
        }
    }

    /**
     * The smallest range of the function that holds span, or auto range for -1.0.
     */
    private VTEXDmmRangeEnum rangeFor(final double span) {
        if (span == VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn.doubleValue()) {
            return VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn;
        }
        atLeast(span, 0);
        for (VTEXDmmRangeEnum r : DmmCore.rangesFor(function)) {
            if (span <= r.doubleValue() * (1 + 1e-9)) {
                return r;
            }
        }
        throw new IllegalArgumentException("No " + function + " range holds " + span);
    }

    private static <T extends Client.IntValue> T code(final T[] values, final Object code) {
        T v = PlatformCore.valueOf(values, (Integer) code);
        if (null == v) {
            throw new IllegalArgumentException("Unknown code " + code);
        }
        return v;
    }

    private static double atLeast(final double value, final double min) {
        if (!(value >= min)) {
            throw new IllegalArgumentException(value + " is below " + min);
        }
        return value;
    }
}
