package ex.swing;

import java.awt.Color;

import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;

/**
 * Titled frame for the panels. A panel in its own right gets a primary frame, a section inside an
 * already framed panel a secondary one, so frames do not pile up.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {
    private static final long serialVersionUID = -1L;

    public enum Type {
        /**
         * An etched box around the whole panel.
         */
        Primary,
        /**
         * A single line above the section, with the title on it.
         */
        Secondary
    }

    public TitledBorder(final String title) {
        this(title, Type.Primary);
    }

    public TitledBorder(final String title, final Type type) {
        super(Type.Primary == type ? new EtchedBorder() : new MatteBorder(1, 0, 0, 0, Color.GRAY), title);
    }
}
