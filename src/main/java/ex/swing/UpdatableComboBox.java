package ex.swing;

import ex.Sfp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box for a device setting. Selecting an item, whether by the user or by code, hands it to
 * the setter; showing a value read from the device (update) and refilling the list do not.
 */
public class UpdatableComboBox<T> extends JComboBox<T> {
    private static final long serialVersionUID = -1L;

    /**
     * Sends the selected item to the device. It runs on a worker thread; a failure is shown as a
     * warning naming the box.
     */
    public interface Setter<T> {
        void set(T value) throws Exception;
    }

    /**
     * Acts on the selected item on the event thread, for a box whose setting the panel sends
     * itself.
     */
    public interface ManualSetter<T> {
        void set(T value);
    }

    private final ManualSetter<T> setter;

    /**
     * True while the box is changed on behalf of the device rather than the user.
     */
    private boolean updating = false;

    public UpdatableComboBox(final Sfp sfp, final T[] items, final String name, final Setter<T> setter) {
        this(sfp, items, name, new ManualSetter<T>() {
            @Override
            public void set(final T value) {
                Send.inBackground(sfp, name, new Send.Call() {
                    @Override
                    public void run() throws Exception {
                        setter.set(value);
                    }
                });
            }
        });
    }

    /**
     * The first item starts out selected, without a call to the setter.
     */
    public UpdatableComboBox(final Sfp sfp, final T[] items, final String name, final ManualSetter<T> setter) {
        super(items);
        this.setter = setter;
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                if (!updating) {
                    @SuppressWarnings("unchecked")
                    T value = (T) getSelectedItem();
                    setter.set(value);
                }
            }
        });
    }

    /**
     * Selects value as read from the device. A value that is not in the list changes nothing.
     */
    public void update(final T value) {
        quietly(new Runnable() {
            @Override
            public void run() {
                setSelectedItem(value);
            }
        });
    }

    @Override
    public void removeAllItems() {
        quietly(new Runnable() {
            @Override
            public void run() {
                UpdatableComboBox.super.removeAllItems();
            }
        });
    }

    /**
     * Adding to an empty box selects the item, which is not sent either.
     */
    @Override
    public void addItem(final T item) {
        quietly(new Runnable() {
            @Override
            public void run() {
                UpdatableComboBox.super.addItem(item);
            }
        });
    }

    private void quietly(final Runnable change) {
        updating = true;
        try {
            change.run();
        } finally {
            updating = false;
        }
    }
}
