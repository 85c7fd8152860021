/*
 * Holds the wire vocabulary for a function-generator service as constant tables: one enum of
 * request operations, one enum of matching response operations, and one enum of output ranges.
 * Each request and response constant carries an opcode plus the ordered classes of its payload
 * fields, which the surrounding client reads through the Client.OperationTemplate getters. The
 * nested int constants give each named payload field its position in those class lists, so callers
 * can read or fill a field by index instead of by a bare number. A response opcode is the bitwise
 * complement of its request's opcode, and each response's list starts with an Integer slot that
 * its return index points at. The range enum maps an integer code to a numeric span and a display
 * label.
 */
package ex.spec;

import ex.Client;

/**
 * Serves only as a namespace for the three nested enums; it holds no state and no methods of its
 * own.
 */
public class Fgen {
    /**
     * The private constructor keeps the holder from being instantiated, so the nested types are
     * reached only as Fgen.Req, Fgen.Resp and Fgen.VTEXFgenInternalRangeEnum.
     */
    private Fgen() {}

    /**
     * Each constant ties one request opcode to the classes of its payload fields, in the order the
     * field index constants below number them; the constant's name matches its counterpart in
     * Resp, which is how a request and its reply line up by name.
     */
    public enum Req implements Client.OperationTemplate {
        // Req Ops
        FgenNull(0x060000),
        /**
         * With only an opcode, Java picks the one-int constructor over the varargs one, so every
         * request written this way (FgenNull, FgenGetChannelCount, FgenAbortGeneration and the
         * like) reports null from getArgs rather than an empty array, and callers must handle that
         * null.
         */
        FgenGetChannelCount(0x060001),
        /**
         * Opcodes rise by one from 0x060000 with each constant, and the classes follow field
         * order: here channel is the Integer at index 0 and enable the Boolean at index 1, as
         * FgenSetOutputEnabled_channel and FgenSetOutputEnabled_enable below record.
         */
        FgenSetOutputEnabled(0x060002, Integer.class, Boolean.class),
        FgenGetOutputEnabled(0x060003, Integer.class),
        FgenSetOutputMode(0x060004, Integer.class),
        FgenGetOutputMode(0x060005),
        FgenSetReferenceClockSource(0x060006, Integer.class),
        FgenGetReferenceClockSource(0x060007),
        FgenSetOutputDriveMode(0x060008, Integer.class, Integer.class),
        FgenGetOutputDriveMode(0x060009, Integer.class),
        FgenSetChannelOutputMode(0x06000a, Integer.class, Integer.class),
        FgenGetChannelOutputMode(0x06000b, Integer.class),
        FgenSetOutputFilter(0x06000c, Integer.class, Boolean.class),
        FgenGetOutputFilter(0x06000d, Integer.class),
        FgenSetDCOffset(0x06000e, Integer.class, Double.class),
        FgenGetDCOffset(0x06000f, Integer.class),
        FgenSetStandardWaveform(0x060010, Integer.class, Integer.class),
        FgenGetStandardWaveform(0x060011, Integer.class),
        FgenSetDmm(0x060012, Integer.class, Integer.class),
        FgenGetDmm(0x060013),
        FgenAbortGeneration(0x060014),
        FgenInitiateGeneration(0x060015),
        /**
         * The configuration operations identify a stored configuration by its String name, the
         * single field at index 0; FgenGetListOfConfigurations takes no argument and returns the
         * names in its response.
         */
        FgenLoadConfiguration(0x060016, String.class),
        FgenSaveConfiguration(0x060017, String.class),
        FgenDeleteConfiguration(0x060018, String.class),
        FgenDeleteAllConfigurations(0x060019),
        FgenGetListOfConfigurations(0x06001a),
        FgenGetJsonConfiguration(0x06001b, String.class),
        /**
         * Three fields in order: calibrationSet and password as Integers at 0 and 1, then calData
         * as a String at 2; FgenGetCalFile returns the same kind of String in its response slot 1.
         */
        FgenSetCalFile(0x06001c, Integer.class, Integer.class, String.class),
        FgenGetCalFile(0x06001d, Integer.class),
        FgenSetRouteOutputToInternalDmm(0x06001e, Integer.class, Integer.class),
        FgenGetRouteOutputToInternalDmm(0x06001f, Integer.class),
        FgenCalibrationLoad(0x060020, Integer.class),
        FgenCalibrationSave(0x060021, Integer.class, Integer.class),
        FgenSetRange(0x060022, Integer.class, Double.class),
        FgenGetRange(0x060023, Integer.class),
        FgenSetDacRaw(0x060024, Integer.class, Integer.class),
        FgenGetDacRaw(0x060025, Integer.class),
        FgenSetOffsetDacRaw(0x060026, Integer.class, Integer.class),
        FgenGetOffsetDacRaw(0x060027, Integer.class),
        FgenGetActualOutputValue(0x060028, Integer.class),
        FgenSetAmplitude(0x060029, Integer.class, Double.class),
        FgenGetAmplitude(0x06002a, Integer.class),
        FgenSetDutyCycle(0x06002b, Integer.class, Double.class),
        FgenGetDutyCycle(0x06002c, Integer.class),
        FgenSetFrequency(0x06002d, Integer.class, Double.class),
        FgenGetFrequency(0x06002e, Integer.class),
        FgenSetStartPhase(0x06002f, Integer.class, Double.class),
        FgenGetStartPhase(0x060030, Integer.class),
        FgenSetArbGain(0x060031, Integer.class, Double.class),
        FgenGetArbGain(0x060032, Integer.class),
        FgenSetOffset(0x060033, Integer.class, Double.class),
        FgenGetOffset(0x060034, Integer.class),
        /**
         * This sample-rate setter has no channel field, unlike FgenSetChannelArbSampleRate further
         * down, which takes a channel at index 0 and the rate at index 1.
         */
        FgenSetArbSampleRate(0x060035, Double.class),
        FgenGetArbSampleRate(0x060036),
        FgenGetArbNumWaveMax(0x060037),
        FgenGetArbWaveSizeMax(0x060038),
        FgenGetArbWaveSizeMin(0x060039),
        FgenGetArbWaveQuantum(0x06003a),
        FgenSetArbFreq(0x06003b, Integer.class, Double.class),
        FgenGetArbFreq(0x06003c, Integer.class),
        FgenGetArbNumSequenceMax(0x06003d),
        FgenGetArbSequenceLoopCountMax(0x06003e),
        FgenGetArbSequenceLengthMax(0x06003f),
        FgenGetArbSequenceLengthMin(0x060040),
        FgenSetTriggerSource(0x060041, Integer.class, Integer.class),
        FgenGetTriggerSource(0x060042, Integer.class),
        FgenSetTriggerRate(0x060043, Double.class),
        FgenGetTriggerRate(0x060044),
        FgenSetBurstCount(0x060045, Integer.class, Integer.class),
        FgenGetBurstCount(0x060046, Integer.class),
        FgenSetMarkerWidth(0x060047, Double.class),
        FgenGetMarkerWidth(0x060048),
        FgenSetMarkerSource(0x060049, Integer.class),
        FgenGetMarkerSource(0x06004a),
        FgenSetMarkerEnable(0x06004b, Boolean.class),
        FgenGetMarkerEnable(0x06004c),
        /**
         * Six fields in one request: channel and wavetype as Integers at 0 and 1, then amp, offs,
         * freq and phase as Doubles at 2 through 5, matching the FgenStdWaveformConfig index
         * constants.
         */
        FgenStdWaveformConfig(0x06004d, Integer.class, Integer.class, Double.class, Double.class, Double.class, Double.class),
        FgenArbWaveformClear(0x06004e, Integer.class),
        /**
         * Binds a waveform handle (whandle, index 1) to a channel (index 0) with a Double gain and
         * offset at 2 and 3.
         */
        FgenArbWaveformConfig(0x06004f, Integer.class, Integer.class, Double.class, Double.class),
        /**
         * Waveform upload takes three steps: this Start carries the length and its response
         * returns a sendId; each FgenSendWaveformData passes that sendId with a start position and
         * a short[] chunk; FgenSendWaveformEnd passes the sendId and its response returns
         * wavHandle.
         */
        FgenSendWaveformStart(0x060050, Integer.class),
        /**
         * The chunk is a short[] at index 2, the same element type FgenRetrieveWaveformData
         * returns, and start at index 1 gives where this chunk begins within the upload.
         */
        FgenSendWaveformData(0x060051, Integer.class, Integer.class, short[].class),
        FgenSendWaveformEnd(0x060052, Integer.class),
        FgenArbClearMemory(0x060053),
        FgenArbSequenceClear(0x060054, Integer.class),
        /**
         * Same layout as FgenArbWaveformConfig but the handle at index 1 is a sequence handle, as
         * FgenArbSequenceConfig_seqhandle names it.
         */
        FgenArbSequenceConfig(0x060055, Integer.class, Integer.class, Double.class, Double.class),
        /**
         * Sequence upload mirrors waveform upload: Start returns a sendId, Data sends entries
         * under it, End returns seqHandle in its response.
         */
        FgenSendSequenceStart(0x060056, Integer.class),
        /**
         * Each data call carries two int[] fields, handles at index 2 and counts at index 3;
         * FgenRetrieveSequenceData returns the same pair in its response slots 1 and 2.
         */
        FgenSendSequenceData(0x060057, Integer.class, Integer.class, int[].class, int[].class),
        FgenSendSequenceEnd(0x060058, Integer.class),
        FgenSetMarkerPosition(0x060059, Integer.class, Integer.class),
        FgenGetMarkerPosition(0x06005a, Integer.class),
        /**
         * Fields in order are channel and type (Integers), range (Double), filter (Boolean) and
         * value (Double at index 4); the read variant on the next line has the same first four
         * fields and gets value back in its response instead.
         */
        FgenCalibrationWrite(0x06005b, Integer.class, Integer.class, Double.class, Boolean.class, Double.class),
        FgenCalibrationRead(0x06005c, Integer.class, Integer.class, Double.class, Boolean.class),
        /**
         * Sends two double[] series, dac at 0 and meas at 1, plus an Integer term count at 2; the
         * response returns the coefficients as a double[] in slot 1.
         */
        FgenCalibrationLinearFit(0x06005d, double[].class, double[].class, Integer.class),
        FgenRetrieveWaveformList(0x06005e),
        FgenRetrieveWaveformLength(0x06005f, Integer.class),
        /**
         * Reads back part of a stored waveform: whandle at 0, start at 1 and length at 2, with the
         * samples arriving as a short[] in response slot 1.
         */
        FgenRetrieveWaveformData(0x060060, Integer.class, Integer.class, Integer.class),
        FgenSetChannelArbSampleRate(0x060061, Integer.class, Double.class),
        FgenGetChannelArbSampleRate(0x060062, Integer.class),
        FgenGetIsGenerating(0x060063),
        FgenGetSequenceHandle(0x060064, Integer.class),
        FgenGetWaveformHandle(0x060065, Integer.class),
        FgenRetrieveSequenceList(0x060066),
        FgenRetrieveSequenceLength(0x060067, Integer.class),
        /**
         * Reads part of a stored sequence by shandle, start and count, returning handles and
         * counts as two int[] in response slots 1 and 2.
         */
        FgenRetrieveSequenceData(0x060068, Integer.class, Integer.class, Integer.class),
        FgenSetOperationMode(0x060069, Integer.class, Integer.class),
        FgenGetOperationMode(0x06006a, Integer.class),
        FgenSetEventDest(0x06006b, Integer.class),
        FgenGetEventDest(0x06006c),
        FgenSetEventSource(0x06006d, Integer.class),
        FgenGetEventSource(0x06006e),
        FgenSendSoftwareTrigger(0x06006f),
        FgenSetOutputSense(0x060070, Integer.class, Boolean.class),
        FgenGetOutputSense(0x060071, Integer.class),
        FgenSetBackplaneSource(0x060072, Integer.class),
        FgenGetBackplaneSource(0x060073),
        FgenSetOutputImpedance(0x060074, Integer.class, Double.class),
        FgenGetOutputImpedance(0x060075, Integer.class),
        FgenSetTriggerSlope(0x060076, Integer.class, Integer.class),
        FgenGetTriggerSlope(0x060077, Integer.class),
        FgenSetEventSourceChannel(0x060078, Integer.class),
        FgenGetEventSourceChannel(0x060079),
        FgenSetEventSlope(0x06007a, Integer.class),
        FgenGetEventSlope(0x06007b),
        FgenSetMarkerSlope(0x06007c, Integer.class),
        FgenGetMarkerSlope(0x06007d),
        FgenSetSequenceAsync(0x06007e, Integer.class, Boolean.class),
        FgenGetSequenceAsync(0x06007f, Integer.class),
        /**
         * The last request opcode is 0x060080; a new operation added here needs a matching Resp
         * constant with the complemented opcode, 0xfff9ff7f being the current last one.
         */
        FgenGetActualRange(0x060080, Integer.class);

