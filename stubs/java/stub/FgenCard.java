/*
 * Stand-in, not product code: a plain stand-in for the function generator card (a device).
 */
package stub;

import ex.Client;
import ex.spec.Fgen;
import ex.spec.FgenConstants.VTEXFgenBackplaneDestinationEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.spec.FgenConstants.VTEXFgenDriveModeEnum;
import ex.spec.FgenConstants.VTEXFgenEventEnum;
import ex.spec.FgenConstants.VTEXFgenEventSlopeEnum;
import ex.spec.FgenConstants.VTEXFgenMarkerSlopeEnum;
import ex.spec.FgenConstants.VTEXFgenOperationModeEnum;
import ex.spec.FgenConstants.VTEXFgenOutputModeEnum;
import ex.spec.FgenConstants.VTEXFgenRouteDmmEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum;
import ex.spec.FgenConstants.VTEXFgenWaveformEnum;
import ex.spec.FgenErrors;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The function generator card: its settings per channel and globals, generation, saved
 * configurations and the output model; arbitrary memory and calibration constants are kept by
 * FgenArbMemory and FgenCalibration, which answer their own requests.
 */
public class FgenCard implements Card {
    private static final Map<Integer, Fgen.Req> OPS = new HashMap<>();
    static {
        for (Fgen.Req r : Fgen.Req.values()) {
            OPS.put(r.getOpcode(), r);
        }
    }

    /** Codes used for power-on values and in the output model. */
    private static final int FUNCTION = VTEXFgenOutputModeEnum.VTEXFgenOutputModeFunction.intValue();
    private static final int ARBITRARY = VTEXFgenOutputModeEnum.VTEXFgenOutputModeArbitrary.intValue();
    private static final int SEQUENCE = VTEXFgenOutputModeEnum.VTEXFgenOutputModeSequence.intValue();
    private static final int VOLTAGE = VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage.intValue();
    private static final int SQUARE = VTEXFgenWaveformEnum.VTEXFgenWaveformSquare.intValue();
    private static final int DC = VTEXFgenWaveformEnum.VTEXFgenWaveformDC.intValue();
    private static final int ROUTE_NONE = VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone.intValue();
    private static final int ROUTE_CURRENT = VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumCurrent.intValue();
    private static final double AUTO = Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRangeAuto.doubleValue();
    private static final double EXTERNAL_CLOCK = -1.0;
    /** The fixed ranges of each drive mode, ascending (the spans of VTEXFgenInternalRangeEnum). */
    private static final double[] VOLT_RANGES = {1.0, 2.0, 5.0, 10.0, 20.0, 40.0};
    private static final double[] AMP_RANGES = {0.005, 0.010, 0.020};
    /** Separator of the names in FgenGetListOfConfigurations; a name may not contain it. */
    static final String CONFIG_SEPARATOR = ",";
    private static final Object[] NONE = new Object[0];

    /** One channel's settings, at power-on values. */
    static final class Channel implements Cloneable {
        boolean enabled = false;
        int outputMode = FUNCTION;
        int driveMode = VOLTAGE;
        double range = AUTO;
        boolean filter = false;
        boolean sense = false;
        int waveform = VTEXFgenWaveformEnum.VTEXFgenWaveformSine.intValue();
        /** Peak-to-peak, as the panels draw it (amplitude / 2 on a ±1 shape). */
        double amplitude = 1.0;
        double dcOffset = 0.0;
        double frequency = 1000.0;
        double duty = 50.0;
        double phase = 0.0;
        double arbGain = 1.0;
        double arbOffset = 0.0;
        double arbFreq = 1000.0;
        double sampleRate = 1.0e6;
        int waveHandle = 0;
        int seqHandle = 0;
        int operationMode = VTEXFgenOperationModeEnum.VTEXFgenOperationModeContinuous.intValue();
        int triggerSource = VTEXFgenTriggerSourceEnum.VTEXFgenTriggerSourceInternal.intValue();
        int triggerSlope = VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise.intValue();
        int burstCount = 1;
        boolean async = false;
        int dacRaw = 32768;
        int offsetDacRaw = 2048;
        /** Set by the raw DACs, cleared by any standard setting of the output. */
        boolean raw = false;

