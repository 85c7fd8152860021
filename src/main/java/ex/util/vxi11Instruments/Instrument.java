package ex.util.vxi11Instruments;

import ex.Sfp;

/**
 * An external helper instrument that calibration can use in place of the chassis DMM. No such
 * instrument is ever reached from this program: the object only holds whether it is to be used
 * and whether its settings may be changed.
 */
public class Instrument {
    /**
     * Kinds of helper instrument.
     */
    public enum Type {
        InstrumentTypeDmm
    }

    private boolean used = false;
    private boolean enabled = true;

    /**
     * Nothing is kept of the host or the type, since nothing is ever sent to the instrument.
     */
    public Instrument(final Sfp sfp, final Type type) {
    }

    public void setUsed(final boolean used) {
        this.used = used;
    }

    /**
     * Cleared while a connection is being made, so the settings cannot change under it.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * There is no connection to close, so this only makes the settings changeable again.
     */
    public void disconnect() {
        enabled = true;
    }
}