        /**
         * Field index constants, named operation_field, give a field's position in that constant's
         * args list; they are plain ints with no link to the enum constant they describe, so when
         * an args list changes, the matching numbers must be changed by hand.
         */
        public static final int
            // FgenSetOutputEnabled Op
            FgenSetOutputEnabled_channel = 0,
            /**
             * Index 1 here lines up with Boolean.class, the second class in the
             * FgenSetOutputEnabled args list.
             */
            FgenSetOutputEnabled_enable = 1,
            // FgenGetOutputEnabled Op
            FgenGetOutputEnabled_channel = 0,
            // FgenSetOutputMode Op
            FgenSetOutputMode_mode = 0,
            // FgenSetReferenceClockSource Op
            FgenSetReferenceClockSource_source = 0,
            // FgenSetOutputDriveMode Op
            FgenSetOutputDriveMode_channel = 0,
            FgenSetOutputDriveMode_mode = 1,
            // FgenGetOutputDriveMode Op
            FgenGetOutputDriveMode_channel = 0,
            // FgenSetChannelOutputMode Op
            FgenSetChannelOutputMode_channel = 0,
            FgenSetChannelOutputMode_mode = 1,
            // FgenGetChannelOutputMode Op
            FgenGetChannelOutputMode_channel = 0,
            // FgenSetOutputFilter Op
            FgenSetOutputFilter_channel = 0,
            FgenSetOutputFilter_enable = 1,
            // FgenGetOutputFilter Op
            FgenGetOutputFilter_channel = 0,
            // FgenSetDCOffset Op
            FgenSetDCOffset_channel = 0,
            FgenSetDCOffset_offset = 1,
            // FgenGetDCOffset Op
            FgenGetDCOffset_channel = 0,
            // FgenSetStandardWaveform Op
            FgenSetStandardWaveform_channel = 0,
            FgenSetStandardWaveform_waveform = 1,
            // FgenGetStandardWaveform Op
            FgenGetStandardWaveform_channel = 0,
            // FgenSetDmm Op
            FgenSetDmm_channel = 0,
            FgenSetDmm_mode = 1,
            // FgenLoadConfiguration Op
            FgenLoadConfiguration_configName = 0,
            // FgenSaveConfiguration Op
            FgenSaveConfiguration_configName = 0,
            // FgenDeleteConfiguration Op
            FgenDeleteConfiguration_configName = 0,
            // FgenGetJsonConfiguration Op
            FgenGetJsonConfiguration_configName = 0,
            // FgenSetCalFile Op
            FgenSetCalFile_calibrationSet = 0,
            FgenSetCalFile_password = 1,
            /**
             * calData is the String at index 2, after the two Integer fields calibrationSet and
             * password.
             */
            FgenSetCalFile_calData = 2,
            // FgenGetCalFile Op
            FgenGetCalFile_calibrationSet = 0,
            // FgenSetRouteOutputToInternalDmm Op
            FgenSetRouteOutputToInternalDmm_channel = 0,
            FgenSetRouteOutputToInternalDmm_function = 1,
            // FgenGetRouteOutputToInternalDmm Op
            FgenGetRouteOutputToInternalDmm_channel = 0,
            // FgenCalibrationLoad Op
            FgenCalibrationLoad_calibrationSet = 0,
            // FgenCalibrationSave Op
            FgenCalibrationSave_calibrationSet = 0,
            /**
             * The password sits at index 1 and, per the args list, is an Integer rather than a
             * String.
             */
            FgenCalibrationSave_password = 1,
            // FgenSetRange Op
            FgenSetRange_channel = 0,
            FgenSetRange_range = 1,
            // FgenGetRange Op
            FgenGetRange_channel = 0,
            // FgenSetDacRaw Op
            FgenSetDacRaw_channel = 0,
            FgenSetDacRaw_counts = 1,
            // FgenGetDacRaw Op
            FgenGetDacRaw_channel = 0,
            // FgenSetOffsetDacRaw Op
            FgenSetOffsetDacRaw_channel = 0,
            FgenSetOffsetDacRaw_counts = 1,
            // FgenGetOffsetDacRaw Op
            FgenGetOffsetDacRaw_channel = 0,
            // FgenGetActualOutputValue Op
            FgenGetActualOutputValue_channel = 0,
            // FgenSetAmplitude Op
            FgenSetAmplitude_channel = 0,
            FgenSetAmplitude_amplitude = 1,
            // FgenGetAmplitude Op
            FgenGetAmplitude_channel = 0,
            // FgenSetDutyCycle Op
            FgenSetDutyCycle_channel = 0,
            FgenSetDutyCycle_dutyCycle = 1,
            // FgenGetDutyCycle Op
            FgenGetDutyCycle_channel = 0,
            // FgenSetFrequency Op
            FgenSetFrequency_channel = 0,
            FgenSetFrequency_freq = 1,
            // FgenGetFrequency Op
            FgenGetFrequency_channel = 0,
            // FgenSetStartPhase Op
            FgenSetStartPhase_channel = 0,
            FgenSetStartPhase_phase = 1,
            // FgenGetStartPhase Op
            FgenGetStartPhase_channel = 0,
            // FgenSetArbGain Op
            FgenSetArbGain_channel = 0,
            FgenSetArbGain_gain = 1,
            // FgenGetArbGain Op
            FgenGetArbGain_channel = 0,
            // FgenSetOffset Op
            FgenSetOffset_channel = 0,
            FgenSetOffset_offset = 1,
            // FgenGetOffset Op
            FgenGetOffset_channel = 0,
            // FgenSetArbSampleRate Op
            FgenSetArbSampleRate_rate = 0,
            // FgenSetArbFreq Op
            FgenSetArbFreq_channel = 0,
            FgenSetArbFreq_freq = 1,
            // FgenGetArbFreq Op
            FgenGetArbFreq_channel = 0,
            // FgenSetTriggerSource Op
            FgenSetTriggerSource_channel = 0,
            FgenSetTriggerSource_source = 1,
            // FgenGetTriggerSource Op
            FgenGetTriggerSource_channel = 0,
            // FgenSetTriggerRate Op
            FgenSetTriggerRate_rate = 0,
            // FgenSetBurstCount Op
            FgenSetBurstCount_channel = 0,
            FgenSetBurstCount_count = 1,
            // FgenGetBurstCount Op
            FgenGetBurstCount_channel = 0,
            // FgenSetMarkerWidth Op
            FgenSetMarkerWidth_width = 0,
            // FgenSetMarkerSource Op
            FgenSetMarkerSource_channel = 0,
            // FgenSetMarkerEnable Op
            FgenSetMarkerEnable_enable = 0,
            // FgenStdWaveformConfig Op
            FgenStdWaveformConfig_channel = 0,
            FgenStdWaveformConfig_wavetype = 1,
            FgenStdWaveformConfig_amp = 2,
            FgenStdWaveformConfig_offs = 3,
            FgenStdWaveformConfig_freq = 4,
            /**
             * phase is the sixth and last field, so any index from 0 to 5 is valid for this
             * operation.
             */
            FgenStdWaveformConfig_phase = 5,
            // FgenArbWaveformClear Op
            FgenArbWaveformClear_whandle = 0,
            // FgenArbWaveformConfig Op
            FgenArbWaveformConfig_channel = 0,
            FgenArbWaveformConfig_whandle = 1,
            FgenArbWaveformConfig_gain = 2,
            FgenArbWaveformConfig_offset = 3,
            // FgenSendWaveformStart Op
            FgenSendWaveformStart_length = 0,
            // FgenSendWaveformData Op
            FgenSendWaveformData_sendId = 0,
            FgenSendWaveformData_start = 1,
            /**
             * The chunk itself is the short[] at index 2; sendId at 0 is the value returned in
             * FgenSendWaveformStart's response slot 1.
             */
            FgenSendWaveformData_waveData = 2,
            // FgenSendWaveformEnd Op
            FgenSendWaveformEnd_sendId = 0,
            // FgenArbSequenceClear Op
            FgenArbSequenceClear_shandle = 0,
            // FgenArbSequenceConfig Op
            FgenArbSequenceConfig_channel = 0,
            FgenArbSequenceConfig_seqhandle = 1,
            FgenArbSequenceConfig_gain = 2,
            FgenArbSequenceConfig_offset = 3,
            // FgenSendSequenceStart Op
            FgenSendSequenceStart_length = 0,
            // FgenSendSequenceData Op
            FgenSendSequenceData_sendId = 0,
            FgenSendSequenceData_start = 1,
            FgenSendSequenceData_handles = 2,
            /**
             * counts is at index 3 and handles at index 2, both int[].
             */
            FgenSendSequenceData_counts = 3,
            // FgenSendSequenceEnd Op
            FgenSendSequenceEnd_sendId = 0,
            // FgenSetMarkerPosition Op
            FgenSetMarkerPosition_whandle = 0,
            /**
             * Both fields are Integers: the waveform handle at 0 and the position at 1.
             */
            FgenSetMarkerPosition_positon = 1,
            // FgenGetMarkerPosition Op
            FgenGetMarkerPosition_whandle = 0,
            // FgenCalibrationWrite Op
            FgenCalibrationWrite_channel = 0,
            FgenCalibrationWrite_type = 1,
            FgenCalibrationWrite_range = 2,
            FgenCalibrationWrite_filter = 3,
            /**
             * value is a Double at index 4 and exists only on the write; FgenCalibrationRead has
             * just indexes 0 to 3.
             */
            FgenCalibrationWrite_value = 4,
            // FgenCalibrationRead Op
            FgenCalibrationRead_channel = 0,
            FgenCalibrationRead_type = 1,
            FgenCalibrationRead_range = 2,
            FgenCalibrationRead_filter = 3,
            // FgenCalibrationLinearFit Op
            FgenCalibrationLinearFit_dac = 0,
            FgenCalibrationLinearFit_meas = 1,
            /**
             * terms is the Integer at index 2, after the two double[] series.
             */
            FgenCalibrationLinearFit_terms = 2,
            // FgenRetrieveWaveformLength Op
            FgenRetrieveWaveformLength_wavhandle = 0,
            // FgenRetrieveWaveformData Op
            FgenRetrieveWaveformData_whandle = 0,
            FgenRetrieveWaveformData_start = 1,
            /**
             * length at index 2 bounds how many samples come back, counted from start at index 1.
             */
            FgenRetrieveWaveformData_length = 2,
            // FgenSetChannelArbSampleRate Op
            FgenSetChannelArbSampleRate_channel = 0,
            FgenSetChannelArbSampleRate_rate = 1,
            // FgenGetChannelArbSampleRate Op
            FgenGetChannelArbSampleRate_channel = 0,
            // FgenGetSequenceHandle Op
            FgenGetSequenceHandle_channel = 0,
            // FgenGetWaveformHandle Op
            FgenGetWaveformHandle_channel = 0,
            // FgenRetrieveSequenceLength Op
            FgenRetrieveSequenceLength_shandle = 0,
            // FgenRetrieveSequenceData Op
            FgenRetrieveSequenceData_shandle = 0,
            FgenRetrieveSequenceData_start = 1,
            /**
             * count at index 2 plays the same role for sequence entries that length does for
             * waveform samples.
             */
            FgenRetrieveSequenceData_count = 2,
            // FgenSetOperationMode Op
            FgenSetOperationMode_channel = 0,
            FgenSetOperationMode_mode = 1,
            // FgenGetOperationMode Op
            FgenGetOperationMode_channel = 0,
            // FgenSetEventDest Op
            FgenSetEventDest_destination = 0,
            // FgenSetEventSource Op
            FgenSetEventSource_source = 0,
            // FgenSetOutputSense Op
            FgenSetOutputSense_channel = 0,
            FgenSetOutputSense_enable = 1,
            // FgenGetOutputSense Op
            FgenGetOutputSense_channel = 0,
            // FgenSetBackplaneSource Op
            FgenSetBackplaneSource_source = 0,
            // FgenSetOutputImpedance Op
            FgenSetOutputImpedance_channel = 0,
            FgenSetOutputImpedance_ohms = 1,
            // FgenGetOutputImpedance Op
            FgenGetOutputImpedance_channel = 0,
            // FgenSetTriggerSlope Op
            FgenSetTriggerSlope_channel = 0,
            FgenSetTriggerSlope_slope = 1,
            // FgenGetTriggerSlope Op
            FgenGetTriggerSlope_channel = 0,
            // FgenSetEventSourceChannel Op
            FgenSetEventSourceChannel_channel = 0,
            // FgenSetEventSlope Op
            FgenSetEventSlope_slope = 0,
            // FgenSetMarkerSlope Op
            FgenSetMarkerSlope_slope = 0,
            // FgenSetSequenceAsync Op
            FgenSetSequenceAsync_channel = 0,
            FgenSetSequenceAsync_async = 1,
            // FgenGetSequenceAsync Op
            FgenGetSequenceAsync_channel = 0,
            // FgenGetActualRange Op
            FgenGetActualRange_channel = 0;

