/*
 * Stand-in, not product code: the calibration store of the stand-in function generator card.
 */
package stub;

import ex.spec.Fgen;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum;
import ex.spec.FgenErrors;

import java.util.Arrays;

/**
 * The working set of calibration constants, the two dates and the nine calibration slots.
 * <p>
 * A set holds, per channel (1..channels), filter (false, true) and range (every range but Auto),
 * the five constants Offset and GainX0..GainX3, plus the calibration date and due date. The dates
 * belong to the whole card: requests address them at channel 1, range 1.0, filter false, and any
 * other valid address reaches the same two values. Slot 0 is Factory, 1..8 are the user slots.
 * <p>
 * The constants follow CalibrationDialog: Offset is the offset-DAC code (0..4095) that nulls the
 * output, midscale 2048 nominal; GainX0..GainX3 are the coefficients of the output divided by the
 * range (by 20 on the 40V range) as a polynomial in the DAC code divided by 32768, constant term
 * first. The dates are whole seconds since the epoch (UTC), as calibrate writes them.
 * <p>
 * Text of a slot (FgenGetCalFile, FgenSetCalFile), one line each, values by Double.toString:
 * <pre>
 * date=&lt;value&gt;
 * due=&lt;value&gt;
 * &lt;channel&gt;,&lt;filter 0|1&gt;,&lt;range&gt;,&lt;Offset|GainX0|GainX1|GainX2|GainX3&gt;=&lt;value&gt;
 * </pre>
 * where range is the range's span as Double.toString (1.0, ..., 0.005). Parsing trims lines,
 * ignores blank ones and wants every entry exactly once.
 */
class FgenCalibration {
    /** The calibration password the user types for the Factory slot; only it opens that slot. */
    static final int FACTORY_PASSWORD = 308688392;
    static final int SLOTS = 9;
    static final int FACTORY = 0;

    /** Factory at power-on: 2026-01-15 00:00:00 UTC, due one calendar year later. */
    static final double START_DATE = 1768435200;
    static final double START_DUE = 1799971200;
    /**
     * Factory constants at power-on, in TYPES order: midscale offset and the nominal gain
     * polynomial x - 1 (DAC code 32768 is zero output); on 40V, which starts at 0 V, x.
     */
    private static final double[] START = {2048.0, -1.0, 1.0, 0.0, 0.0};

    private static final VTEXFgenCalibrationConstantEnum[] TYPES = {
            VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset,
            VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0,
            VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1,
            VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2,
            VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3,
    };
    private static final VTEXFgenInternalRangeEnum[] RANGES = Arrays.stream(VTEXFgenInternalRangeEnum.values())
            .filter(r -> r != VTEXFgenInternalRangeEnum.VTEXFgenInternalRangeAuto)
            .toArray(VTEXFgenInternalRangeEnum[]::new);
    private static final int DATE = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantDate.intValue();
    private static final int DUE = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantDueDate.intValue();

    /** One set of constants and dates; k is indexed [channel - 1][filter][range][type]. */
    private final class CalSet {
        double date;
        double due;
        final double[][][][] k = new double[channels][2][RANGES.length][TYPES.length];

        CalSet copy() {
            CalSet s = new CalSet();
            s.date = date;
            s.due = due;
            for (int c = 0; c < channels; c++) {
                for (int f = 0; f < 2; f++) {
                    for (int r = 0; r < RANGES.length; r++) {
                        s.k[c][f][r] = k[c][f][r].clone();
                    }
                }
            }
            return s;
        }
    }

    private final int channels;
    private final CalSet[] slots = new CalSet[SLOTS];
    private CalSet working;

    FgenCalibration(final int channels) {
        this.channels = channels;
        CalSet factory = new CalSet();
        factory.date = START_DATE;
        factory.due = START_DUE;
        for (double[][][] byFilter : factory.k) {
            for (double[][] byRange : byFilter) {
                for (int r = 0; r < RANGES.length; r++) {
                    byRange[r] = START.clone();
                    if (RANGES[r] == VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V) {
                        byRange[r][1] = 0.0;
                    }
                }
            }
        }
        slots[FACTORY] = factory;
        working = factory.copy();
    }

