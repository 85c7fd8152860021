/*
 * Stand-in, not product code: the arbitrary memory of the stand-in function generator card.
 */
package stub;

import ex.spec.Fgen;
import ex.spec.Fgen.Req;
import ex.spec.FgenErrors;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Waveforms, markers and sequences of the stand-in card, built and read back in blocks.
 * <p>
 * Waveforms hold at least 8 samples, in steps of 4, and all of them share one memory of 2^20
 * samples; the maximum size answered is what is still free. Sequences hold 1 to 4096 steps, each
 * naming a stored waveform and a loop count of 1 to 65535. Handles of each kind count up from 1
 * and are not reused while the stand-in runs. While the card generates, every change is refused
 * with FWFGEN_E_GENERATING; reads are always answered.
 */
class FgenArbMemory {
    static final int WAVE_SIZE_MIN = 8;
    static final int WAVE_QUANTUM = 4;
    static final int MEMORY_SAMPLES = 1 << 20;
    static final int NUM_WAVE_MAX = 128;
    static final int NUM_SEQUENCE_MAX = 32;
    static final int SEQUENCE_LENGTH_MIN = 1;
    static final int SEQUENCE_LENGTH_MAX = 4096;
    static final int LOOP_COUNT_MAX = 65535;
    private static final Object[] NONE = new Object[0];

    /** A waveform, stored or being received; received marks the samples that have arrived. */
    private static final class Wave {
        final short[] samples;
        final BitSet received = new BitSet();
        int marker = 0;

        Wave(final int length) {
            samples = new short[length];
        }
    }

    /** A sequence, stored or being received: one waveform handle and loop count per step. */
    private static final class Seq {
        final int[] handles;
        final int[] counts;
        final BitSet received = new BitSet();

        Seq(final int length) {
            handles = new int[length];
            counts = new int[length];
        }
    }

    private final FgenCard card;
    private final Map<Integer, Wave> waves = new TreeMap<>();
    private final Map<Integer, Seq> seqs = new TreeMap<>();
    private final Map<Integer, Wave> waveSends = new TreeMap<>();
    private final Map<Integer, Seq> seqSends = new TreeMap<>();
    private int nextWave = 1;
    private int nextSeq = 1;
    private int nextSend = 1;

    FgenArbMemory(final FgenCard card) {
        this.card = card;
    }