        /**
         * Per-constant payload: the opcode, the ordered field classes (null for requests built
         * from an opcode alone), and a return index and value that requests leave at -1 and null.
         */
        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * Casting null to Class<?>[] makes the call pick the varargs constructor and pass a null
         * array rather than a one-element array holding null.
         */
        private Req(int opcode) {
            this(opcode, (Class<?>[])null);
        }

        /**
         * Each request constant comes through this constructor or the one above, so each Req
         * reports a return index of -1 and a null return value.
         */
        private Req(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        /**
         * The array is stored as passed and getArgs hands back that same array, so callers must
         * treat it as read-only; changing an element would change the constant for every later
         * use.
         */
        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        /**
         * These four getters implement Client.OperationTemplate and just expose the stored values.
         */
        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }
    }

    /**
     * Reply counterpart of Req: each opcode is the bitwise complement of the request opcode with
     * the same name, for example ~0x060001 gives 0xfff9fffe for FgenGetChannelCount.
     */
    public enum Resp implements Client.OperationTemplate {
        // Resp Ops
        FgenNull(0xfff9ffff, 0, 0, Integer.class),
        /**
         * The arguments (int, int, int, Class) fit only the four-parameter varargs constructor,
         * with the second 0 boxed to an Integer for retVal, so this reply has retIndex 0, retVal 0
         * and fields Integer at slot 0 and the count Integer at slot 1.
         */
        FgenGetChannelCount(0xfff9fffe, 0, 0, Integer.class, Integer.class),
        FgenSetOutputEnabled(0xfff9fffd, 0, 0, Integer.class),
        /**
         * Getter replies add the read value after the leading Integer, here a Boolean at slot 1;
         * setter replies such as the one above carry only the leading Integer.
         */
        FgenGetOutputEnabled(0xfff9fffc, 0, 0, Integer.class, Boolean.class),
        FgenSetOutputMode(0xfff9fffb, 0, 0, Integer.class),
        FgenGetOutputMode(0xfff9fffa, 0, 0, Integer.class, Integer.class),
        FgenSetReferenceClockSource(0xfff9fff9, 0, 0, Integer.class),
        FgenGetReferenceClockSource(0xfff9fff8, 0, 0, Integer.class, Integer.class),
        FgenSetOutputDriveMode(0xfff9fff7, 0, 0, Integer.class),
        FgenGetOutputDriveMode(0xfff9fff6, 0, 0, Integer.class, Integer.class),
        FgenSetChannelOutputMode(0xfff9fff5, 0, 0, Integer.class),
        FgenGetChannelOutputMode(0xfff9fff4, 0, 0, Integer.class, Integer.class),
        FgenSetOutputFilter(0xfff9fff3, 0, 0, Integer.class),
        FgenGetOutputFilter(0xfff9fff2, 0, 0, Integer.class, Boolean.class),
        FgenSetDCOffset(0xfff9fff1, 0, 0, Integer.class),
        FgenGetDCOffset(0xfff9fff0, 0, 0, Integer.class, Double.class),
        FgenSetStandardWaveform(0xfff9ffef, 0, 0, Integer.class),
        FgenGetStandardWaveform(0xfff9ffee, 0, 0, Integer.class, Integer.class),
        FgenSetDmm(0xfff9ffed, 0, 0, Integer.class),
        /**
         * This reply returns two Integers, channel at slot 1 and mode at slot 2, although the
         * request FgenGetDmm takes no fields.
         */
        FgenGetDmm(0xfff9ffec, 0, 0, Integer.class, Integer.class, Integer.class),
        FgenAbortGeneration(0xfff9ffeb, 0, 0, Integer.class),
        FgenInitiateGeneration(0xfff9ffea, 0, 0, Integer.class),
        FgenLoadConfiguration(0xfff9ffe9, 0, 0, Integer.class),
        FgenSaveConfiguration(0xfff9ffe8, 0, 0, Integer.class),
        FgenDeleteConfiguration(0xfff9ffe7, 0, 0, Integer.class),
        FgenDeleteAllConfigurations(0xfff9ffe6, 0, 0, Integer.class),
        /**
         * Three payload fields follow the leading Integer: the Integer numOfConfigs at 1, a String
         * configList at 2 and an int[] configIndex at 3.
         */
        FgenGetListOfConfigurations(0xfff9ffe5, 0, 0, Integer.class, Integer.class, String.class, int[].class),
        FgenGetJsonConfiguration(0xfff9ffe4, 0, 0, Integer.class, String.class),
        FgenSetCalFile(0xfff9ffe3, 0, 0, Integer.class),
        FgenGetCalFile(0xfff9ffe2, 0, 0, Integer.class, String.class),
        FgenSetRouteOutputToInternalDmm(0xfff9ffe1, 0, 0, Integer.class),
        FgenGetRouteOutputToInternalDmm(0xfff9ffe0, 0, 0, Integer.class, Integer.class),
        FgenCalibrationLoad(0xfff9ffdf, 0, 0, Integer.class),
        FgenCalibrationSave(0xfff9ffde, 0, 0, Integer.class),
        FgenSetRange(0xfff9ffdd, 0, 0, Integer.class),
        FgenGetRange(0xfff9ffdc, 0, 0, Integer.class, Double.class),
        FgenSetDacRaw(0xfff9ffdb, 0, 0, Integer.class),
        FgenGetDacRaw(0xfff9ffda, 0, 0, Integer.class, Integer.class),
        FgenSetOffsetDacRaw(0xfff9ffd9, 0, 0, Integer.class),
        FgenGetOffsetDacRaw(0xfff9ffd8, 0, 0, Integer.class, Integer.class),
        FgenGetActualOutputValue(0xfff9ffd7, 0, 0, Integer.class, Double.class),
        FgenSetAmplitude(0xfff9ffd6, 0, 0, Integer.class),
        FgenGetAmplitude(0xfff9ffd5, 0, 0, Integer.class, Double.class),
        FgenSetDutyCycle(0xfff9ffd4, 0, 0, Integer.class),
        FgenGetDutyCycle(0xfff9ffd3, 0, 0, Integer.class, Double.class),
        FgenSetFrequency(0xfff9ffd2, 0, 0, Integer.class),
        FgenGetFrequency(0xfff9ffd1, 0, 0, Integer.class, Double.class),
        FgenSetStartPhase(0xfff9ffd0, 0, 0, Integer.class),
        FgenGetStartPhase(0xfff9ffcf, 0, 0, Integer.class, Double.class),
        FgenSetArbGain(0xfff9ffce, 0, 0, Integer.class),
        FgenGetArbGain(0xfff9ffcd, 0, 0, Integer.class, Double.class),
        FgenSetOffset(0xfff9ffcc, 0, 0, Integer.class),
        FgenGetOffset(0xfff9ffcb, 0, 0, Integer.class, Double.class),
        FgenSetArbSampleRate(0xfff9ffca, 0, 0, Integer.class),
        FgenGetArbSampleRate(0xfff9ffc9, 0, 0, Integer.class, Double.class),
        FgenGetArbNumWaveMax(0xfff9ffc8, 0, 0, Integer.class, Integer.class),
        FgenGetArbWaveSizeMax(0xfff9ffc7, 0, 0, Integer.class, Integer.class),
        FgenGetArbWaveSizeMin(0xfff9ffc6, 0, 0, Integer.class, Integer.class),
        FgenGetArbWaveQuantum(0xfff9ffc5, 0, 0, Integer.class, Integer.class),
        FgenSetArbFreq(0xfff9ffc4, 0, 0, Integer.class),
        FgenGetArbFreq(0xfff9ffc3, 0, 0, Integer.class, Double.class),
        FgenGetArbNumSequenceMax(0xfff9ffc2, 0, 0, Integer.class, Integer.class),
        FgenGetArbSequenceLoopCountMax(0xfff9ffc1, 0, 0, Integer.class, Integer.class),
        FgenGetArbSequenceLengthMax(0xfff9ffc0, 0, 0, Integer.class, Integer.class),
        FgenGetArbSequenceLengthMin(0xfff9ffbf, 0, 0, Integer.class, Integer.class),
        FgenSetTriggerSource(0xfff9ffbe, 0, 0, Integer.class),
        FgenGetTriggerSource(0xfff9ffbd, 0, 0, Integer.class, Integer.class),
        FgenSetTriggerRate(0xfff9ffbc, 0, 0, Integer.class),
        FgenGetTriggerRate(0xfff9ffbb, 0, 0, Integer.class, Double.class),
        FgenSetBurstCount(0xfff9ffba, 0, 0, Integer.class),
        FgenGetBurstCount(0xfff9ffb9, 0, 0, Integer.class, Integer.class),
        FgenSetMarkerWidth(0xfff9ffb8, 0, 0, Integer.class),
        FgenGetMarkerWidth(0xfff9ffb7, 0, 0, Integer.class, Double.class),
        FgenSetMarkerSource(0xfff9ffb6, 0, 0, Integer.class),
        FgenGetMarkerSource(0xfff9ffb5, 0, 0, Integer.class, Integer.class),
        FgenSetMarkerEnable(0xfff9ffb4, 0, 0, Integer.class),
        FgenGetMarkerEnable(0xfff9ffb3, 0, 0, Integer.class, Boolean.class),
        FgenStdWaveformConfig(0xfff9ffb2, 0, 0, Integer.class),
        FgenArbWaveformClear(0xfff9ffb1, 0, 0, Integer.class),
        FgenArbWaveformConfig(0xfff9ffb0, 0, 0, Integer.class),
        /**
         * Slot 1 holds the sendId that FgenSendWaveformData and FgenSendWaveformEnd take as their
         * field 0.
         */
        FgenSendWaveformStart(0xfff9ffaf, 0, 0, Integer.class, Integer.class),
        FgenSendWaveformData(0xfff9ffae, 0, 0, Integer.class),
        /**
         * Slot 1 holds the resulting waveform handle, the value the whandle fields of other
         * requests expect.
         */
        FgenSendWaveformEnd(0xfff9ffad, 0, 0, Integer.class, Integer.class),
        FgenArbClearMemory(0xfff9ffac, 0, 0, Integer.class),
        FgenArbSequenceClear(0xfff9ffab, 0, 0, Integer.class),
        FgenArbSequenceConfig(0xfff9ffaa, 0, 0, Integer.class),
        FgenSendSequenceStart(0xfff9ffa9, 0, 0, Integer.class, Integer.class),
        FgenSendSequenceData(0xfff9ffa8, 0, 0, Integer.class),
        FgenSendSequenceEnd(0xfff9ffa7, 0, 0, Integer.class, Integer.class),
        FgenSetMarkerPosition(0xfff9ffa6, 0, 0, Integer.class),
        FgenGetMarkerPosition(0xfff9ffa5, 0, 0, Integer.class, Integer.class),
        FgenCalibrationWrite(0xfff9ffa4, 0, 0, Integer.class),
        FgenCalibrationRead(0xfff9ffa3, 0, 0, Integer.class, Double.class),
        /**
         * Coefficients come back as a double[] at slot 1; how many there are follows from the
         * terms field of the request.
         */
        FgenCalibrationLinearFit(0xfff9ffa2, 0, 0, Integer.class, double[].class),
        FgenRetrieveWaveformList(0xfff9ffa1, 0, 0, Integer.class, int[].class),
        FgenRetrieveWaveformLength(0xfff9ffa0, 0, 0, Integer.class, Integer.class),
        /**
         * Samples come back as short[], the same element type used to upload them.
         */
        FgenRetrieveWaveformData(0xfff9ff9f, 0, 0, Integer.class, short[].class),
        FgenSetChannelArbSampleRate(0xfff9ff9e, 0, 0, Integer.class),
        FgenGetChannelArbSampleRate(0xfff9ff9d, 0, 0, Integer.class, Double.class),
        FgenGetIsGenerating(0xfff9ff9c, 0, 0, Integer.class, Boolean.class),
        FgenGetSequenceHandle(0xfff9ff9b, 0, 0, Integer.class, Integer.class),
        FgenGetWaveformHandle(0xfff9ff9a, 0, 0, Integer.class, Integer.class),
        FgenRetrieveSequenceList(0xfff9ff99, 0, 0, Integer.class, int[].class),
        FgenRetrieveSequenceLength(0xfff9ff98, 0, 0, Integer.class, Integer.class),
        /**
         * Two arrays follow the leading Integer, handles at slot 1 and counts at slot 2.
         */
        FgenRetrieveSequenceData(0xfff9ff97, 0, 0, Integer.class, int[].class, int[].class),
        FgenSetOperationMode(0xfff9ff96, 0, 0, Integer.class),
        FgenGetOperationMode(0xfff9ff95, 0, 0, Integer.class, Integer.class),
        FgenSetEventDest(0xfff9ff94, 0, 0, Integer.class),
        FgenGetEventDest(0xfff9ff93, 0, 0, Integer.class, Integer.class),
        FgenSetEventSource(0xfff9ff92, 0, 0, Integer.class),
        FgenGetEventSource(0xfff9ff91, 0, 0, Integer.class, Integer.class),
        FgenSendSoftwareTrigger(0xfff9ff90, 0, 0, Integer.class),
        FgenSetOutputSense(0xfff9ff8f, 0, 0, Integer.class),
        FgenGetOutputSense(0xfff9ff8e, 0, 0, Integer.class, Boolean.class),
        FgenSetBackplaneSource(0xfff9ff8d, 0, 0, Integer.class),
        FgenGetBackplaneSource(0xfff9ff8c, 0, 0, Integer.class, Integer.class),
        FgenSetOutputImpedance(0xfff9ff8b, 0, 0, Integer.class),
        FgenGetOutputImpedance(0xfff9ff8a, 0, 0, Integer.class, Double.class),
        FgenSetTriggerSlope(0xfff9ff89, 0, 0, Integer.class),
        FgenGetTriggerSlope(0xfff9ff88, 0, 0, Integer.class, Integer.class),
        FgenSetEventSourceChannel(0xfff9ff87, 0, 0, Integer.class),
        FgenGetEventSourceChannel(0xfff9ff86, 0, 0, Integer.class, Integer.class),
        FgenSetEventSlope(0xfff9ff85, 0, 0, Integer.class),
        FgenGetEventSlope(0xfff9ff84, 0, 0, Integer.class, Integer.class),
        FgenSetMarkerSlope(0xfff9ff83, 0, 0, Integer.class),
        FgenGetMarkerSlope(0xfff9ff82, 0, 0, Integer.class, Integer.class),
        FgenSetSequenceAsync(0xfff9ff81, 0, 0, Integer.class),
        FgenGetSequenceAsync(0xfff9ff80, 0, 0, Integer.class, Boolean.class),
        /**
         * 0xfff9ff7f is ~0x060080, the complement of the last request opcode.
         */
        FgenGetActualRange(0xfff9ff7f, 0, 0, Integer.class, Double.class);

