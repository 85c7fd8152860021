/*
 * Reads and writes the settings of a function generator module through a Client, where each
 * exchange pairs a Req operation with its matching Resp operation and sends them together with
 * opSendRecv for a given slot. Singleton holders (Globals, WaveformMemory, SequenceMemory,
 * Capabilities, SavedConfigurations, ChannelSettings) fill public fields from one batched round
 * trip, reading results by position with getArg. Static setters each send one request and wait for
 * its response. Waveforms move in chunks of 8192 samples, scaled between doubles and signed 16-bit
 * values, and sequences move in blocks of 2048 entries. Calibration constants are kept in nested
 * maps keyed by channel, filter flag and range, and are written back in the order they were read.
 */
package ex.fgen;

import ex.Client;
import ex.Client.Operation;
import ex.Slot.Type;
import ex.platform.PlatformCore;
import ex.spec.Fgen.Req;
import ex.spec.Fgen.Resp;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneDestinationEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum;
import ex.spec.FgenConstants.VTEXFgenDriveModeEnum;
import ex.spec.FgenConstants.VTEXFgenEventEnum;
import ex.spec.FgenConstants.VTEXFgenOperationModeEnum;
import ex.spec.FgenConstants.VTEXFgenOutputModeEnum;
import ex.spec.FgenConstants.VTEXFgenRouteDmmEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum;
import ex.spec.FgenConstants.VTEXFgenWaveformEnum;
import ex.spec.FgenErrors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import static ex.Client.opCreate;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10mA;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange1V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20mA;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange2V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5V;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5mA;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRangeAuto;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantDate;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantDueDate;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3;
import static ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset;
import static ex.spec.FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent;
import static ex.spec.FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone;

public class FgenCore {
    /**
     * Sets the sample scale used in both directions: mid = (1 << 16) / 2 = 32768, so a stored
     * 16-bit value of 16384 reads as 0.5, and 0.5 is sent back as 16384.
     */
    private static final int DAC_BITS = 16;
    /**
     * This is a chunk size in bytes. Samples travel as 2-byte shorts, so each waveform transfer
     * carries at most 16384 / 2 = 8192 samples.
     */
    private static final int NET_BLOCK_BYTES = 16384;
    /**
     * Sets the maximum number of handle/count pairs moved per sequence read or write request.
     */
    private static final int SEQUENCE_BLOCK_COUNT = 2048;

    /**
     * Channel numbers on the wire start at 1, while list indexes start at 0. ChannelSettings.get
     * and CalibrationData loop from this base.
     */
    public static final int CHAN_BASE = 1;

    /**
     * Formats the number unchanged, so 2 gives "CH2". Compare channelIndexName, which adds
     * CHAN_BASE first.
     */
    public static String channelName(int number) {
        return String.format("CH%d", number);
    }

    /**
     * Needs a "CH" prefix followed by at least one more character, otherwise it returns -1. "CH2"
     * gives 2. A suffix that is not an integer, such as "CHx", makes Integer.valueOf throw
     * NumberFormatException instead of returning -1.
     */
    public static int channelNumber(String name) {
        if (null != name && name.length() >= 3 && name.substring(0, 2).equals("CH")) {
            return Integer.valueOf(name.substring(2));
        }
        return -1;
    }

    /**
     * Converts a zero-based index to a display name by adding CHAN_BASE, so index 0 gives "CH1".
     */
    public static String channelIndexName(int index) {
        return String.format("CH%d", index + CHAN_BASE);
    }

    /**
     * Parses with the same rules as channelNumber, then subtracts CHAN_BASE, so "CH1" gives 0.
     * "CH0" also yields -1, which cannot be told apart from the no-match result.
     */
    public static int channelIndex(String name) {
        if (null != name && name.length() >= 3 && name.substring(0, 2).equals("CH")) {
            return Integer.valueOf(name.substring(2)) - CHAN_BASE;
        }
        return -1;
    }

    /**
     * Any element equal to an entry here is dropped by filter. With no entries, filter keeps every
     * element.
     */
    private static final Object[] exclude = new Object[]{};

    /**
     * Copies the array into an ArrayList, removes every element equal to an entry of exclude, and
     * returns a new array. The input array is never modified.
     */
    public static <T> T[] filter(final T[] list) {
        List<T> l = new ArrayList<>();
        l.addAll(Arrays.asList(list));
        l.removeAll(Arrays.asList(exclude));
        // A zero-length copy of the input keeps its runtime component type, so toArray allocates
        // an array of the caller's element type rather than Object[].
        return l.toArray(Arrays.copyOfRange(list, 0, 0));
    }

    /**
     * Holds module-wide settings that take no channel argument. They are filled by get, and
     * generating is also updated locally by abortGeneration and initiateGeneration. autoAbort is
     * not read from the module by get.
     */
    public static class Globals {
        public boolean generating = true;
        public int backplaneChannel = 0;
        public VTEXFgenRouteDmmEnum backplaneMode = null;
        public double rate = 0;
        public VTEXFgenBackplaneSourceEnum bplIn = null;
        public VTEXFgenBackplaneDestinationEnum bplOut = null;
        public VTEXFgenEventEnum outSource = null;
        public int outSourceChannel = 0;
        public VTEXFgenTriggerSlopeEnum bplOutSlope = null;
        public boolean markerEnabled = false;
        public int markerSource = 0;
        public double markerWidth = 0.0;
        public VTEXFgenTriggerSlopeEnum markerSlope = null;
        public boolean autoAbort = false;