    /**
     * Answers a request on arbitrary memory, or returns null for any other request.
     */
    Object[] answer(final Fgen.Req req, final Object[] args) throws Card.Fault {
        switch (req) {
            case FgenGetArbWaveSizeMin:
                return reply(WAVE_SIZE_MIN);
            case FgenGetArbWaveSizeMax:
                return reply(freeSamples() / WAVE_QUANTUM * WAVE_QUANTUM);
            case FgenGetArbNumWaveMax:
                return reply(NUM_WAVE_MAX);
            case FgenGetArbWaveQuantum:
                return reply(WAVE_QUANTUM);
            case FgenGetArbNumSequenceMax:
                return reply(NUM_SEQUENCE_MAX);
            case FgenGetArbSequenceLengthMax:
                return reply(SEQUENCE_LENGTH_MAX);
            case FgenGetArbSequenceLengthMin:
                return reply(SEQUENCE_LENGTH_MIN);

            case FgenSendWaveformStart: {
                int length = intArg(args, Req.FgenSendWaveformStart_length);
                refuseWhileGenerating();
                checkWaveRoom(length);
                waveSends.put(nextSend, new Wave(length));
                return reply(nextSend++);
            }
            case FgenSendWaveformData: {
                Wave w = pending(waveSends, intArg(args, Req.FgenSendWaveformData_sendId), false);
                int start = intArg(args, Req.FgenSendWaveformData_start);
                short[] data = (short[]) args[Req.FgenSendWaveformData_waveData];
                if (start < 0 || data.length > w.samples.length - start) {
                    throw new Card.Fault(FgenErrors.VTEXFGEN_E_INVALID_ARB_WAVEFORM_DATA);
                }
                System.arraycopy(data, 0, w.samples, start, data.length);
                w.received.set(start, start + data.length);
                return NONE;
            }
            case FgenSendWaveformEnd: {
                // End closes the transfer whatever its outcome.
                Wave w = pending(waveSends, intArg(args, Req.FgenSendWaveformEnd_sendId), true);
                refuseWhileGenerating();
                if (w.received.cardinality() < w.samples.length) {
                    throw new Card.Fault(FgenErrors.VTEXFGEN_E_INVALID_ARB_WAVEFORM_DATA);
                }
                checkWaveRoom(w.samples.length);
                waves.put(nextWave, w);
                return reply(nextWave++);
            }
            case FgenArbWaveformClear: {
                int h = intArg(args, Req.FgenArbWaveformClear_whandle);
                refuseWhileGenerating();
                wave(h);
                if (card.usesWaveform(h) || inSequence(h)) {
                    throw new Card.Fault(FgenErrors.FWFGEN_E_WAVEFORM_IN_USE);
                }
                waves.remove(h);
                return NONE;
            }
            case FgenArbClearMemory:
                // Empties everything, even what channels still name: FgenCard asks hasWaveform
                // and hasSequence for its channels' handles.
                refuseWhileGenerating();
                waves.clear();
                seqs.clear();
                waveSends.clear();
                seqSends.clear();
                return NONE;
            case FgenSetMarkerPosition: {
                int h = intArg(args, Req.FgenSetMarkerPosition_whandle);
                int position = intArg(args, Req.FgenSetMarkerPosition_positon);
                refuseWhileGenerating();
                Wave w = wave(h);
                if (position < 0 || position >= w.samples.length) {
                    throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
                }
                w.marker = position;
                return NONE;
            }
            case FgenGetMarkerPosition:
                return reply(wave(intArg(args, Req.FgenGetMarkerPosition_whandle)).marker);
            case FgenRetrieveWaveformList:
                return reply(handles(waves));
            case FgenRetrieveWaveformLength:
                return reply(wave(intArg(args, Req.FgenRetrieveWaveformLength_wavhandle)).samples.length);
            case FgenRetrieveWaveformData: {
                Wave w = wave(intArg(args, Req.FgenRetrieveWaveformData_whandle));
                int start = intArg(args, Req.FgenRetrieveWaveformData_start);
                int end = block(start, intArg(args, Req.FgenRetrieveWaveformData_length), w.samples.length);
                return reply(Arrays.copyOfRange(w.samples, start, end));
            }

            case FgenSendSequenceStart: {
                int length = intArg(args, Req.FgenSendSequenceStart_length);
                refuseWhileGenerating();
                checkSeqRoom(length);
                seqSends.put(nextSend, new Seq(length));
                return reply(nextSend++);
            }
            case FgenSendSequenceData: {
                Seq s = pending(seqSends, intArg(args, Req.FgenSendSequenceData_sendId), false);
                int start = intArg(args, Req.FgenSendSequenceData_start);
                int[] handles = (int[]) args[Req.FgenSendSequenceData_handles];
                int[] counts = (int[]) args[Req.FgenSendSequenceData_counts];
                if (handles.length != counts.length) {
                    throw new Card.Fault(FgenErrors.VTEXFGEN_E_HANDLE_LOOP_COUNT_NOT_MATCH);
                }
                int end = block(start, handles.length, s.handles.length);
                checkSteps(handles, counts);
                System.arraycopy(handles, 0, s.handles, start, handles.length);
                System.arraycopy(counts, 0, s.counts, start, counts.length);
                s.received.set(start, end);
                return NONE;
            }
            case FgenSendSequenceEnd: {
                Seq s = pending(seqSends, intArg(args, Req.FgenSendSequenceEnd_sendId), true);
                refuseWhileGenerating();
                if (s.received.cardinality() < s.handles.length) {
                    throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_SEQUENCE);
                }
                // A waveform may have been cleared since its step arrived.
                checkSteps(s.handles, s.counts);
                checkSeqRoom(s.handles.length);
                seqs.put(nextSeq, s);
                return reply(nextSeq++);
            }
            case FgenArbSequenceClear: {
                int h = intArg(args, Req.FgenArbSequenceClear_shandle);
                refuseWhileGenerating();
                seq(h);
                if (card.usesSequence(h)) {
                    throw new Card.Fault(FgenErrors.FWFGEN_E_SEQUENCE_IN_USE);
                }
                seqs.remove(h);
                return NONE;
            }
            case FgenRetrieveSequenceList:
                return reply(handles(seqs));
            case FgenRetrieveSequenceLength:
                return reply(seq(intArg(args, Req.FgenRetrieveSequenceLength_shandle)).handles.length);
            case FgenRetrieveSequenceData: {
                Seq s = seq(intArg(args, Req.FgenRetrieveSequenceData_shandle));
                int start = intArg(args, Req.FgenRetrieveSequenceData_start);
                int end = block(start, intArg(args, Req.FgenRetrieveSequenceData_count), s.handles.length);
                return new Object[]{Arrays.copyOfRange(s.handles, start, end), Arrays.copyOfRange(s.counts, start, end)};
            }
            default:
                return null;
        }
    }

    boolean hasWaveform(final int handle) {
        return waves.containsKey(handle);
    }

    boolean hasSequence(final int handle) {
        return seqs.containsKey(handle);
    }

    private static Object[] reply(final Object value) {
        return new Object[]{value};
    }

    /** A missing or mistyped argument fails here; the chassis answers FWFGEN_E_INVALID_VALUE. */
    private static int intArg(final Object[] args, final int index) {
        return (Integer) args[index];
    }

    private static int[] handles(final Map<Integer, ?> m) {
        return m.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /** The transfer with this send id, taken out of the map when end is set. */
    private static <V> V pending(final Map<Integer, V> sends, final int sendId, final boolean end) throws Card.Fault {
        V v = end ? sends.remove(sendId) : sends.get(sendId);
        if (null == v) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return v;
    }

    /** Checks a block of length items from start within size items and returns its end. */
    private static int block(final int start, final int length, final int size) throws Card.Fault {
        if (start < 0 || length < 0 || length > size - start) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return start + length;
    }

    private void refuseWhileGenerating() throws Card.Fault {
        if (card.isGenerating()) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_GENERATING);
        }
    }

    private Wave wave(final int handle) throws Card.Fault {
        Wave w = waves.get(handle);
        if (null == w) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_WAVEFORM);
        }
        return w;
    }

    private Seq seq(final int handle) throws Card.Fault {
        Seq s = seqs.get(handle);
        if (null == s) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_SEQUENCE);
        }
        return s;
    }

    private int freeSamples() {
        int used = 0;
        for (Wave w : waves.values()) {
            used += w.samples.length;
        }
        return MEMORY_SAMPLES - used;
    }

    private void checkWaveRoom(final int length) throws Card.Fault {
        if (length < WAVE_SIZE_MIN) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_WAVEFORM_TOO_SMALL);
        }
        if (length % WAVE_QUANTUM != 0) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_WAVEFORM_NOT_QUANTUM);
        }
        if (waves.size() >= NUM_WAVE_MAX || length > freeSamples()) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_NO_WFMS_AVAILABLE);
        }
    }

    private void checkSeqRoom(final int length) throws Card.Fault {
        if (length < SEQUENCE_LENGTH_MIN) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_SEQUENCE_TOO_SMALL);
        }
        if (length > SEQUENCE_LENGTH_MAX) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        if (seqs.size() >= NUM_SEQUENCE_MAX) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_NO_SEQS_AVAILABLE);
        }
    }

    private void checkSteps(final int[] handles, final int[] counts) throws Card.Fault {
        for (int i = 0; i < handles.length; i++) {
            if (!waves.containsKey(handles[i])) {
                throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_WAVEFORM);
            }
            if (counts[i] < 1 || counts[i] > LOOP_COUNT_MAX) {
                throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_REPEAT_COUNT);
            }
        }
    }

    private boolean inSequence(final int waveHandle) {
        for (Seq s : seqs.values()) {
            for (int h : s.handles) {
                if (h == waveHandle) {
                    return true;
                }
            }
        }
        return false;
    }
}