        /**
         * Response field indexes start at 1 because slot 0 of each reply is the leading Integer
         * that retIndex 0 points at; the first payload field is therefore always at 1 or later.
         */
        public static final int
            // FgenGetChannelCount Op
            FgenGetChannelCount_count = 1,
            // FgenGetOutputEnabled Op
            FgenGetOutputEnabled_enable = 1,
            // FgenGetOutputMode Op
            FgenGetOutputMode_mode = 1,
            // FgenGetReferenceClockSource Op
            FgenGetReferenceClockSource_source = 1,
            // FgenGetOutputDriveMode Op
            FgenGetOutputDriveMode_mode = 1,
            // FgenGetChannelOutputMode Op
            FgenGetChannelOutputMode_mode = 1,
            // FgenGetOutputFilter Op
            FgenGetOutputFilter_enable = 1,
            // FgenGetDCOffset Op
            FgenGetDCOffset_offset = 1,
            // FgenGetStandardWaveform Op
            FgenGetStandardWaveform_waveform = 1,
            // FgenGetDmm Op
            FgenGetDmm_channel = 1,
            /**
             * The two values of FgenGetDmm occupy slots 1 and 2 in the order channel then mode.
             */
            FgenGetDmm_mode = 2,
            // FgenGetListOfConfigurations Op
            FgenGetListOfConfigurations_numOfConfigs = 1,
            /**
             * configList is the String at slot 2, between numOfConfigs at 1 and configIndex at 3.
             */
            FgenGetListOfConfigurations_configList = 2,
            FgenGetListOfConfigurations_configIndex = 3,
            // FgenGetJsonConfiguration Op
            FgenGetJsonConfiguration_data = 1,
            // FgenGetCalFile Op
            FgenGetCalFile_calData = 1,
            // FgenGetRouteOutputToInternalDmm Op
            FgenGetRouteOutputToInternalDmm_function = 1,
            // FgenGetRange Op
            FgenGetRange_range = 1,
            // FgenGetDacRaw Op
            FgenGetDacRaw_counts = 1,
            // FgenGetOffsetDacRaw Op
            FgenGetOffsetDacRaw_counts = 1,
            // FgenGetActualOutputValue Op
            FgenGetActualOutputValue_value = 1,
            // FgenGetAmplitude Op
            FgenGetAmplitude_amplitude = 1,
            // FgenGetDutyCycle Op
            FgenGetDutyCycle_dutyCycle = 1,
            // FgenGetFrequency Op
            FgenGetFrequency_freq = 1,
            // FgenGetStartPhase Op
            FgenGetStartPhase_phase = 1,
            // FgenGetArbGain Op
            FgenGetArbGain_gain = 1,
            // FgenGetOffset Op
            FgenGetOffset_offset = 1,
            // FgenGetArbSampleRate Op
            FgenGetArbSampleRate_rate = 1,
            // FgenGetArbNumWaveMax Op
            FgenGetArbNumWaveMax_number = 1,
            // FgenGetArbWaveSizeMax Op
            FgenGetArbWaveSizeMax_size = 1,
            // FgenGetArbWaveSizeMin Op
            FgenGetArbWaveSizeMin_size = 1,
            // FgenGetArbWaveQuantum Op
            FgenGetArbWaveQuantum_quantum = 1,
            // FgenGetArbFreq Op
            FgenGetArbFreq_freq = 1,
            // FgenGetArbNumSequenceMax Op
            FgenGetArbNumSequenceMax_number = 1,
            // FgenGetArbSequenceLoopCountMax Op
            FgenGetArbSequenceLoopCountMax_count = 1,
            // FgenGetArbSequenceLengthMax Op
            FgenGetArbSequenceLengthMax_length = 1,
            // FgenGetArbSequenceLengthMin Op
            FgenGetArbSequenceLengthMin_length = 1,
            // FgenGetTriggerSource Op
            FgenGetTriggerSource_source = 1,
            // FgenGetTriggerRate Op
            FgenGetTriggerRate_rate = 1,
            // FgenGetBurstCount Op
            FgenGetBurstCount_count = 1,
            // FgenGetMarkerWidth Op
            FgenGetMarkerWidth_width = 1,
            // FgenGetMarkerSource Op
            FgenGetMarkerSource_channel = 1,
            // FgenGetMarkerEnable Op
            FgenGetMarkerEnable_enable = 1,
            // FgenSendWaveformStart Op
            FgenSendWaveformStart_sendId = 1,
            // FgenSendWaveformEnd Op
            FgenSendWaveformEnd_wavHandle = 1,
            // FgenSendSequenceStart Op
            FgenSendSequenceStart_sendId = 1,
            // FgenSendSequenceEnd Op
            FgenSendSequenceEnd_seqHandle = 1,
            // FgenGetMarkerPosition Op
            FgenGetMarkerPosition_positon = 1,
            // FgenCalibrationRead Op
            FgenCalibrationRead_value = 1,
            // FgenCalibrationLinearFit Op
            FgenCalibrationLinearFit_coeffs = 1,
            // FgenRetrieveWaveformList Op
            FgenRetrieveWaveformList_waveHandles = 1,
            // FgenRetrieveWaveformLength Op
            FgenRetrieveWaveformLength_length = 1,
            // FgenRetrieveWaveformData Op
            FgenRetrieveWaveformData_waveData = 1,
            // FgenGetChannelArbSampleRate Op
            FgenGetChannelArbSampleRate_rate = 1,
            // FgenGetIsGenerating Op
            FgenGetIsGenerating_generating = 1,
            // FgenGetSequenceHandle Op
            FgenGetSequenceHandle_whandle = 1,
            // FgenGetWaveformHandle Op
            FgenGetWaveformHandle_whandle = 1,
            // FgenRetrieveSequenceList Op
            FgenRetrieveSequenceList_waveHandles = 1,
            // FgenRetrieveSequenceLength Op
            FgenRetrieveSequenceLength_length = 1,
            // FgenRetrieveSequenceData Op
            FgenRetrieveSequenceData_handles = 1,
            /**
             * counts at slot 2 follows handles at slot 1, both int[].
             */
            FgenRetrieveSequenceData_counts = 2,
            // FgenGetOperationMode Op
            FgenGetOperationMode_mode = 1,
            // FgenGetEventDest Op
            FgenGetEventDest_destination = 1,
            // FgenGetEventSource Op
            FgenGetEventSource_source = 1,
            // FgenGetOutputSense Op
            FgenGetOutputSense_enable = 1,
            // FgenGetBackplaneSource Op
            FgenGetBackplaneSource_source = 1,
            // FgenGetOutputImpedance Op
            FgenGetOutputImpedance_ohms = 1,
            // FgenGetTriggerSlope Op
            FgenGetTriggerSlope_slope = 1,
            // FgenGetEventSourceChannel Op
            FgenGetEventSourceChannel_channel = 1,
            // FgenGetEventSlope Op
            FgenGetEventSlope_slope = 1,
            // FgenGetMarkerSlope Op
            FgenGetMarkerSlope_slope = 1,
            // FgenGetSequenceAsync Op
            FgenGetSequenceAsync_async = 1,
            // FgenGetActualRange Op
            FgenGetActualRange_range = 1;