    /**
     * Answers a calibration request, or returns null for any other request.
     */
    Object[] answer(final Fgen.Req req, final Object[] args) throws Card.Fault {
        switch (req) {
            case FgenCalibrationRead:
                return new Object[]{read((Integer) args[0], (Integer) args[1], number(args[2]), (Boolean) args[3])};
            case FgenCalibrationWrite:
                write((Integer) args[0], (Integer) args[1], number(args[2]), (Boolean) args[3], number(args[4]));
                return new Object[0];
            case FgenCalibrationSave: {
                int slot = slot(args[0]);
                checkPassword(slot, args[1]);
                slots[slot] = working.copy();
                return new Object[0];
            }
            case FgenCalibrationLoad:
                working = stored(slot(args[0])).copy();
                return new Object[0];
            case FgenGetCalFile:
                return new Object[]{format(stored(slot(args[0])))};
            case FgenSetCalFile: {
                int slot = slot(args[0]);
                checkPassword(slot, args[1]);
                slots[slot] = parse((String) args[2]);
                return new Object[0];
            }
            case FgenCalibrationLinearFit:
                return new Object[]{fit((double[]) args[0], (double[]) args[1], (Integer) args[2])};
            default:
                return null;
        }
    }

    /** A constant or date of the working set, addressed as FgenCalibrationRead does. */
    double read(final int channel, final int type, final double range, final boolean filter) throws Card.Fault {
        int t = type(type);
        int c = channel(channel);
        int r = range(range);
        if (type == DATE) {
            return working.date;
        } else if (type == DUE) {
            return working.due;
        }
        return working.k[c][filter ? 1 : 0][r][t];
    }

    private void write(final int channel, final int type, final double range, final boolean filter, final double value) throws Card.Fault {
        int t = type(type);
        int c = channel(channel);
        int r = range(range);
        if (!Double.isFinite(value)) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        if (type == DATE) {
            working.date = value;
        } else if (type == DUE) {
            working.due = value;
        } else {
            working.k[c][filter ? 1 : 0][r][t] = value;
        }
    }

    /** The index in TYPES, or -1 for either date. */
    private static int type(final int code) throws Card.Fault {
        for (int t = 0; t < TYPES.length; t++) {
            if (TYPES[t].intValue() == code) {
                return t;
            }
        }
        if (code == DATE || code == DUE) {
            return -1;
        }
        throw new Card.Fault(FgenErrors.FWFGEN_E_UNKNOWN_CALIBRATION_TYPE);
    }

