package ex.swing;

import ex.Sfp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Number field for a device setting, of numbers of type T. An entry the user commits, with Enter
 * or by leaving the field, is sent through the setter on a worker thread; update shows a value
 * read from the device without sending it.
 * <p>
 * Sending follows the field's value: every change of it is sent, except those made by update and
 * setPrecision. An entry whose whole text, spaces aside, is not a number in the field's format is
 * not sent: it is shown as a warning naming the field, and the field shows its last value again.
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

    private final Sfp sfp;
    private final String name;

    /**
     * True while the value is set on behalf of the device rather than the user.
     */
    private boolean updating = false;

    /**
     * A failure of the setter is shown as a warning naming the field.
     */
    public UpdatableNumberField(final Sfp sfp, final String name, final Setter setter) {
        this.sfp = sfp;
        this.name = name;
        // A plain NumberFormatter reads the leading number and drops the rest; here the whole text
        // must be one.
        setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(format) {
            private static final long serialVersionUID = -1L;

            @Override
            public Object stringToValue(final String text) throws ParseException {
                ParsePosition position = new ParsePosition(0);
                format.parse(text.trim(), position);
                if (position.getIndex() < text.trim().length()) {
                    throw new ParseException(text, position.getIndex());
                }
                return super.stringToValue(text.trim());
            }
        }));
        addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                if (!updating) {
                    final Number value = (Number) event.getNewValue();
                    Send.inBackground(sfp, name, new Send.Call() {
                        @Override
                        public void run() throws Exception {
                            setter.set(value);
                        }
                    });
                }
            }
        });
        // Enter from the keyboard has already committed by now, which makes this commit a no-op.
        // An action posted by code has not, and commits here.
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                try {
                    commitEdit();
                } catch (ParseException e) {
                    invalidEdit();
                }
            }
        });
    }

    /**
     * Enter, leaving the field and the action all commit through here.
     */
    @Override
    public void commitEdit() throws ParseException {
        try {
            super.commitEdit();
        } catch (ParseException e) {
            sfp.statusWarning(String.format("Invalid value for %s: %s", name, getText()));
            display(getValue());
            throw e;
        }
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