        Channel copy() {
            try {
                return (Channel) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** All settings of the card, at power-on values; a saved configuration is a copy. */
    static final class Settings implements Cloneable {
        Channel[] ch;
        double triggerRate = 1000.0;
        boolean markerEnable = false;
        int markerSource = 1;
        double markerWidth = 1.0e-6;
        int markerSlope = VTEXFgenMarkerSlopeEnum.VTEXFgenMarkerSlopeRise.intValue();
        int eventSource = VTEXFgenEventEnum.VTEXFgenEventMarker.intValue();
        int eventChannel = 1;
        int eventSlope = VTEXFgenEventSlopeEnum.VTEXFgenEventSlopeRise.intValue();
        int eventDest = VTEXFgenBackplaneDestinationEnum.VTEXFgenBackplaneDestinationNone.intValue();
        int backplaneSource = VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceNone.intValue();
        int dmmChannel = 1;
        int dmmRoute = ROUTE_NONE;

        Settings(final int channels) {
            ch = new Channel[channels];
            for (int i = 0; i < channels; i++) {
                ch[i] = new Channel();
            }
        }

        Settings copy() {
            try {
                Settings s = (Settings) clone();
                s.ch = new Channel[ch.length];
                for (int i = 0; i < ch.length; i++) {
                    s.ch[i] = ch[i].copy();
                }
                return s;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    final int channels;
    final FgenArbMemory arb;
    final FgenCalibration cal;
    /** Saved configurations by name, in the order they were first saved. */
    private final Map<String, Settings> configs = new LinkedHashMap<>();
    private Settings s;
    private boolean generating;

    public FgenCard(final int channels) {
        this.channels = channels;
        this.arb = new FgenArbMemory(this);
        this.cal = new FgenCalibration(channels);
        reset();
    }

    @Override
    public synchronized Object[] answer(final int opcode, final Object[] args) throws Fault {
        Fgen.Req req = OPS.get(opcode);
        if (null == req) {
            throw new Fault(Chassis.NOT_SUPPORTED);
        }
        Object[] r = arb.answer(req, args);
        if (null == r) {
            r = cal.answer(req, args);
        }
        if (null == r) {
            r = answerCore(req, args);
        }
        return r;
    }

    /** Settings, generation, configurations and the output model. */
    private Object[] answerCore(final Fgen.Req req, final Object[] a) throws Fault {
        switch (req) {
            case FgenNull -> { }
            case FgenGetChannelCount -> { return of(channels); }
            case FgenSetOutputEnabled -> ch(a).enabled = (Boolean) a[1];
            case FgenGetOutputEnabled -> { return of(ch(a).enabled); }
            case FgenSetOutputDriveMode -> {
                Channel c = ch(a);
                c.driveMode = code(a[1], VTEXFgenDriveModeEnum.values());
                if (!rangeFits(c.driveMode, c.range)) {
                    c.range = AUTO;
                }
            }
            case FgenGetOutputDriveMode -> { return of(ch(a).driveMode); }
            case FgenSetChannelOutputMode -> {
                int m = code(a[1], VTEXFgenOutputModeEnum.values());
                std(a).outputMode = m;
            }
            case FgenGetChannelOutputMode -> { return of(ch(a).outputMode); }
            case FgenSetOutputFilter -> ch(a).filter = (Boolean) a[1];
            case FgenGetOutputFilter -> { return of(ch(a).filter); }
            case FgenSetDCOffset -> {
                double v = num(a[1]);
                std(a).dcOffset = v;
            }
            case FgenGetDCOffset -> { return of(ch(a).dcOffset); }
            case FgenSetStandardWaveform -> {
                int w = code(a[1], VTEXFgenWaveformEnum.values());
                std(a).waveform = w;
            }
            case FgenGetStandardWaveform -> { return of(ch(a).waveform); }
            case FgenGetDmm -> { return of(s.dmmChannel, s.dmmRoute - ROUTE_NONE); }
            case FgenSetRouteOutputToInternalDmm -> {
                // The bus holds one route; None disconnects it, whichever channel is named.
                int c = chan(a[0]);
                s.dmmRoute = code(a[1], VTEXFgenRouteDmmEnum.values());
                s.dmmChannel = c;
            }
            case FgenAbortGeneration -> generating = false;
            case FgenInitiateGeneration -> generating = true;
            case FgenGetIsGenerating -> { return of(generating); }
            case FgenSaveConfiguration -> configs.put(configName(a[0]), s.copy());
            case FgenLoadConfiguration -> {
                s = config(a[0]).copy();
                for (Channel c : s.ch) {
                    c.waveHandle = arb.hasWaveform(c.waveHandle) ? c.waveHandle : 0;
                    c.seqHandle = arb.hasSequence(c.seqHandle) ? c.seqHandle : 0;
                }
            }
            case FgenDeleteConfiguration -> {
                config(a[0]);
                configs.remove(a[0]);
            }
            case FgenDeleteAllConfigurations -> configs.clear();
            case FgenGetListOfConfigurations -> {
                int[] index = new int[configs.size()];
                for (int i = 0; i < index.length; i++) {
                    index[i] = i;
                }
                return of(configs.size(), String.join(CONFIG_SEPARATOR, configs.keySet()), index);
            }
            case FgenSetRange -> {
                Channel c = ch(a);
                double r = num(a[1]);
                if (!rangeFits(c.driveMode, r)) {
                    throw new Fault(FgenErrors.FWFGEN_E_INVALID_RANGE);
                }
                c.range = r;
            }
            case FgenGetRange -> { return of(ch(a).range); }
            case FgenGetActualRange -> { return of(actualRange(ch(a))); }
            case FgenSetDacRaw -> {
                Channel c = ch(a);
                c.dacRaw = within((Integer) a[1], 0, 65535);
                c.raw = true;
            }
            case FgenSetOffsetDacRaw -> {
                Channel c = ch(a);
                c.offsetDacRaw = within((Integer) a[1], 0, 4095);
                c.raw = true;
            }
            case FgenSetAmplitude -> {
                double v = num(a[1]);
                std(a).amplitude = v;
            }
            case FgenGetAmplitude -> { return of(ch(a).amplitude); }
            case FgenSetDutyCycle -> {
                double v = num(a[1]);
                if (v < 0 || v > 100) {
                    throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
                }
                std(a).duty = v;
            }
            case FgenGetDutyCycle -> { return of(ch(a).duty); }
            case FgenSetFrequency -> {
                double v = positive(a[1]);
                std(a).frequency = v;
            }
            case FgenGetFrequency -> { return of(ch(a).frequency); }
            case FgenSetStartPhase -> {
                double v = num(a[1]);
                std(a).phase = v;
            }
            case FgenGetStartPhase -> { return of(ch(a).phase); }
            case FgenSetArbGain -> {
                double v = num(a[1]);
                std(a).arbGain = v;
            }
            case FgenGetArbGain -> { return of(ch(a).arbGain); }
            case FgenSetOffset -> {
                double v = num(a[1]);
                std(a).arbOffset = v;
            }
            case FgenGetOffset -> { return of(ch(a).arbOffset); }
            case FgenArbWaveformConfig, FgenArbSequenceConfig -> {
                boolean wave = req == Fgen.Req.FgenArbWaveformConfig;
                Channel c = ch(a);
                int h = (Integer) a[1];
                if (wave ? !arb.hasWaveform(h) : !arb.hasSequence(h)) {
                    throw new Fault(wave ? FgenErrors.FWFGEN_E_INVALID_WAVEFORM : FgenErrors.FWFGEN_E_INVALID_SEQUENCE);
                }
                double gain = num(a[2]);
                double off = num(a[3]);
                if (wave) {
                    c.waveHandle = h;
                } else {
                    c.seqHandle = h;
                }
                c.arbGain = gain;
                c.arbOffset = off;
                c.raw = false;
            }
            case FgenGetWaveformHandle -> {
                int h = ch(a).waveHandle;
                return of(arb.hasWaveform(h) ? h : 0);
            }
            case FgenGetSequenceHandle -> {
                int h = ch(a).seqHandle;
                return of(arb.hasSequence(h) ? h : 0);
            }
            case FgenSetChannelArbSampleRate -> {
                Channel c = ch(a);
                c.sampleRate = sampleRate(a[1]);
            }
            case FgenGetChannelArbSampleRate -> { return of(ch(a).sampleRate); }
            case FgenSetArbFreq -> {
                Channel c = ch(a);
                double f = positive(a[1]);
                if (c.sampleRate < 0) {
                    throw new Fault(FgenErrors.FWFGEN_E_EXTERNAL_CLOCK);
                }
                c.arbFreq = f;
            }
            case FgenGetArbFreq -> {
                Channel c = ch(a);
                if (c.sampleRate < 0) {
                    throw new Fault(FgenErrors.FWFGEN_E_EXTERNAL_CLOCK);
                }
                return of(c.arbFreq);
            }
            case FgenSetTriggerSource -> {
                Channel c = ch(a);
                c.triggerSource = code(a[1], VTEXFgenTriggerSourceEnum.values());
            }
            case FgenGetTriggerSource -> { return of(ch(a).triggerSource); }
            case FgenSetTriggerSlope -> {
                Channel c = ch(a);
                c.triggerSlope = code(a[1], VTEXFgenTriggerSlopeEnum.values());
            }
            case FgenGetTriggerSlope -> { return of(ch(a).triggerSlope); }
            case FgenSetTriggerRate -> s.triggerRate = positive(a[0]);
            case FgenGetTriggerRate -> { return of(s.triggerRate); }
            case FgenSetBurstCount -> {
                Channel c = ch(a);
                c.burstCount = within((Integer) a[1], 1, Integer.MAX_VALUE);
            }
            case FgenGetBurstCount -> { return of(ch(a).burstCount); }
            case FgenSetOperationMode -> {
                Channel c = ch(a);
                c.operationMode = code(a[1], VTEXFgenOperationModeEnum.values());
            }
            case FgenGetOperationMode -> { return of(ch(a).operationMode); }
            case FgenSetSequenceAsync -> ch(a).async = (Boolean) a[1];
            case FgenGetSequenceAsync -> { return of(ch(a).async); }
            case FgenSetOutputSense -> ch(a).sense = (Boolean) a[1];
            case FgenGetOutputSense -> { return of(ch(a).sense); }
            case FgenSetMarkerEnable -> s.markerEnable = (Boolean) a[0];
            case FgenGetMarkerEnable -> { return of(s.markerEnable); }
            case FgenSetMarkerSource -> s.markerSource = chan(a[0]);
            case FgenGetMarkerSource -> { return of(s.markerSource); }
            case FgenSetMarkerWidth -> {
                double v = num(a[0]);
                if (v < 0) {
                    throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
                }
                s.markerWidth = v;
            }
            case FgenGetMarkerWidth -> { return of(s.markerWidth); }
            case FgenSetMarkerSlope -> s.markerSlope = code(a[0], VTEXFgenMarkerSlopeEnum.values());
            case FgenGetMarkerSlope -> { return of(s.markerSlope); }
            case FgenSetEventSource -> s.eventSource = code(a[0], VTEXFgenEventEnum.values());
            case FgenGetEventSource -> { return of(s.eventSource); }
            case FgenSetEventSourceChannel -> s.eventChannel = chan(a[0]);
            case FgenGetEventSourceChannel -> { return of(s.eventChannel); }
            case FgenSetEventSlope -> s.eventSlope = code(a[0], VTEXFgenEventSlopeEnum.values());
            case FgenGetEventSlope -> { return of(s.eventSlope); }
            case FgenSetEventDest -> s.eventDest = code(a[0], VTEXFgenBackplaneDestinationEnum.values());
            case FgenGetEventDest -> { return of(s.eventDest); }
            case FgenSetBackplaneSource -> s.backplaneSource = code(a[0], VTEXFgenBackplaneSourceEnum.values());
            case FgenGetBackplaneSource -> { return of(s.backplaneSource); }
            case FgenSendSoftwareTrigger -> { }
            default -> throw new Fault(Chassis.NOT_SUPPORTED);
        }
        return NONE;
    }

    private static Object[] of(final Object... values) {
        return values;
    }

    /** A channel number 1..channels. */
    private int chan(final Object a) throws Fault {
        int c = (Integer) a;
        if (c < 1 || c > channels) {
            throw new Fault(FgenErrors.FWFGEN_E_UNKNOWN_CHANNEL_NAME);
        }
        return c;
    }

    /** The channel named by argument 0. */
    private Channel ch(final Object[] a) throws Fault {
        return s.ch[chan(a[0]) - 1];
    }

    /** The channel named by argument 0, taken back from the raw DACs to its standard output. */
    private Channel std(final Object[] a) throws Fault {
        Channel c = ch(a);
        c.raw = false;
        return c;
    }

    private static <T extends Client.IntValue> int code(final Object a, final T[] known) throws Fault {
        int v = (Integer) a;
        for (T k : known) {
            if (k.intValue() == v) {
                return v;
            }
        }
        throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
    }

    private static double num(final Object a) throws Fault {
        double v = (Double) a;
        if (!Double.isFinite(v)) {
            throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return v;
    }

    private static double positive(final Object a) throws Fault {
        double v = num(a);
        if (v <= 0) {
            throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return v;
    }

    private static int within(final int v, final int min, final int max) throws Fault {
        if (v < min || v > max) {
            throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return v;
    }

    /** A positive sample rate, or -1 for the external clock. */
    private static double sampleRate(final Object a) throws Fault {
        double v = num(a);
        if (v != EXTERNAL_CLOCK && v <= 0) {
            throw new Fault(FgenErrors.FWFGEN_E_SAMPLE_RATE);
        }
        return v;
    }

    private static String configName(final Object a) throws Fault {
        String n = (String) a;
        if (null == n || n.isEmpty() || n.contains(CONFIG_SEPARATOR)) {
            throw new Fault(FgenErrors.FWFGEN_E_INVALID_CONFIG_NAME);
        }
        return n;
    }

    private Settings config(final Object a) throws Fault {
        Settings c = configs.get(configName(a));
        if (null == c) {
            throw new Fault(FgenErrors.FWFGEN_E_CONFIG_NOT_FOUND);
        }
        return c;
    }

    private static double[] ranges(final int driveMode) {
        return driveMode == VOLTAGE ? VOLT_RANGES : AMP_RANGES;
    }

    /** Whether r is Auto or one of the fixed ranges of the drive mode. */
    private static boolean rangeFits(final int driveMode, final double r) {
        if (r == AUTO) {
            return true;
        }
        for (double x : ranges(driveMode)) {
            if (x == r) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel's range, or with Auto the smallest range of its drive mode that holds the peak
     * of the standard output (the largest range when none does).
     */
    static double actualRange(final Channel c) {
        if (c.range != AUTO) {
            return c.range;
        }
        double peak;
        if (c.outputMode == FUNCTION) {
            peak = (c.waveform == DC ? 0.0 : Math.abs(c.amplitude) / 2.0) + Math.abs(c.dcOffset);
        } else {
            peak = Math.abs(c.arbGain) + Math.abs(c.arbOffset);
        }
        double[] r = ranges(c.driveMode);
        for (double x : r) {
            if (peak <= x) {
                return x;
            }
        }
        return r[r.length - 1];
    }

    /**
     * The output model of the raw DACs, in the conventions of CalibrationDialog: the level in volts
     * or amperes that the main DAC (offset binary 0..65535, 32768 = zero, 32768 codes = the span of
     * the actual range; on 40V code 0 = 0 V and 32768 codes = 20 V) and the offset DAC (0..4095,
     * 2048 = no shift, each code above it lowering the level by 0.05 / 2048 of the span) put on
     * the channel. Each channel n and range i (the index among all ranges; 40V shares the stage of
     * 20V) has a small fixed gain and offset error, which calibration measures: the offset DAC
     * nulls the output at code 2048 + offset / 0.05 * 2048 and the fit finds the gain.
     */
    double rawLevel(final Channel c) {
        double span = actualRange(c);
        boolean v40 = span == 40.0;
        int n = java.util.Arrays.asList(s.ch).indexOf(c) + 1;
        int i = c.driveMode == VOLTAGE ? java.util.Arrays.binarySearch(VOLT_RANGES, v40 ? 20.0 : span)
                : VOLT_RANGES.length + java.util.Arrays.binarySearch(AMP_RANGES, span);
        double gain = 1 + 0.001 * n + 0.0002 * i;
        double offset = 0.0005 * (2 * n - i);
        double x = (v40 ? c.dacRaw : c.dacRaw - 32768) / 32768.0;
        return (v40 ? 20.0 : span) * (gain * x + offset - 0.05 * (c.offsetDacRaw - 2048) / 2048.0);
    }

    /** The present level of a channel: the raw DACs' level, else the mean of its standard output. */
    double level(final Channel c) {
        if (c.raw) {
            return rawLevel(c);
        }
        return c.outputMode == FUNCTION ? c.dcOffset : c.arbOffset;
    }

    @Override
    public synchronized void reset() {
        s = new Settings(channels);
        generating = false;
    }

    /** Whether the card is generating; arbitrary memory refuses changes then. */
    synchronized boolean isGenerating() {
        return generating;
    }

    /** Whether a channel plays the waveform with this handle. */
    synchronized boolean usesWaveform(final int handle) {
        for (Channel c : s.ch) {
            if (c.outputMode == ARBITRARY && c.waveHandle == handle) {
                return true;
            }
        }
        return false;
    }

    /** Whether a channel plays the sequence with this handle. */
    synchronized boolean usesSequence(final int handle) {
        for (Channel c : s.ch) {
            if (c.outputMode == SEQUENCE && c.seqHandle == handle) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the analog bus carries for the internal DMM: the routed channel's signal, or null when
     * no channel is routed. A disabled output (its relay open) gives 0; amplitude is peak-to-peak.
     */
    public synchronized BusSignal busSignal() {
        if (s.dmmRoute == ROUTE_NONE) {
            return null;
        }
        Channel c = s.ch[s.dmmChannel - 1];
        boolean current = s.dmmRoute == ROUTE_CURRENT;
        if (!c.enabled) {
            return new BusSignal(current, 0.0, 0.0, 0.0);
        }
        if (c.raw || c.outputMode != FUNCTION || c.waveform == DC) {
            return new BusSignal(current, level(c), 0.0, 0.0);
        }
        double peak = Math.abs(c.amplitude) / 2.0;
        double mean = c.dcOffset;
        double rms;
        if (c.waveform == SQUARE) {
            // A ±peak square high for the duty fraction d: mean peak (2d - 1), AC RMS 2 peak sqrt(d (1 - d)).
            double d = c.duty / 100.0;
            mean += peak * (2 * d - 1);
            rms = 2 * peak * Math.sqrt(d * (1 - d));
        } else if (c.waveform == VTEXFgenWaveformEnum.VTEXFgenWaveformSine.intValue()) {
            rms = peak / Math.sqrt(2);
        } else {
            rms = peak / Math.sqrt(3);
        }
        return new BusSignal(current, mean, rms, c.frequency);
    }
}