        /**
         * reqs and resps are parallel arrays that get reuses on every call. get reads resps
         * strictly by position, so adding or reordering an entry here means changing the read
         * order in get the same way.
         */
        private Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetIsGenerating),
                opCreate(Req.FgenGetDmm),
                opCreate(Req.FgenGetTriggerRate),
                opCreate(Req.FgenGetBackplaneSource),
                opCreate(Req.FgenGetEventDest),
                opCreate(Req.FgenGetEventSource),
                opCreate(Req.FgenGetEventSlope),
                opCreate(Req.FgenGetEventSourceChannel),
                opCreate(Req.FgenGetMarkerEnable),
                opCreate(Req.FgenGetMarkerSource),
                opCreate(Req.FgenGetMarkerWidth),
                opCreate(Req.FgenGetMarkerSlope),
        };
        private Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetIsGenerating),
                opCreate(Resp.FgenGetDmm),
                opCreate(Resp.FgenGetTriggerRate),
                opCreate(Resp.FgenGetBackplaneSource),
                opCreate(Resp.FgenGetEventDest),
                opCreate(Resp.FgenGetEventSource),
                opCreate(Resp.FgenGetEventSlope),
                opCreate(Resp.FgenGetEventSourceChannel),
                opCreate(Resp.FgenGetMarkerEnable),
                opCreate(Resp.FgenGetMarkerSource),
                opCreate(Resp.FgenGetMarkerWidth),
                opCreate(Resp.FgenGetMarkerSlope),
        };

        /**
         * Makes one batched round trip, then walks the responses with a running index i. Of the
         * twelve responses, only the Dmm response yields two values, which is why i is not
         * advanced after reading its first argument.
         */
        public void get(final Client client, final int slot) throws IOException {
            client.opSendRecv(slot, reqs, resps);
            int i = 0;
            generating = (Boolean) resps[i++].getArg(1);
            // No i++ here, because the same Dmm response supplies the routing mode in argument 2
            // on the next line.
            backplaneChannel = (Integer) resps[i].getArg(1);
            // The raw mode is added to VTEXFgenRouteDmmEnumNone.intValue() before the lookup. The
            // wire value is therefore treated as relative to that entry's number, and a raw 0 asks
            // for the value equal to that entry's number.
            backplaneMode = PlatformCore.valueOf(VTEXFgenRouteDmmEnum.values(), VTEXFgenRouteDmmEnumNone.intValue() + (Integer) resps[i++].getArg(2));
            rate = (Double) resps[i++].getArg(1);
            bplIn = PlatformCore.valueOf(VTEXFgenBackplaneSourceEnum.values(), (Integer) resps[i++].getArg(1));
            bplOut = PlatformCore.valueOf(VTEXFgenBackplaneDestinationEnum.values(), (Integer) resps[i++].getArg(1));
            outSource = PlatformCore.valueOf(VTEXFgenEventEnum.values(), (Integer) resps[i++].getArg(1));
            // The index here is 6, which is the EventSlope response. The EventSourceChannel
            // response comes next at index 7, matching the order of the reqs array rather than the
            // order of the fields.
            bplOutSlope = PlatformCore.valueOf(VTEXFgenTriggerSlopeEnum.values(), (Integer) resps[i++].getArg(1));
            outSourceChannel = (Integer) resps[i++].getArg(1);
            markerEnabled = (Boolean) resps[i++].getArg(1);
            markerSource = (Integer) resps[i++].getArg(1);
            markerWidth = (Double) resps[i++].getArg(1);
            markerSlope = PlatformCore.valueOf(VTEXFgenTriggerSlopeEnum.values(), (Integer) resps[i++].getArg(1));
        }

        /**
         * The constructor is private, so getInstance is the only way to obtain a Globals and all
         * callers share its fields.
         */
        private Globals() {
        }

        private static Globals instance = null;

        /**
         * Creates the instance on first use and returns the same object afterwards. The null check
         * is not guarded by a lock.
         */
        public static Globals getInstance() {
            if (null == instance) {
                instance = new Globals();
            }
            return instance;
        }
    }

    /**
     * Caches the limits of arbitrary waveform memory, the list of stored waveform handles, and any
     * waveforms downloaded so far, keyed by handle.
     */
    public static class WaveformMemory {
        public int minSize;
        public int maxSize;
        public int maxNum;
        public int[] handles = new int[0];
        public Map<Integer, Waveform> waveforms = new HashMap<>();

        Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetArbWaveSizeMin),
                opCreate(Req.FgenGetArbWaveSizeMax),
                opCreate(Req.FgenGetArbNumWaveMax),
                opCreate(Req.FgenRetrieveWaveformList),
        };
        Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetArbWaveSizeMin),
                opCreate(Resp.FgenGetArbWaveSizeMax),
                opCreate(Resp.FgenGetArbNumWaveMax),
                opCreate(Resp.FgenRetrieveWaveformList),
        };

        /**
         * Reads the size limits, the maximum waveform count and the handle list in one batch. A
         * null handle list becomes an empty array, so loops over handles never see null.
         */
        public void get(final Client client, final int slot) throws IOException {
            client.opSendRecv(slot, reqs, resps);
            int i = 0;
            minSize = (Integer) resps[i++].getArg(1);
            maxSize = (Integer) resps[i++].getArg(1);
            maxNum = (Integer) resps[i++].getArg(1);
            handles = (int[]) resps[i++].getArg(1);
            if (null == handles) {
                handles = new int[0];
            }
        }

        /**
         * Refreshes the handle list, empties the cache, then downloads each waveform in turn. An
         * IOException partway through leaves only the waveforms fetched before it in the map.
         */
        public void getWaveforms(final Client client, final int slot) throws IOException {
            get(client, slot);
            waveforms.clear();
            for (int h : handles) {
                getWaveform(client, slot, h);
            }
        }

        /**
         * Fetches a waveform in three steps: its length, its samples in chunks, then its marker
         * position. For a length of 20000, the chunk requests start at 0, 8192 and 16384 with
         * counts 8192, 8192 and 3616. Each short is divided by 32768, so -32768 becomes -1.0 and
         * 32767 becomes about 0.99997. The result replaces any cached waveform with the same
         * handle.
         */
        public void getWaveform(final Client client, final int slot, final int handle) throws IOException {
            Operation resp = opCreate(Resp.FgenRetrieveWaveformLength);
            client.opSendRecv(
                    slot,
                    new Operation[]{opCreate(Req.FgenRetrieveWaveformLength, handle)},
                    new Operation[]{resp});
            int len = (Integer) resp.getArg(1);
            int mid = (1 << DAC_BITS) / 2;
            Waveform w = new Waveform(handle);
            // i counts samples, not bytes. The step and the requested count are both
            // NET_BLOCK_BYTES / 2.
            for (int i = 0; i < len; i += NET_BLOCK_BYTES / 2) {
                resp = opCreate(Resp.FgenRetrieveWaveformData);
                client.opSendRecv(
                        slot,
                        new Operation[]{opCreate(Req.FgenRetrieveWaveformData, handle, i, Math.min(NET_BLOCK_BYTES / 2, len - i))},
                        new Operation[]{resp});
                Object o = resp.getArg(1);
                // A chunk whose data argument is null adds nothing, so the stored waveform can end
                // up shorter than the reported length.
                if (null != o) {
                    for (short s : (short[]) o) {
                        w.data.add((double) s / mid);
                    }
                }
            }
            resp = opCreate(Resp.FgenGetMarkerPosition);
            client.opSendRecv(
                    slot,
                    new Operation[]{opCreate(Req.FgenGetMarkerPosition, handle)},
                    new Operation[]{resp});
            // The marker is stored exactly as the module reports it. sendWaveform writes the same
            // field back with FgenSetMarkerPosition.
            w.marker = (Integer) resp.getArg(1);
            waveforms.put(handle, w);
        }

        private WaveformMemory() {
        }

        private static WaveformMemory instance = null;

        public static WaveformMemory getInstance() {
            if (null == instance) {
                instance = new WaveformMemory();
            }
            return instance;
        }
    }

    /**
     * Follows the same pattern as WaveformMemory, but for sequence memory: limits, the list of
     * stored sequence handles, and downloaded sequences keyed by handle.
     */
    public static class SequenceMemory {
        public int minSize;
        public int maxSize;
        public int maxNum;
        public int[] handles = new int[0];
        public Map<Integer, Sequence> sequences = new HashMap<>();

        Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetArbSequenceLengthMin),
                opCreate(Req.FgenGetArbSequenceLengthMax),
                opCreate(Req.FgenGetArbNumSequenceMax),
                opCreate(Req.FgenRetrieveSequenceList),
        };
        Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetArbSequenceLengthMin),
                opCreate(Resp.FgenGetArbSequenceLengthMax),
                opCreate(Resp.FgenGetArbNumSequenceMax),
                opCreate(Resp.FgenRetrieveSequenceList),
        };

        /**
         * Issues one batched read of the sequence length limits, the maximum sequence count and
         * the handle list. A null list is replaced by an empty array.
         */
        public void get(final Client client, final int slot) throws IOException {
            client.opSendRecv(slot, reqs, resps);
            int i = 0;
            minSize = (Integer) resps[i++].getArg(1);
            maxSize = (Integer) resps[i++].getArg(1);
            maxNum = (Integer) resps[i++].getArg(1);
            handles = (int[]) resps[i++].getArg(1);
            if (null == handles) {
                handles = new int[0];
            }
        }

        /**
         * Refreshes the handle list, empties the cache, and downloads every sequence. A failure
         * partway through leaves the map holding only the sequences read before it.
         */
        public void getSequences(final Client client, final int slot) throws IOException {
            get(client, slot);
            sequences.clear();
            for (int h : handles) {
                getSequence(client, slot, h);
            }
        }

        /**
         * Reads the entry count, then the entries in blocks of up to 2048. For 5000 entries, the
         * requests start at 0, 2048 and 4096 with counts 2048, 2048 and 904. Each response carries
         * parallel arrays of waveform handles (argument 1) and repeat counts (argument 2), which
         * are appended pair by pair.
         */
        public void getSequence(final Client client, final int slot, final int handle) throws IOException {
            Operation resp = opCreate(Resp.FgenRetrieveSequenceLength);
            client.opSendRecv(
                    slot,
                    new Operation[]{opCreate(Req.FgenRetrieveSequenceLength, handle)},
                    new Operation[]{resp});
            int len = (Integer) resp.getArg(1);
            Sequence s = new Sequence(handle);
            for (int i = 0; i < len; i += SEQUENCE_BLOCK_COUNT) {
                resp = opCreate(Resp.FgenRetrieveSequenceData);
                client.opSendRecv(
                        slot,
                        new Operation[]{opCreate(Req.FgenRetrieveSequenceData, handle, i, Math.min(SEQUENCE_BLOCK_COUNT, len - i))},
                        new Operation[]{resp});
                int[] h = (int[]) resp.getArg(1);
                int[] c = (int[]) resp.getArg(2);
                // A block is skipped when either array is null. The inner loop runs over h.length
                // and indexes c with the same j.
                if (null != h && null != c) {
                    for (int j = 0; j < h.length; j++) {
                        s.add(h[j], c[j]);
                    }
                }
            }
            sequences.put(handle, s);
        }

        private SequenceMemory() {
        }

        private static SequenceMemory instance = null;

        public static SequenceMemory getInstance() {
            if (null == instance) {
                instance = new SequenceMemory();
            }
            return instance;
        }
    }

    /**
     * Sends the no-op request and returns Type.Fgen only when the round trip completes. Any error
     * from opSendRecv propagates to the caller instead.
     */
    public static Type query(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenNull)},
                new Operation[]{opCreate(Resp.FgenNull)});
        return Type.Fgen;
    }

    /**
     * Built lazily by getRangeMap, this maps each drive mode to the ranges it accepts, with Auto
     * first in each list.
     */
    private static Map<VTEXFgenDriveModeEnum, VTEXFgenInternalRangeEnum[]> rangeMap = null;

    /**
     * Fills the map on first call. Voltage drive gets Auto plus seven voltage ranges, and current
     * drive gets Auto plus three current ranges.
     */
    private static Map<VTEXFgenDriveModeEnum, VTEXFgenInternalRangeEnum[]> getRangeMap() {
        if (null == rangeMap) {
            rangeMap = new HashMap<>();
            rangeMap.put(VTEXFgenDriveModeVoltage,
                    new VTEXFgenInternalRangeEnum[]{
                            VTEXFgenInternalRangeAuto,
                            VTEXFgenInternalRange1V,
                            VTEXFgenInternalRange2V,
                            VTEXFgenInternalRange5V,
                            VTEXFgenInternalRange10V,
                            VTEXFgenInternalRange20V,
                            VTEXFgenInternalRange40V,
                    });
            rangeMap.put(VTEXFgenDriveModeCurrent,
                    new VTEXFgenInternalRangeEnum[]{
                            VTEXFgenInternalRangeAuto,
                            VTEXFgenInternalRange5mA,
                            VTEXFgenInternalRange10mA,
                            VTEXFgenInternalRange20mA,
                    });
        }
        return rangeMap;
    }

    /**
     * Returns the stored array itself, so writing into the result changes what later calls see. A
     * drive mode with no entry, including null, gives null.
     */
    public static VTEXFgenInternalRangeEnum[] rangesFor(VTEXFgenDriveModeEnum d) {
        return getRangeMap().get(d);
    }

    /**
     * Holds the channel count and the waveform quantum for one module. The values are reused while
     * the same Client object and slot are queried.
     */
    public static class Capabilities {
        public int channels;
        public int quantum;

        /**
         * Records the Client object and slot the current values came from. A slot of -1 means
         * nothing has been read yet.
         */
        private Client cachedClient = null;
        private int cachedSlot = -1;


        Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetChannelCount),
                opCreate(Req.FgenGetArbWaveQuantum),
        };
        Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetChannelCount),
                opCreate(Resp.FgenGetArbWaveQuantum),
        };

        /**
         * Skips the round trip when both the Client reference and the slot match the last
         * successful read. The cache keys are set only after both values are parsed, so a failed
         * read is retried on the next call.
         */
        public void get(final Client client, final int slot) throws IOException {
            // Compares Client objects by reference, not with equals. A new Client for the same
            // module therefore triggers a fresh read.
            if (client == cachedClient && slot == cachedSlot) {
                return;
            }
            client.opSendRecv(slot, reqs, resps);
            channels = (Integer) resps[0].getArg(1);
            quantum = (Integer) resps[1].getArg(1);
            cachedClient = client;
            cachedSlot = slot;
        }

        private Capabilities() {
        }

        private static Capabilities instance = null;

        public static Capabilities getInstance() {
            if (null == instance) {
                instance = new Capabilities();
            }
            return instance;
        }
    }


    /**
     * Holds the saved-configuration listing. One response supplies the count in argument 1 and the
     * list as a single String in argument 2.
     */
    public static class SavedConfigurations {
        public int numOfConfigs = 0;
        public String configList = null;

        private Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetListOfConfigurations),
        };
        private Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetListOfConfigurations),
        };

        public void get(final Client client, final int slot) throws IOException {
            client.opSendRecv(slot, reqs, resps);
            numOfConfigs = (Integer) resps[0].getArg(1);
            configList = (String) resps[0].getArg(2);
        }

        private SavedConfigurations() {
        }

        private static SavedConfigurations instance = null;

        public static SavedConfigurations getInstance() {
            if (null == instance) {
                instance = new SavedConfigurations();
            }
            return instance;
        }
    }

    /**
     * Holds a snapshot of every channel's output settings. Channel and its Function and Arb parts
     * are inner classes, so each is created through its enclosing object.
     */
    public static class ChannelSettings {
        public class Channel {
            /**
             * Holds the standard-waveform parameters of one channel. They are read only when the
             * channel's output mode is function mode.
             */
            public class Function {
                public Double amplitude = null;
                public Double offset = null;
                public Double frequency = null;
                public Double duty = null;
                public Double phase = null;
                public VTEXFgenWaveformEnum waveform = null;

                private Operation[] getReqs = new Operation[]{
                        opCreate(Req.FgenGetAmplitude),
                        opCreate(Req.FgenGetDCOffset),
                        opCreate(Req.FgenGetFrequency),
                        opCreate(Req.FgenGetDutyCycle),
                        opCreate(Req.FgenGetStartPhase),
                        opCreate(Req.FgenGetStandardWaveform),
                };
                private Operation[] getResps = new Operation[]{
                        opCreate(Resp.FgenGetAmplitude),
                        opCreate(Resp.FgenGetDCOffset),
                        opCreate(Resp.FgenGetFrequency),
                        opCreate(Resp.FgenGetDutyCycle),
                        opCreate(Resp.FgenGetStartPhase),
                        opCreate(Resp.FgenGetStandardWaveform),
                };

                /**
                 * Stamps the channel number into argument 0 of each reused request before sending,
                 * because the same request objects serve every channel.
                 */
                public void get(final Client client, final int slot, final int channel) throws IOException {
                    for (Operation o : getReqs) {
                        o.setArg(0, channel);
                    }
                    client.opSendRecv(slot, getReqs, getResps);
                    int i = 0;
                    amplitude = (Double) getResps[i++].getArg(1);
                    offset = (Double) getResps[i++].getArg(1);
                    frequency = (Double) getResps[i++].getArg(1);
                    duty = (Double) getResps[i++].getArg(1);
                    phase = (Double) getResps[i++].getArg(1);
                    waveform = PlatformCore.valueOf(VTEXFgenWaveformEnum.values(), (Integer) getResps[i++].getArg(1));
                }
            }

            /**
             * Holds arbitrary-output parameters read in either waveform mode or sequence mode. The
             * sequence request set omits the arb frequency query, so response positions differ
             * between the two modes.
             */
            public class Arb {
                public Double gain = null;
                public Double offset = null;
                public Double frequency = null;
                public Double sampleRate = null;
                public Waveform waveform = null;
                public Sequence sequence = null;

                private Operation[] waveReqs = new Operation[]{
                        opCreate(Req.FgenGetArbGain),
                        opCreate(Req.FgenGetOffset),
                        opCreate(Req.FgenGetArbFreq),
                        opCreate(Req.FgenGetChannelArbSampleRate),
                        opCreate(Req.FgenGetWaveformHandle),
                };
                private Operation[] waveResps = new Operation[]{
                        opCreate(Resp.FgenGetArbGain),
                        opCreate(Resp.FgenGetOffset),
                        opCreate(Resp.FgenGetArbFreq),
                        opCreate(Resp.FgenGetChannelArbSampleRate),
                        opCreate(Resp.FgenGetWaveformHandle),
                };
                private Operation[] seqReqs = new Operation[]{
                        opCreate(Req.FgenGetArbGain),
                        opCreate(Req.FgenGetOffset),
                        opCreate(Req.FgenGetChannelArbSampleRate),
                        opCreate(Req.FgenGetSequenceHandle),
                };
                private Operation[] seqResps = new Operation[]{
                        opCreate(Resp.FgenGetArbGain),
                        opCreate(Resp.FgenGetOffset),
                        opCreate(Resp.FgenGetChannelArbSampleRate),
                        opCreate(Resp.FgenGetSequenceHandle),
                };

                /**
                 * Chooses the request set by seq and stamps the channel into each request, then
                 * reads the responses by position. In waveform mode the order is gain 0, offset 1,
                 * frequency 2, sample rate 3, handle 4. In sequence mode it is gain 0, offset 1,
                 * sample rate 2, handle 3.
                 */
                public void get(final Client client, final int slot, final int channel, final boolean seq) throws IOException {
                    Operation[] reqs;
                    Operation[] resps;
                    if (seq) {
                        reqs = seqReqs;
                        resps = seqResps;
                    } else {
                        reqs = waveReqs;
                        resps = waveResps;
                    }
                    for (Operation o : reqs) {
                        o.setArg(0, channel);
                    }
                    // Is set when the batch fails with one of the two tolerated return codes. The
                    // code then goes on to read the same response objects, but leaves frequency
                    // null.
                    boolean freqerr = false;
                    try {
                        client.opSendRecv(slot, reqs, resps);
                    } catch (Client.RetvalException e) {
                        // These return codes are tolerated; the frequency is then left unset
                        if (e.getRetval() == FgenErrors.FWFGEN_E_GENERATING || e.getRetval() == FgenErrors.FWFGEN_E_EXTERNAL_CLOCK) {
                            freqerr = true;
                        } else {
                            throw e;
                        }
                    }
                    int i = 0;
                    gain = (Double) resps[i++].getArg(1);
                    offset = (Double) resps[i++].getArg(1);
                    frequency = null;
                    if (!seq) {
                        if (!freqerr) {
                            frequency = (Double) resps[i].getArg(1);
                        }
                        // Advances i past the frequency slot even when the value was skipped, so
                        // the sample rate and handle are still read from positions 3 and 4.
                        i++;
                    }
                    sampleRate = (Double) resps[i++].getArg(1);

                    // Clears both references first, so after a read at most one of them is
                    // non-null, matching the mode that was queried.
                    sequence = null;
                    waveform = null;
                    if (seq) {
                        int h = (Integer) resps[i++].getArg(1);
                        // Only a handle above zero produces an object. The new Sequence or
                        // Waveform carries just that handle, with no entries, samples or name
                        // loaded.
                        if (h > 0) {
                            sequence = new Sequence(h);
                        }
                    } else {
                        int h = (Integer) resps[i++].getArg(1);
                        if (h > 0) {
                            waveform = new Waveform(h);
                        }
                    }
                }

            }

            /**
             * These fields stay null until get runs. function and arb are filled only for the
             * matching output mode.
             */
            public Boolean enabled = null;
            public VTEXFgenOutputModeEnum outputMode = null;
            public VTEXFgenDriveModeEnum driveMode = null;
            public Double range = null;
            public Double actualRange = null;
            public Function function = new Function();
            public Arb arb = new Arb();

            private Operation[] getReqs = new Operation[]{
                    opCreate(Req.FgenGetOutputEnabled),
                    opCreate(Req.FgenGetChannelOutputMode),
                    opCreate(Req.FgenGetOutputDriveMode),
                    opCreate(Req.FgenGetRange),
                    opCreate(Req.FgenGetActualRange),
            };
            private Operation[] getResps = new Operation[]{
                    opCreate(Resp.FgenGetOutputEnabled),
                    opCreate(Resp.FgenGetChannelOutputMode),
                    opCreate(Resp.FgenGetOutputDriveMode),
                    opCreate(Resp.FgenGetRange),
                    opCreate(Resp.FgenGetActualRange),
            };

            /**
             * Stamps the channel into the five reused requests and reads the enable flag, output
             * mode, drive mode, range and actual range. It then makes a second round trip through
             * function or arb, depending on the mode. A mode outside the three cases makes no
             * second request.
             */
            public void get(final Client client, final int slot, final int channel) throws IOException {
                int i = 0;
                getReqs[i++].setArg(0, channel);
                getReqs[i++].setArg(0, channel);
                getReqs[i++].setArg(0, channel);
                getReqs[i++].setArg(0, channel);
                getReqs[i++].setArg(0, channel);
                client.opSendRecv(slot, getReqs, getResps);
                i = 0;
                enabled = (Boolean) getResps[i++].getArg(1);
                outputMode = PlatformCore.valueOf(VTEXFgenOutputModeEnum.values(), (Integer) getResps[i++].getArg(1));
                driveMode = PlatformCore.valueOf(VTEXFgenDriveModeEnum.values(), (Integer) getResps[i++].getArg(1));
                range = (Double) getResps[i++].getArg(1);
                actualRange = (Double) getResps[i++].getArg(1);
                // Function mode reads the standard parameters, arbitrary mode reads arb in
                // waveform form, and sequence mode reads arb in sequence form.
                switch (outputMode) {
                    case VTEXFgenOutputModeFunction:
                        function.get(client, slot, channel);
                        break;
                    case VTEXFgenOutputModeArbitrary:
                        arb.get(client, slot, channel, false);
                        break;
                    case VTEXFgenOutputModeSequence:
                        arb.get(client, slot, channel, true);
                        break;
                }
            }

        }

        /**
         * Holds the channels in index order. Index 0 holds channel CHAN_BASE.
         */
        public List<Channel> channels = new ArrayList<>();

        /**
         * Rebuilds the list from scratch using a new Channel for each of num channels, with wire
         * numbers i + CHAN_BASE. For num = 2 that reads channels 1 and 2. An exception leaves the
         * list holding only the channels read before it.
         */
        public void get(final Client client, final int slot, final int num) throws IOException {
            channels.clear();
            for (int i = 0; i < num; i++) {
                Channel c = new Channel();
                c.get(client, slot, i + CHAN_BASE);
                channels.add(c);
            }
        }

        private ChannelSettings() {
        }

        private static ChannelSettings instance = null;

        public static ChannelSettings getInstance() {
            if (null == instance) {
                instance = new ChannelSettings();
            }
            return instance;
        }
    }

    /**
     * Sends FgenSetOffset, the value that Arb.get reads back with FgenGetOffset.
     */
    public static void setOffset(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOffset, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetOffset)});
    }

    /**
     * Sends FgenSetDCOffset, the value that Function.get reads back with FgenGetDCOffset into
     * Function.offset.
     */
    public static void setDCOffset(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetDCOffset, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetDCOffset)});
    }

    /**
     * Each setter below is a single request and response with the channel in argument 0. An error
     * reported by opSendRecv propagates as IOException.
     */
    public static void setOutputEnabled(final Client client, final int slot, final int channel, final boolean val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOutputEnabled, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetOutputEnabled)});
    }

    /**
     * Enum arguments are sent as their intValue. The getters turn these numbers back into enums
     * with PlatformCore.valueOf.
     */
    public static void setOutputMode(final Client client, final int slot, final int channel, final VTEXFgenOutputModeEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetChannelOutputMode, channel, val.intValue())},
                new Operation[]{opCreate(Resp.FgenSetChannelOutputMode)});
    }

    public static void setOperationMode(final Client client, final int slot, final int channel, final VTEXFgenOperationModeEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOperationMode, channel, val.intValue())},
                new Operation[]{opCreate(Resp.FgenSetOperationMode)});
    }

    public static void setOutputDriveMode(final Client client, final int slot, final int channel, final VTEXFgenDriveModeEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOutputDriveMode, channel, val.intValue())},
                new Operation[]{opCreate(Resp.FgenSetOutputDriveMode)});
    }

    public static void setStandardWaveform(final Client client, final int slot, final int channel, final VTEXFgenWaveformEnum val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetStandardWaveform, channel, val.intValue())},
                new Operation[]{opCreate(Resp.FgenSetStandardWaveform)});
    }

    /**
     * Sends the requested range as a double. Channel.get reads it back as range, with the module's
     * chosen range in actualRange.
     */
    public static void setRange(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetRange, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetRange)});
    }

    public static void setAmplitude(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetAmplitude, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetAmplitude)});
    }

    /**
     * Sends the standard-waveform frequency, which Function.get reads back. Arb frequency has its
     * own request in setArbFrequency.
     */
    public static void setFrequency(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetFrequency, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetFrequency)});
    }

    public static void setArbGain(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetArbGain, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetArbGain)});
    }

    /**
     * Pairs with the FgenGetArbFreq query in Arb.get. That read can come back empty with the
     * tolerated generating or external-clock codes.
     */
    public static void setArbFrequency(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetArbFreq, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetArbFreq)});
    }

    /**
     * Pairs with the FgenGetChannelArbSampleRate query that Arb.get makes in both waveform and
     * sequence mode.
     */
    public static void setArbSampleRate(final Client client, final int slot, final int channel, final double val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetChannelArbSampleRate, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetChannelArbSampleRate)});
    }

    /**
     * Pairs with the FgenGetOutputFilter query, which AdvancedSettings.get reads into its filter
     * field.
     */
    public static void setOutputFilter(final Client client, final int slot, final int channel, final boolean val) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOutputFilter, channel, val)},
                new Operation[]{opCreate(Resp.FgenSetOutputFilter)});
    }

    /**
     * Configurations are addressed by name. SavedConfigurations.get returns the names as one
     * string.
     */
    public static void loadConfiguration(final Client client, final int slot, final String configName) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenLoadConfiguration, configName)},
                new Operation[]{opCreate(Resp.FgenLoadConfiguration)});
    }

    public static void saveConfiguration(final Client client, final int slot, final String configName) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSaveConfiguration, configName)},
                new Operation[]{opCreate(Resp.FgenSaveConfiguration)});
    }

    public static void deleteConfiguration(final Client client, final int slot, final String configName) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenDeleteConfiguration, configName)},
                new Operation[]{opCreate(Resp.FgenDeleteConfiguration)});
    }

    public static void deleteAllConfigurations(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenDeleteAllConfigurations)},
                new Operation[]{opCreate(Resp.FgenDeleteAllConfigurations)});
    }

    /**
     * Sends type.intValue() as is. Globals.get adds VTEXFgenRouteDmmEnumNone.intValue() to the raw
     * mode it reads back.
     */
    public static void setBackplaneConnectedChannel(final Client client, final int slot, final int channel, final VTEXFgenRouteDmmEnum type) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetRouteOutputToInternalDmm, channel, type.intValue())},
                new Operation[]{opCreate(Resp.FgenSetRouteOutputToInternalDmm)});
    }

    /**
     * Holds samples as doubles on the scale set by DAC_BITS, where 1.0 maps to 32768 before
     * clamping. A handle of -1 means no module handle has been assigned. name is used for display
     * only.
     */
    public static class Waveform {
        public String name = "";
        public int handle = -1;
        public List<Double> data = new ArrayList<>();
        public int marker = 0;

        public Waveform() {
            this(-1);
        }

        public Waveform(final int h) {
            handle = h;
        }

        @Override
        public String toString() {
            // Shows the name when one is set, otherwise the handle, so an unsent waveform with no
            // name shows as "-1".
            if (name.length() > 0) {
                return name;
            }
            return Integer.toString(handle);
        }

        /**
         * Builds a new Waveform with its own sample list holding the same values. Adding to or
         * removing from the copy's list leaves the original unchanged.
         */
        public Waveform copy() {
            Waveform c = new Waveform();
            c.name = name;
            c.handle = handle;
            c.data.addAll(data);
            c.marker = marker;
            return c;
        }

    }

    /**
     * Clamps v into [min, max]. For example, limit(40000, -32768, 32767) gives 32767 and
     * limit(-40000, -32768, 32767) gives -32768.
     */
    private static int limit(final int v, final int min, final int max) {
        if (v > max) {
            return max;
        }
        if (v < min) {
            return min;
        }
        return v;
    }

    /**
     * Uploads a waveform in three stages. A start request with the sample count returns a transfer
     * id, data requests carry chunks tagged with their start offset, and an end request returns
     * the new handle, stored into w.handle. The marker is then written against that handle. An
     * empty waveform still sends start and end.
     */
    public static void sendWaveform(final Client client, final int slot, final Waveform w) throws IOException {
        Operation resp = opCreate(Resp.FgenSendWaveformStart);
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSendWaveformStart, w.data.size())},
                new Operation[]{resp});

        int sendid = (Integer) resp.getArg(1);
        short[] buf = null;
        int mid = (1 << DAC_BITS) / 2;
        int min = -mid;
        // The range is -32768 to 32767. A sample of 1.0 rounds to 32768 and is clamped to 32767,
        // and -1.2 rounds to -39322 and is clamped to -32768.
        int max = mid - 1;
        int j = 0;
        int start = 0;
        for (int i = 0; i < w.data.size(); i++) {
            // A buffer is allocated lazily, sized to the remaining samples up to 8192. For 20000
            // samples the buffers hold 8192, 8192 and 3616 samples, starting at 0, 8192 and 16384.
            if (null == buf) {
                buf = new short[Math.min(w.data.size() - i, NET_BLOCK_BYTES / 2)];
                start = i;
                j = 0;
            }
            // Scales by 32768 and rounds, so 0.5 becomes 16384. Math.round maps NaN to 0, and the
            // long result is cast to int before clamping.
            buf[j++] = (short) limit((int) Math.round(w.data.get(i) * mid), min, max);
            // A full buffer is sent and then dropped to null, so the next sample allocates a fresh
            // buffer with a new start offset. The last chunk fills exactly because it was sized to
            // the remainder.
            if (j == buf.length) {
                client.opSendRecv(
                        slot,
                        new Operation[]{opCreate(Req.FgenSendWaveformData, sendid, start, buf)},
                        new Operation[]{opCreate(Resp.FgenSendWaveformData)});
                buf = null;
            }
        }

        resp = opCreate(Resp.FgenSendWaveformEnd);
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSendWaveformEnd, sendid)},
                new Operation[]{resp});
        // Overwrites any previous handle on w with the one returned by the end request.
        w.handle = (Integer) resp.getArg(1);

        // The marker request must come after the end request, because it is keyed by the handle
        // that only the end response provides.
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSetMarkerPosition, w.handle, w.marker)},
                new Operation[]{opCreate(Resp.FgenSetMarkerPosition)});

    }

    public static void deleteWaveform(final Client client, final int slot, final int handle) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenArbWaveformClear, handle)},
                new Operation[]{opCreate(Resp.FgenArbWaveformClear)});

    }

    public static void clearArbMemory(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenArbClearMemory)},
                new Operation[]{opCreate(Resp.FgenArbClearMemory)});
    }

    /**
     * Assigns a stored waveform handle to a channel together with gain and offset, in one request.
     */
    public static void configureWaveform(final Client client, final int slot, final int channel, final int handle, final double gain, final double offset) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenArbWaveformConfig, channel, handle, gain, offset)},
                new Operation[]{opCreate(Resp.FgenArbWaveformConfig)});
    }

    /**
     * Clears the shared generating flag only after the module accepts the abort. If opSendRecv
     * throws, the flag keeps its old value.
     */
    public static void abortGeneration(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenAbortGeneration)},
                new Operation[]{opCreate(Resp.FgenAbortGeneration)});
        Globals.getInstance().generating = false;
    }

    /**
     * Sets the shared generating flag only after the initiate request succeeds.
     */
    public static void initiateGeneration(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenInitiateGeneration)},
                new Operation[]{opCreate(Resp.FgenInitiateGeneration)});
        Globals.getInstance().generating = true;
    }

    /**
     * This and the following event and marker setters take no channel. They pair with the
     * module-wide values that Globals.get reads back.
     */
    public static void setBackplaneTriggerSource(final Client client, final int slot, final VTEXFgenBackplaneSourceEnum trigger) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetBackplaneSource, trigger.intValue())},
                new Operation[]{opCreate(Resp.FgenSetBackplaneSource)});
    }

    public static void setEventDestination(final Client client, final int slot, final VTEXFgenBackplaneDestinationEnum trigger) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetEventDest, trigger.intValue())},
                new Operation[]{opCreate(Resp.FgenSetEventDest)});
    }

    public static void setEventSlope(final Client client, final int slot, final VTEXFgenTriggerSlopeEnum slope) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetEventSlope, slope.intValue())},
                new Operation[]{opCreate(Resp.FgenSetEventSlope)});
    }

    public static void setEventSource(final Client client, final int slot, final VTEXFgenEventEnum source) throws IOException {
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSetEventSource, source.intValue())},
                new Operation[]{opCreate(Resp.FgenSetEventSource)}
        );
    }

    public static void setEventSourceChannel(final Client client, final int slot, final int channel) throws IOException {
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSetEventSourceChannel, channel)},
                new Operation[]{opCreate(Resp.FgenSetEventSourceChannel)}
        );
    }

    /**
     * Pairs with FgenGetTriggerRate, which Globals.get stores in rate.
     */
    public static void setInternalRate(final Client client, final int slot, final double rate) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetTriggerRate, rate)},
                new Operation[]{opCreate(Resp.FgenSetTriggerRate)});
    }

    public static void setMarkerEnable(final Client client, final int slot, final boolean enable) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetMarkerEnable, enable)},
                new Operation[]{opCreate(Resp.FgenSetMarkerEnable)});
    }

    public static void setMarkerSource(final Client client, final int slot, final int source) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetMarkerSource, source)},
                new Operation[]{opCreate(Resp.FgenSetMarkerSource)});
    }

    public static void setMarkerWidth(final Client client, final int slot, final double width) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetMarkerWidth, width)},
                new Operation[]{opCreate(Resp.FgenSetMarkerWidth)});
    }

    public static void setMarkerSlope(final Client client, final int slot, final VTEXFgenTriggerSlopeEnum slope) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetMarkerSlope, slope.intValue())},
                new Operation[]{opCreate(Resp.FgenSetMarkerSlope)});
    }

    /**
     * A plain value pair of waveform handle and repeat count. Sequence creates a new one on every
     * read, so changing a returned point does not change the sequence.
     */
    public static class SequencePoint {
        public int handle;
        public int count;

        public SequencePoint(final int h, final int c) {
            handle = h;
            count = c;
        }
    }

    /**
     * Presents two parallel lists, handles and counts, as a List of SequencePoint. Every mutator
     * updates both lists at the same index so their lengths stay equal. Points are not stored; get
     * builds one on each call, and contains, indexOf and lastIndexOf match by handle and count
     * values rather than by object identity.
     */
    @SuppressWarnings("PublicInnerClass")
    public static class Sequence implements List<SequencePoint> {

        public String name = "";
        public int handle = -1;
        /**
         * These lists are public. Code editing them directly must change both together, or get and
         * size will disagree.
         */
        public List<Integer> handles = new ArrayList<>();
        public List<Integer> counts = new ArrayList<>();


        public Sequence() {
            this(-1);
        }

        public Sequence(final int h) {
            handle = h;
        }

        /**
         * Copies the name, handle and both lists into a new Sequence whose lists are independent
         * of this one.
         */
        public Sequence copy() {
            Sequence c = new Sequence();
            c.name = name;
            c.handle = handle;
            c.handles.addAll(handles);
            c.counts.addAll(counts);
            return c;
        }

        @Override
        public String toString() {
            if (name.length() > 0) {
                return name;
            }
            return Integer.toString(handle);
        }

        /**
         * With two int arguments this overload is the one chosen, since List.add(int, E) needs a
         * SequencePoint. It appends the pair to both lists.
         */
        public void add(final int h, final int c) {
            handles.add(h);
            counts.add(c);
        }

        /**
         * Inserts the pair at index i in both lists, shifting later entries. An index past the end
         * throws from the first list before the second list is touched.
         */
        public void add(final int i, final int h, final int c) {
            handles.add(i, h);
            counts.add(i, c);
        }

        @Override
        public void clear() {
            handles.clear();
            counts.clear();
        }

        @Override
        public SequencePoint get(final int i) {
            return new SequencePoint(handles.get(i), counts.get(i));
        }

        /**
         * Appends by value and always returns true.
         */
        @Override
        public boolean add(final SequencePoint e) {
            add(e.handle, e.count);
            return true;
        }

        @Override
        public void add(final int index, final SequencePoint e) {
            add(index, e.handle, e.count);
        }

        @Override
        public boolean addAll(final Collection<? extends SequencePoint> c) {
            for (SequencePoint p : c) {
                add(p);
            }
            return true;
        }

        /**
         * index is advanced after each insert so the input order is kept. Inserting [a, b] at 2
         * puts a at 2 and b at 3.
         */
        @Override
        public boolean addAll(int index, final Collection<? extends SequencePoint> c) {
            for (SequencePoint p : c) {
                add(index++, p);
            }
            return true;
        }

        @Override
        public boolean contains(final Object o) {
            return indexOf(o) >= 0;
        }

        @Override
        public boolean containsAll(final Collection<?> c) {
            for (Object o : c) {
                if (!contains(o)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Walks the sequence through its own iterator, which builds a new point per step, and
         * returns the first position with equal handle and count. Anything that is not a
         * SequencePoint gives -1.
         */
        @Override
        public int indexOf(final Object o) {
            if (!(o instanceof SequencePoint)) {
                return -1;
            }
            SequencePoint s = (SequencePoint) o;
            int i = 0;
            for (SequencePoint p : this) {
                if (s.handle == p.handle && s.count == p.count) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        @Override
        public boolean isEmpty() {
            return handles.isEmpty();
        }

        /**
         * Tracks the current element in i, where -1 means before the first. next pre-increments,
         * and remove deletes the current entry and steps i back, so the following next returns the
         * entry that moved into that slot.
         */
        public class SeqIterator implements Iterator<SequencePoint> {
            protected int i = -1;

            @Override
            public boolean hasNext() {
                return handles.size() > i + 1;
            }

            @Override
            public SequencePoint next() {
                return get(++i);
            }

            @Override
            public void remove() {
                Sequence.this.remove(i--);
            }
        }

        /**
         * add inserts directly after the current entry and makes it current. previous steps i back
         * and returns that entry, so after next returned index 2, previous returns index 1. set
         * replaces the entry at i.
         */
        public class SeqListIterator extends SeqIterator implements ListIterator<SequencePoint> {
            @Override
            public void add(final SequencePoint e) {
                Sequence.this.add(++i, e);
            }

            @Override
            public boolean hasPrevious() {
                return i > 0;
            }

            @Override
            public int nextIndex() {
                return i + 1;
            }

            @Override
            public SequencePoint previous() {
                return get(--i);
            }

            @Override
            public int previousIndex() {
                return i - 1;
            }

            @Override
            public void set(final SequencePoint e) {
                Sequence.this.set(i, e);
            }
        }

        @Override
        public Iterator<SequencePoint> iterator() {
            return new SeqIterator();
        }

        @Override
        public int lastIndexOf(final Object o) {
            if (!(o instanceof SequencePoint)) {
                return -1;
            }
            SequencePoint s = (SequencePoint) o;
            for (int i = size() - 1; i >= 0; i--) {
                SequencePoint p = get(i);
                if (s.handle == p.handle && s.count == p.count) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public ListIterator<SequencePoint> listIterator() {
            return new SeqListIterator();
        }

        @Override
        public ListIterator<SequencePoint> listIterator(final int index) {
            return null;
        }

        @Override
        public boolean remove(final Object o) {
            int i = indexOf(o);
            if (i >= 0) {
                remove(i);
                return true;
            }
            return false;
        }

        /**
         * Calls get first, so an invalid index throws before either list changes. The point built
         * beforehand is then returned as the removed value.
         */
        @Override
        public SequencePoint remove(final int index) {
            final SequencePoint p = get(index);
            handles.remove(index);
            counts.remove(index);
            return p;
        }

        /**
         * Bulk removal by collection throws UnsupportedOperationException. Callers have to remove
         * points one at a time with remove(Object).
         */
        @Override
        public boolean removeAll(final Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(final Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        /**
         * Writes the new handle and count at index in both lists and returns a point built from
         * the old values.
         */
        @Override
        public SequencePoint set(final int index, final SequencePoint element) {
            SequencePoint p = get(index);
            handles.set(index, element.handle);
            counts.set(index, element.count);
            return p;
        }

        @Override
        public int size() {
            return handles.size();
        }

        /**
         * Returns a separate ArrayList of new points, so changes to it are not written back to
         * this sequence.
         */
        @Override
        public List<SequencePoint> subList(final int fromIndex, final int toIndex) {
            List<SequencePoint> l = new ArrayList<>();
            for (int i = fromIndex; i < toIndex; i++) {
                l.add(get(i));
            }
            return l;
        }

        @Override
        public Object[] toArray() {
            Object[] a = new Object[size()];

            for (int i = 0; i < size(); i++) {
                a[i] = get(i);
            }
            return a;
        }

        /**
         * An array of another element type is filled through the Arrays.asList route. A
         * SequencePoint array is filled in place when it is long enough, otherwise a new array of
         * exactly size() entries is returned.
         */
        @Override
        public <T> T[] toArray(final T[] a) {
            if (!(a instanceof SequencePoint[])) {
                return Arrays.asList(toArray()).toArray(a);
            }
            SequencePoint[] points = (SequencePoint[]) a;
            if (points.length < size()) {
                points = new SequencePoint[size()];
            }
            for (int i = 0; i < size(); i++) {
                points[i] = get(i);
            }
            return (T[]) points;
        }
    }

    /**
     * Uploads a sequence the same way as sendWaveform. A start request with the entry count
     * returns a transfer id, blocks of up to 2048 handle/count pairs are tagged with their start
     * index, and the end response provides the handle stored into s.handle. For 5000 entries the
     * blocks hold 2048, 2048 and 904 pairs. An empty sequence sends only start and end.
     */
    public static void sendSequence(final Client client, final int slot, final Sequence s) throws IOException {
        Operation resp = opCreate(Resp.FgenSendSequenceStart);
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSendSequenceStart, s.handles.size())},
                new Operation[]{resp});

        int sendid = (Integer) resp.getArg(1);

        for (int i = 0; i < s.handles.size(); i += SEQUENCE_BLOCK_COUNT) {
            int len = Math.min(s.handles.size() - i, SEQUENCE_BLOCK_COUNT);
            int[] bufH = new int[len];
            int[] bufC = new int[len];
            for (int j = 0; j < len; j++) {
                // Each s.get builds a new SequencePoint, so every entry is fetched twice: once for
                // its handle and once for its count.
                bufH[j] = s.get(i + j).handle;
                bufC[j] = s.get(i + j).count;
            }
            client.opSendRecv(
                    slot,
                    new Operation[]{opCreate(Req.FgenSendSequenceData, sendid, i, bufH, bufC)},
                    new Operation[]{opCreate(Resp.FgenSendSequenceData)});
        }

        resp = opCreate(Resp.FgenSendSequenceEnd);
        client.opSendRecv(
                slot,
                new Operation[]{opCreate(Req.FgenSendSequenceEnd, sendid)},
                new Operation[]{resp});
        s.handle = (Integer) resp.getArg(1);

    }

    public static void deleteSequence(final Client client, final int slot, final int handle) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenArbSequenceClear, handle)},
                new Operation[]{opCreate(Resp.FgenArbSequenceClear)});
    }

    /**
     * Assigns a stored sequence handle to a channel with gain and offset, in one request.
     */
    public static void configureSequence(final Client client, final int slot, final int channel, final int handle, final double gain, final double offset) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenArbSequenceConfig, channel, handle, gain, offset)},
                new Operation[]{opCreate(Resp.FgenArbSequenceConfig)});
    }

    /**
     * Holds per-channel operation, trigger, burst, async, filter and sense settings. burstCount
     * stays -1 and the duty and phase values stay NaN until get has filled them. Unlike the
     * holders above, this class has no getInstance, so callers create their own.
     */
    public static class AdvancedSettings {
        public VTEXFgenOperationModeEnum operationMode = null;
        public VTEXFgenTriggerSourceEnum triggerSource = null;
        public VTEXFgenTriggerSlopeEnum triggerSlope = null;
        public int burstCount = -1;
        public boolean async = false;
        public FunctionSettings func = new FunctionSettings();
        public boolean filter = false;
        public boolean sense = false;

        public class FunctionSettings {
            public double phase = Double.NaN;
            public double duty = Double.NaN;

            /**
             * These arrays are private to the inner class, but the enclosing get uses them
             * directly, which Java allows between nested classes.
             */
            private final Operation[] reqs = new Operation[]{
                    opCreate(Req.FgenGetDutyCycle),
                    opCreate(Req.FgenGetStartPhase),
            };
            private final Operation[] resps = new Operation[]{
                    opCreate(Resp.FgenGetDutyCycle),
                    opCreate(Resp.FgenGetStartPhase),
            };
        }

        private final Operation[] reqs = new Operation[]{
                opCreate(Req.FgenGetOperationMode),
                opCreate(Req.FgenGetTriggerSource),
                opCreate(Req.FgenGetTriggerSlope),
                opCreate(Req.FgenGetBurstCount),
                opCreate(Req.FgenGetSequenceAsync),
                opCreate(Req.FgenGetOutputFilter),
                opCreate(Req.FgenGetOutputSense),
        };
        private final Operation[] resps = new Operation[]{
                opCreate(Resp.FgenGetOperationMode),
                opCreate(Resp.FgenGetTriggerSource),
                opCreate(Resp.FgenGetTriggerSlope),
                opCreate(Resp.FgenGetBurstCount),
                opCreate(Resp.FgenGetSequenceAsync),
                opCreate(Resp.FgenGetOutputFilter),
                opCreate(Resp.FgenGetOutputSense),
        };

        /**
         * Stamps the channel into all seven reused requests and reads the results by position in
         * the order of reqs. Only when std is true does it make a second round trip for duty cycle
         * and start phase. Otherwise func keeps whatever values it had before.
         */
        public void get(final Client client, final int slot, final int channel, final boolean std) throws IOException {
            int i = 0;
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            reqs[i++].setArg(0, channel);
            client.opSendRecv(slot, reqs, resps);
            i = 0;

            operationMode = PlatformCore.valueOf(VTEXFgenOperationModeEnum.values(), (Integer) resps[i++].getArg(1));
            triggerSource = PlatformCore.valueOf(VTEXFgenTriggerSourceEnum.values(), (Integer) resps[i++].getArg(1));
            triggerSlope = PlatformCore.valueOf(VTEXFgenTriggerSlopeEnum.values(), (Integer) resps[i++].getArg(1));
            burstCount = (Integer) resps[i++].getArg(1);
            async = (Boolean) resps[i++].getArg(1);
            filter = (Boolean) resps[i++].getArg(1);
            sense = (Boolean) resps[i++].getArg(1);
            if (std) {
                i = 0;
                func.reqs[i++].setArg(0, channel);
                func.reqs[i++].setArg(0, channel);
                client.opSendRecv(slot, func.reqs, func.resps);
                i = 0;
                // Duty comes first, matching the order of func.reqs, even though phase is declared
                // first in FunctionSettings.
                func.duty = (Double) func.resps[i++].getArg(1);
                func.phase = (Double) func.resps[i++].getArg(1);
            }
        }
    }

    /**
     * The trigger source, burst count, async, duty, phase, sense and slope setters below each take
     * a channel. They pair with the values that AdvancedSettings.get reads.
     */
    public static void setTriggerSource(final Client client, final int slot, final int channel, final VTEXFgenTriggerSourceEnum source) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetTriggerSource, channel, source.intValue())},
                new Operation[]{opCreate(Resp.FgenSetTriggerSource)});
    }

    public static void setBurstCount(final Client client, final int slot, final int channel, final int count) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetBurstCount, channel, count)},
                new Operation[]{opCreate(Resp.FgenSetBurstCount)});
    }

    public static void setAsync(final Client client, final int slot, final int channel, final boolean async) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetSequenceAsync, channel, async)},
                new Operation[]{opCreate(Resp.FgenSetSequenceAsync)});
    }

    public static void setDutyCycle(final Client client, final int slot, final int channel, final double duty) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetDutyCycle, channel, duty)},
                new Operation[]{opCreate(Resp.FgenSetDutyCycle)});
    }

    public static void setStartPhase(final Client client, final int slot, final int channel, final double phase) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetStartPhase, channel, phase)},
                new Operation[]{opCreate(Resp.FgenSetStartPhase)});
    }

    public static void setOutputSense(final Client client, final int slot, final int channel, final boolean sense) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOutputSense, channel, sense)},
                new Operation[]{opCreate(Resp.FgenSetOutputSense)});
    }

    /**
     * Sends a trigger with no channel or value. It is a bare request and response with no
     * arguments.
     */
    public static void sendSoftwareTrigger(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSendSoftwareTrigger)},
                new Operation[]{opCreate(Resp.FgenSendSoftwareTrigger)});
    }

    public static void setTriggerSlope(final Client client, final int slot, final int channel, final VTEXFgenTriggerSlopeEnum slope) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetTriggerSlope, channel, slope.intValue())},
                new Operation[]{opCreate(Resp.FgenSetTriggerSlope)});
    }

    /**
     * Keys one offset and four gain terms by their calibration constant. The no-argument form
     * starts all five at 0.0.
     */
    public static class CalDataPoint {
        public Map<VTEXFgenCalibrationConstantEnum, Double> constants = new HashMap<>();

        public CalDataPoint(final double o, final double g0, final double g1, final double g2, final double g3) {
            constants.put(VTEXFgenCalibrationConstantOffset, o);
            constants.put(VTEXFgenCalibrationConstantGainX0, g0);
            constants.put(VTEXFgenCalibrationConstantGainX1, g1);
            constants.put(VTEXFgenCalibrationConstantGainX2, g2);
            constants.put(VTEXFgenCalibrationConstantGainX3, g3);
        }

        public CalDataPoint() {
            this(0.0, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Holds the calibration dates and the constants for each channel, filter flag and range. The
     * maps are LinkedHashMaps, so the full set writes points in the order get stored them. date
     * and due stay -1 until read.
     */
    public static class CalibrationData {
        public int date = -1;
        public int due = -1;
        public Map<Integer, Map<Boolean, Map<VTEXFgenInternalRangeEnum, CalDataPoint>>> data = null;
        /**
         * Holds every range in the enum's declared order except Auto. Both get loops rely on this
         * fixed list to pair requests with responses.
         */
        private List<VTEXFgenInternalRangeEnum> ranges = new ArrayList<>();

        /**
         * The range list is filled once per object, so every later read and write uses the same
         * range order.
         */
        public CalibrationData() {
            data = new LinkedHashMap<>();
            for (VTEXFgenInternalRangeEnum e : VTEXFgenInternalRangeEnum.values()) {
                if (e == VTEXFgenInternalRangeAuto) {
                    continue;
                }
                ranges.add(e);
            }
        }

        /**
         * Builds one large batch: two date reads, then five constants for every channel, for
         * filter off and on, and for every range. With 2 channels and 9 ranges that is 2 + 2 × 2 ×
         * 9 × 5 = 182 requests. cap.channels must already be loaded, since a count of 0 reads only
         * the dates.
         */
        public void get(final Client client, final int slot, final Capabilities cap) throws IOException {
            List<Operation> reqOps = new ArrayList<>();
            List<Operation> respOps = new ArrayList<>();

            // Dates are read with fixed arguments: channel 1, range 1.0 and filter false, whatever
            // channels the module has.
            reqOps.add(opCreate(Req.FgenCalibrationRead,
                    1, VTEXFgenCalibrationConstantDate.intValue(), 1.0, false));
            respOps.add(opCreate(Resp.FgenCalibrationRead));
            reqOps.add(opCreate(Req.FgenCalibrationRead,
                    1, VTEXFgenCalibrationConstantDueDate.intValue(), 1.0, false));
            respOps.add(opCreate(Resp.FgenCalibrationRead));

            for (int c = CHAN_BASE; c <= cap.channels; c++) {
                for (boolean f : new boolean[]{false, true}) {
                    for (VTEXFgenInternalRangeEnum r : ranges) {
                        reqOps.add(opCreate(Req.FgenCalibrationRead,
                                c, VTEXFgenCalibrationConstantOffset.intValue(), r.doubleValue(), f));
                        reqOps.add(opCreate(Req.FgenCalibrationRead,
                                c, VTEXFgenCalibrationConstantGainX0.intValue(), r.doubleValue(), f));
                        reqOps.add(opCreate(Req.FgenCalibrationRead,
                                c, VTEXFgenCalibrationConstantGainX1.intValue(), r.doubleValue(), f));
                        reqOps.add(opCreate(Req.FgenCalibrationRead,
                                c, VTEXFgenCalibrationConstantGainX2.intValue(), r.doubleValue(), f));
                        reqOps.add(opCreate(Req.FgenCalibrationRead,
                                c, VTEXFgenCalibrationConstantGainX3.intValue(), r.doubleValue(), f));

                        respOps.add(opCreate(Resp.FgenCalibrationRead));
                        respOps.add(opCreate(Resp.FgenCalibrationRead));
                        respOps.add(opCreate(Resp.FgenCalibrationRead));
                        respOps.add(opCreate(Resp.FgenCalibrationRead));
                        respOps.add(opCreate(Resp.FgenCalibrationRead));
                    }
                }
            }
            // All requests go out in one call, so one failing read throws before data is cleared
            // and the previous contents survive.
            client.opSendRecv(slot, reqOps.toArray(new Operation[reqOps.size()]), respOps.toArray(new Operation[respOps.size()]));

            data.clear();
            int i = 0;

            // Dates arrive as Double and are truncated to int.
            date = (int) (double) (Double) respOps.get(i++).getArg(1);
            due = (int) (double) (Double) respOps.get(i++).getArg(1);

            // This loop must repeat the request loop's nesting and order exactly, because i walks
            // respOps in groups of five, starting after the two dates.
            for (int c = CHAN_BASE; c <= cap.channels; c++) {
                Map<Boolean, Map<VTEXFgenInternalRangeEnum, CalDataPoint>> filts = new LinkedHashMap<>();
                for (boolean f : new boolean[]{false, true}) {
                    Map<VTEXFgenInternalRangeEnum, CalDataPoint> rans = new LinkedHashMap<>();
                    for (VTEXFgenInternalRangeEnum r : ranges) {
                        rans.put(
                                r,
                                new CalDataPoint(
                                        (Double) respOps.get(i + 0).getArg(1),
                                        (Double) respOps.get(i + 1).getArg(1),
                                        (Double) respOps.get(i + 2).getArg(1),
                                        (Double) respOps.get(i + 3).getArg(1),
                                        (Double) respOps.get(i + 4).getArg(1)
                                )
                        );
                        i += 5;

                    }
                    filts.put(f, rans);
                }
                data.put(c, filts);
            }
        }

        /**
         * Refreshes the five constants of one channel, filter and range inside the existing point.
         * The channel, filter and range must already be in data from the full get, otherwise the
         * chained map lookups throw NullPointerException. Auto is never stored as a key.
         */
        public void get(final Client client, final int slot, final int channel, final VTEXFgenInternalRangeEnum range, final boolean filter) throws IOException {
            Operation[] reqOps = new Operation[]{
                    opCreate(Req.FgenCalibrationRead,
                            channel, VTEXFgenCalibrationConstantOffset.intValue(), range.doubleValue(), filter),
                    opCreate(Req.FgenCalibrationRead,
                            channel, VTEXFgenCalibrationConstantGainX0.intValue(), range.doubleValue(), filter),
                    opCreate(Req.FgenCalibrationRead,
                            channel, VTEXFgenCalibrationConstantGainX1.intValue(), range.doubleValue(), filter),
                    opCreate(Req.FgenCalibrationRead,
                            channel, VTEXFgenCalibrationConstantGainX2.intValue(), range.doubleValue(), filter),
                    opCreate(Req.FgenCalibrationRead,
                            channel, VTEXFgenCalibrationConstantGainX3.intValue(), range.doubleValue(), filter),
            };
            Operation[] respOps = new Operation[]{
                    opCreate(Resp.FgenCalibrationRead),
                    opCreate(Resp.FgenCalibrationRead),
                    opCreate(Resp.FgenCalibrationRead),
                    opCreate(Resp.FgenCalibrationRead),
                    opCreate(Resp.FgenCalibrationRead),
            };
            client.opSendRecv(slot, reqOps, respOps);
            data.get(channel).get(filter).get(range).constants.put(VTEXFgenCalibrationConstantOffset, (Double) respOps[0].getArg(1));
            data.get(channel).get(filter).get(range).constants.put(VTEXFgenCalibrationConstantGainX0, (Double) respOps[1].getArg(1));
            data.get(channel).get(filter).get(range).constants.put(VTEXFgenCalibrationConstantGainX1, (Double) respOps[2].getArg(1));
            data.get(channel).get(filter).get(range).constants.put(VTEXFgenCalibrationConstantGainX2, (Double) respOps[3].getArg(1));
            data.get(channel).get(filter).get(range).constants.put(VTEXFgenCalibrationConstantGainX3, (Double) respOps[4].getArg(1));
        }

        /**
         * Writes the dates and then every stored point, walking the maps in insertion order.
         * Points edited in place since the last read are sent as they now stand. An empty data map
         * writes only the dates.
         */
        public void set(final Client client, final int slot) throws IOException {
            List<Operation> reqOps = new ArrayList<>();
            List<Operation> respOps = new ArrayList<>();

            // The dates are written with the same fixed channel 1, range 1.0 and filter false used
            // to read them, and are widened from int to double.
            reqOps.add(opCreate(Req.FgenCalibrationWrite,
                    1, VTEXFgenCalibrationConstantDate.intValue(), 1.0, false, (double) date));
            respOps.add(opCreate(Resp.FgenCalibrationWrite));
            reqOps.add(opCreate(Req.FgenCalibrationWrite,
                    1, VTEXFgenCalibrationConstantDueDate.intValue(), 1.0, false, (double) due));
            respOps.add(opCreate(Resp.FgenCalibrationWrite));

            for (int c : data.keySet()) {
                for (boolean f : data.get(c).keySet()) {
                    for (VTEXFgenInternalRangeEnum r : data.get(c).get(f).keySet()) {
                        reqOps.add(opCreate(Req.FgenCalibrationWrite,
                                c, VTEXFgenCalibrationConstantOffset.intValue(), r.doubleValue(), f, data.get(c).get(f).get(r).constants.get(VTEXFgenCalibrationConstantOffset)));
                        reqOps.add(opCreate(Req.FgenCalibrationWrite,
                                c, VTEXFgenCalibrationConstantGainX0.intValue(), r.doubleValue(), f, data.get(c).get(f).get(r).constants.get(VTEXFgenCalibrationConstantGainX0)));
                        reqOps.add(opCreate(Req.FgenCalibrationWrite,
                                c, VTEXFgenCalibrationConstantGainX1.intValue(), r.doubleValue(), f, data.get(c).get(f).get(r).constants.get(VTEXFgenCalibrationConstantGainX1)));
                        reqOps.add(opCreate(Req.FgenCalibrationWrite,
                                c, VTEXFgenCalibrationConstantGainX2.intValue(), r.doubleValue(), f, data.get(c).get(f).get(r).constants.get(VTEXFgenCalibrationConstantGainX2)));
                        reqOps.add(opCreate(Req.FgenCalibrationWrite,
                                c, VTEXFgenCalibrationConstantGainX3.intValue(), r.doubleValue(), f, data.get(c).get(f).get(r).constants.get(VTEXFgenCalibrationConstantGainX3)));
                        respOps.add(opCreate(Resp.FgenCalibrationWrite));
                        respOps.add(opCreate(Resp.FgenCalibrationWrite));
                        respOps.add(opCreate(Resp.FgenCalibrationWrite));
                        respOps.add(opCreate(Resp.FgenCalibrationWrite));
                        respOps.add(opCreate(Resp.FgenCalibrationWrite));
                    }
                }
            }
            client.opSendRecv(slot, reqOps.toArray(new Operation[reqOps.size()]), respOps.toArray(new Operation[respOps.size()]));
        }

        /**
         * Writes only the two dates, leaving every channel's constants on the module untouched.
         */
        public void setDates(final Client client, final int slot) throws IOException {
            Operation[] reqOps = new Operation[]{
                    opCreate(Req.FgenCalibrationWrite,
                            1, VTEXFgenCalibrationConstantDate.intValue(), 1.0, false, (double) date),
                    opCreate(Req.FgenCalibrationWrite,
                            1, VTEXFgenCalibrationConstantDueDate.intValue(), 1.0, false, (double) due),
            };
            Operation[] respOps = new Operation[]{
                    opCreate(Resp.FgenCalibrationWrite),
                    opCreate(Resp.FgenCalibrationWrite),
            };
            client.opSendRecv(slot, reqOps, respOps);
        }

        /**
         * Writes back the five constants of one point. The point must exist in data, and its
         * constants must hold all five keys, as CalDataPoint's constructor ensures.
         */
        public void set(final Client client, final int slot, final int channel, final VTEXFgenInternalRangeEnum range, final boolean filter) throws IOException {
            Operation[] reqOps = new Operation[]{
                    opCreate(Req.FgenCalibrationWrite,
                            channel, VTEXFgenCalibrationConstantOffset.intValue(), range.doubleValue(), filter, data.get(channel).get(filter).get(range).constants.get(VTEXFgenCalibrationConstantOffset)),
                    opCreate(Req.FgenCalibrationWrite,
                            channel, VTEXFgenCalibrationConstantGainX0.intValue(), range.doubleValue(), filter, data.get(channel).get(filter).get(range).constants.get(VTEXFgenCalibrationConstantGainX0)),
                    opCreate(Req.FgenCalibrationWrite,
                            channel, VTEXFgenCalibrationConstantGainX1.intValue(), range.doubleValue(), filter, data.get(channel).get(filter).get(range).constants.get(VTEXFgenCalibrationConstantGainX1)),
                    opCreate(Req.FgenCalibrationWrite,
                            channel, VTEXFgenCalibrationConstantGainX2.intValue(), range.doubleValue(), filter, data.get(channel).get(filter).get(range).constants.get(VTEXFgenCalibrationConstantGainX2)),
                    opCreate(Req.FgenCalibrationWrite,
                            channel, VTEXFgenCalibrationConstantGainX3.intValue(), range.doubleValue(), filter, data.get(channel).get(filter).get(range).constants.get(VTEXFgenCalibrationConstantGainX3)),
            };
            Operation[] respOps = new Operation[]{
                    opCreate(Resp.FgenCalibrationWrite),
                    opCreate(Resp.FgenCalibrationWrite),
                    opCreate(Resp.FgenCalibrationWrite),
                    opCreate(Resp.FgenCalibrationWrite),
                    opCreate(Resp.FgenCalibrationWrite),
            };
            client.opSendRecv(slot, reqOps, respOps);
        }
    }

    /**
     * Names the calibration storage slots. intValue gives the slot number and toString the label
     * shown to users.
     */
    public enum CalibrationSlotEnum {
        FACTORY(0, "Factory"),
        USER1(1, "User 1"),
        USER2(2, "User 2"),
        USER3(3, "User 3"),
        USER4(4, "User 4"),
        USER5(5, "User 5"),
        USER6(6, "User 6"),
        USER7(7, "User 7"),
        USER8(8, "User 8");

        private int value;
        private String label;

        CalibrationSlotEnum(final int value, final String label) {
            this.value = value;
            this.label = label;
        }

        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Returns argument 1 of the response cast to String for the given calibration slot number.
     */
    public static String readCalFile(final Client client, final int slot, final int calSlot) throws IOException {
        Operation resp = opCreate(Resp.FgenGetCalFile);
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenGetCalFile, calSlot)},
                new Operation[]{resp});
        return (String) resp.getArg(1);
    }


    /**
     * Sends the file text for a calibration slot together with the int password in a single
     * request.
     */
    public static void writeCalFile(final Client client, final int slot, final int calSlot, final int password, final String file) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetCalFile, calSlot, password, file)},
                new Operation[]{opCreate(Resp.FgenSetCalFile)});
    }

    public static void saveCalFile(final Client client, final int slot, final int calSlot, final int password) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenCalibrationSave, calSlot, password)},
                new Operation[]{opCreate(Resp.FgenCalibrationSave)});
    }

    public static void loadCalFile(final Client client, final int slot, final int calSlot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenCalibrationLoad, calSlot)},
                new Operation[]{opCreate(Resp.FgenCalibrationLoad)});
    }

    /**
     * Sends raw DAC counts to the channel directly, with no scaling or clamping on this side.
     */
    public static void setDacRaw(final Client client, final int slot, final int channel, final int counts) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetDacRaw, channel, counts)},
                new Operation[]{opCreate(Resp.FgenSetDacRaw)});
    }

    public static void setOffsetDacRaw(final Client client, final int slot, final int channel, final int counts) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenSetOffsetDacRaw, channel, counts)},
                new Operation[]{opCreate(Resp.FgenSetOffsetDacRaw)});
    }


    /**
     * Sends the DAC settings, the matching measured values and the number of terms in one request.
     * The fit is done on the module, and the coefficients come back as argument 1.
     */
    public static double[] CalibrationLinearFit(final Client client, final int slot, final double[] dacs, final double[] values, final int terms) throws IOException {
        Operation resp = opCreate(Resp.FgenCalibrationLinearFit);
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.FgenCalibrationLinearFit, dacs, values, terms)},
                new Operation[]{resp});
        return (double[]) resp.getArg(1);
    }

}
