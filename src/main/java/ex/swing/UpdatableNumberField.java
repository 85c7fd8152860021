package ex.swing;

import ex.Sfp;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Number field for a device setting, of numbers of type T. An entry the user commits, with Enter
 * or by leaving the field, is sent through the setter on a worker thread; update shows a value
 * read from the device without sending it.
 * <p>
 * Sending follows the field's value: every change of it is sent, except those made by update and
 * setPrecision.
 */
public class UpdatableNumberField<T extends Number> extends JFormattedTextField {
    private static final long serialVersionUID = -1L;

    /**
     * Gets the value as parsed, which may be a Long for a whole number.
     */
    public interface Setter {
        void set(Number value) throws Exception;
    }

    private final NumberFormat format = NumberFormat.getNumberInstance();

    /**
     * True while the value is set on behalf of the device rather than the user.
     */
    private boolean updating = false;

    /**
     * A failure of the setter is shown as a warning naming the field.
     */
    public UpdatableNumberField(final Sfp sfp, final String name, final Setter setter) {
        setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(format)));
        addPropertyChangeListener("value", event -> {
            if (!updating) {
                final Number value = (Number) event.getNewValue();
                Send.inBackground(sfp, name, () -> setter.set(value));
            }
        });
        // Enter from the keyboard has already committed by now, which makes this commit a no-op.
        // An action posted by code has not, and commits here.
        addActionListener(event -> {
            try {
                commitEdit();
            } catch (ParseException e) {
                invalidEdit();
            }
        });
    }

    public void update(final double value) {
        display(value);
    }

    /**
     * Sets the most digits shown after the decimal point; the default is 3.
     */
    public void setPrecision(final int digits) {
        format.setMaximumFractionDigits(digits);
        // Setting the value again redraws it with the new format.
        display(getValue());
    }

    private void display(final Object value) {
        updating = true;
        try {
            setValue(value);
        } finally {
            updating = false;
        }
    }
}