    private int channel(final int channel) throws Card.Fault {
        if (channel < 1 || channel > channels) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_UNKNOWN_CHANNEL_NAME);
        }
        return channel - 1;
    }

    private static int range(final double span) throws Card.Fault {
        int r = rangeIndex(span);
        if (r < 0) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_RANGE);
        }
        return r;
    }

    /** The index in RANGES of the range with this span, matched to a relative 1e-9; -1 if none. */
    private static int rangeIndex(final double span) {
        for (int r = 0; r < RANGES.length; r++) {
            double d = RANGES[r].doubleValue();
            if (Math.abs(span - d) <= 1e-9 * d) {
                return r;
            }
        }
        return -1;
    }

    private static double number(final Object o) {
        return ((Number) o).doubleValue();
    }

    private static int slot(final Object o) throws Card.Fault {
        int slot = (Integer) o;
        if (slot < 0 || slot >= SLOTS) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        return slot;
    }

    private CalSet stored(final int slot) throws Card.Fault {
        if (null == slots[slot]) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_CAL_DOES_NOT_EXIST);
        }
        return slots[slot];
    }

    /** Factory takes only FACTORY_PASSWORD; the user slots take any password. */
    private static void checkPassword(final int slot, final Object password) throws Card.Fault {
        if (slot == FACTORY && !Integer.valueOf(FACTORY_PASSWORD).equals(password)) {
            throw new Card.Fault(FgenErrors.FWFGEN_E_INCORRECT_PASSWORD);
        }
    }

    private String format(final CalSet s) {
        StringBuilder b = new StringBuilder();
        b.append("date=").append(s.date).append('\n');
        b.append("due=").append(s.due).append('\n');
        for (int c = 0; c < channels; c++) {
            for (int f = 0; f < 2; f++) {
                for (int r = 0; r < RANGES.length; r++) {
                    for (int t = 0; t < TYPES.length; t++) {
                        b.append(c + 1).append(',').append(f).append(',').append(RANGES[r].doubleValue()).append(',')
                                .append(TYPES[t]).append('=').append(s.k[c][f][r][t]).append('\n');
                    }
                }
            }
        }
        return b.toString();
    }

    /** Parses the text of a slot; every entry must appear exactly once. */
    private CalSet parse(final String text) throws Card.Fault {
        Card.Fault bad = new Card.Fault(FgenErrors.FWFGEN_E_PARSE_ERROR);
        if (null == text) {
            throw bad;
        }
        CalSet s = new CalSet();
        s.date = Double.NaN;
        s.due = Double.NaN;
        for (double[][][] byFilter : s.k) {
            for (double[][] byRange : byFilter) {
                for (double[] values : byRange) {
                    Arrays.fill(values, Double.NaN);
                }
            }
        }
        try {
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    throw bad;
                }
                String key = line.substring(0, eq).trim();
                double value = Double.parseDouble(line.substring(eq + 1).trim());
                if (!Double.isFinite(value)) {
                    throw bad;
                }
                if (key.equals("date") || key.equals("due")) {
                    if (!Double.isNaN(key.equals("date") ? s.date : s.due)) {
                        throw bad;
                    } else if (key.equals("date")) {
                        s.date = value;
                    } else {
                        s.due = value;
                    }
                    continue;
                }
                String[] f = key.split(",", -1);
                if (f.length != 4) {
                    throw bad;
                }
                int c = Integer.parseInt(f[0].trim()) - 1;
                String filter = f[1].trim();
                int r = rangeIndex(Double.parseDouble(f[2].trim()));
                int t = -1;
                for (int i = 0; i < TYPES.length; i++) {
                    if (TYPES[i].toString().equals(f[3].trim())) {
                        t = i;
                    }
                }
                if (c < 0 || c >= channels || !(filter.equals("0") || filter.equals("1")) || r < 0 || t < 0) {
                    throw bad;
                }
                double[] values = s.k[c][filter.equals("1") ? 1 : 0][r];
                if (!Double.isNaN(values[t])) {
                    throw bad;
                }
                values[t] = value;
            }
        } catch (NumberFormatException e) {
            throw bad;
        }
        if (Double.isNaN(s.date) || Double.isNaN(s.due)) {
            throw bad;
        }
        for (double[][][] byFilter : s.k) {
            for (double[][] byRange : byFilter) {
                for (double[] values : byRange) {
                    for (double v : values) {
                        if (Double.isNaN(v)) {
                            throw bad;
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * The least-squares polynomial with "terms" coefficients (1..4) of meas as a function of dac,
     * constant term first, from the normal equations by Gaussian elimination with partial
     * pivoting. CalibrationDialog passes the scaled DAC codes as dac and the scaled readings as
     * meas, and stores the result as GainX0..GainX3.
     */
    static double[] fit(final double[] dac, final double[] meas, final int terms) throws Card.Fault {
        Card.Fault invalid = new Card.Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        if (terms < 1 || terms > 4 || dac.length != meas.length || dac.length < terms) {
            throw invalid;
        }
        // The fit is unique only with at least "terms" distinct abscissas.
        if (Arrays.stream(dac).map(x -> x + 0.0).distinct().count() < terms) {
            throw invalid;
        }
        // Augmented normal equations: a[j][k] = sum x^(j+k), a[j][terms] = sum x^j y.
        double[][] a = new double[terms][terms + 1];
        for (int i = 0; i < dac.length; i++) {
            if (!Double.isFinite(dac[i]) || !Double.isFinite(meas[i])) {
                throw invalid;
            }
            double[] p = new double[2 * terms - 1];
            p[0] = 1.0;
            for (int e = 1; e < p.length; e++) {
                p[e] = p[e - 1] * dac[i];
            }
            for (int j = 0; j < terms; j++) {
                for (int k = 0; k < terms; k++) {
                    a[j][k] += p[j + k];
                }
                a[j][terms] += p[j] * meas[i];
            }
        }
        for (int col = 0; col < terms; col++) {
            int pivot = col;
            for (int row = col + 1; row < terms; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            if (a[col][col] == 0.0) {
                throw invalid;
            }
            for (int row = col + 1; row < terms; row++) {
                double m = a[row][col] / a[col][col];
                for (int k = col; k <= terms; k++) {
                    a[row][k] -= m * a[col][k];
                }
            }
        }
        double[] coeffs = new double[terms];
        for (int row = terms - 1; row >= 0; row--) {
            double s = a[row][terms];
            for (int k = row + 1; k < terms; k++) {
                s -= a[row][k] * coeffs[k];
            }
            coeffs[row] = s / a[row][row];
            if (!Double.isFinite(coeffs[row])) {
                throw invalid;
            }
        }
        return coeffs;
    }
}
