/*
 * Stand-in, not product code: what the stand-in function generator puts on the analog bus.
 */
package stub;

/**
 * The signal of the function generator channel routed to the internal DMM: its mean level, the
 * RMS of its alternating part and its frequency, in volts or, when current is set, amperes.
 */
public class BusSignal {
    public final boolean current;
    public final double mean;
    public final double acRms;
    public final double frequency;

    public BusSignal(final boolean current, final double mean, final double acRms, final double frequency) {
        this.current = current;
        this.mean = mean;
        this.acRms = acRms;
        this.frequency = frequency;
    }
}