        /**
         * Same layout as in Req, but every reply constant sets retIndex to 0 and retVal to Integer
         * 0, and every reply's args list is non-null.
         */
        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Resp(int opcode) {
            this(opcode, (Class<?>[])null);
        }

        private Resp(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        /**
         * Each reply constant resolves to this constructor, so retVal holds the boxed Integer 0 it
         * was given.
         */
        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        /**
         * These getters implement Client.OperationTemplate for replies in the same way as in Req,
         * returning the shared args array directly.
         */
        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }

    }

    /**
     * Lists the selectable output ranges, each with an integer code, a numeric span and a display
     * label, exposed through Client.IntValue, Client.DoubleValue and toString.
     */
    public enum VTEXFgenInternalRangeEnum implements Client.IntValue, Client.DoubleValue {
        /**
         * The Auto entry uses -1.0 as its span value, since automatic selection has no fixed span.
         */
        VTEXFgenInternalRangeAuto(0, -1.0, "Auto"),
        VTEXFgenInternalRange1V(1, 1.0, "±1V"),
        VTEXFgenInternalRange2V(2, 2.0, "±2V"),
        VTEXFgenInternalRange5V(3, 5.0, "±5V"),
        VTEXFgenInternalRange10V(4, 10.0, "±10V"),
        VTEXFgenInternalRange20V(5, 20.0, "±20V"),
        VTEXFgenInternalRange40V(6, 40.0, "+40V"),
        /**
         * The current ranges store the span in amperes, so the ±5mA label pairs with 0.005.
         */
        VTEXFgenInternalRange5mA(7, 0.005, "±5mA"),
        VTEXFgenInternalRange10mA(8, 0.010, "±10mA"),
        VTEXFgenInternalRange20mA(9, 0.020, "±20mA");

