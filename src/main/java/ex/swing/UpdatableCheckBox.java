package ex.swing;

import ex.Sfp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Check box for a device setting. A click sends the new state through the setter on a worker
 * thread; update shows a state read from the device without sending it.
 */
public class UpdatableCheckBox extends JCheckBox {
    private static final long serialVersionUID = -1L;

    public interface Setter {
        void set(boolean value) throws Exception;
    }

    /**
     * A failure of the setter is shown as a warning naming the box.
     */
    public UpdatableCheckBox(final Sfp sfp, final String name, final Setter setter) {
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                final boolean value = isSelected();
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
     * Only a click fires the action that sends, so setting the state here sends nothing.
     */
    public void update(final boolean value) {
        setSelected(value);
    }
}