        /**
         * intValue holds the integer code, doubleValue the span and stringValue the label shown by
         * toString.
         */
        private final int intValue;
        private final double doubleValue;
        private final String stringValue;

        /**
         * Sorts the untyped arguments by runtime class, so argument order does not matter: (3,
         * 5.0, "±5V") sets code 3, span 5.0 and label "±5V"; the literals arrive autoboxed as
         * Integer, Double and String.
         */
        private VTEXFgenInternalRangeEnum(Object... objects) {
            // These defaults remain only when no argument of that type is given, leaving
            // Integer.MIN_VALUE, NaN or an empty label.
            int intVal = Integer.MIN_VALUE;
            double doubleVal = Double.NaN;
            String stringVal = "";
            // If two arguments share a type the later one wins, and arguments of any other type
            // are ignored without error.
            for (Object o : objects) {
                if (o instanceof Integer) {
                    // An int literal such as 1.0 without a decimal point would box to Integer and
                    // land here instead of in the span, so span values must be written with a
                    // decimal point.
                    intVal = (int)o;
                } else if (o instanceof Double) {
                    doubleVal = (double)o;
                } else if (o instanceof String) {
                    stringVal = (String)o;
                }
            }
            this.intValue = intVal;
            this.doubleValue = doubleVal;
            this.stringValue = stringVal;
        }

        /**
         * Codes run 0 through 9 in declaration order, so each equals the constant's ordinal at
         * present, though lookups should use intValue rather than ordinal.
         */
        @Override
        public int intValue() { return intValue; }

        /**
         * Returns the span, -1.0 for Auto, and volts or amperes for the fixed ranges.
         */
        @Override
        public double doubleValue() { return doubleValue; }

        /**
         * Because toString returns the label, printing a constant shows text like "±10V", while
         * valueOf still needs the constant name such as VTEXFgenInternalRange10V.
         */
        @Override
        public String toString() { return stringValue; }
    }

}
