package ex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import stub.Chassis;

/**
 * Test helper: a stand-in chassis in-process and the program's window against it, with the few
 * steps a user takes in that window (find, click, answer a dialog).
 */
public class Gui implements AutoCloseable {
    public static final long TIMEOUT_MSEC = 20000;

    public final Chassis chassis;
    public final SfpFrame frame;

    /**
     * Starts a stand-in chassis (with or without its DMM) and the program's window, and waits until
     * the configure panel has started.
     */
    public Gui(final boolean withDmm) throws Exception {
        chassis = new Chassis(Chassis.DEFAULT_SERIAL, withDmm);
        chassis.start(0);
        frame = edt(() -> {
            SfpFrame f = new SfpFrame("localhost", chassis.getPort(), Chassis.FGEN_SLOT, 1);
            f.open();
            return f;
        });
        waitFor(() -> frame.getConfigurePanel().isStarted());
    }

    public Gui() throws Exception {
        this(true);
    }

    @Override
    public void close() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            frame.getConfigurePanel().stop();
            return null;
        });
        chassis.close();
    }

    /** Runs on the event thread and returns its result. */
    public static <T> T edt(final Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception x) {
                e.set(x);
            }
        });
        if (null != e.get()) {
            throw e.get();
        }
        return r.get();
    }

    /** Waits until the condition, checked on the event thread, holds. */
    public static void waitFor(final BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MSEC;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** All components of a type under a container that match, in tree order. */
    public static <T extends Component> List<T> findAll(final Container root, final Class<T> type, final Predicate<T> p) {
        List<T> l = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                l.add(type.cast(c));
            }
            if (c instanceof Container) {
                l.addAll(findAll((Container) c, type, p));
            }
        }
        return l;
    }

    public static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> p) {
        List<T> l = findAll(root, type, p);
        if (l.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " found");
        }
        return l.get(0);
    }

    public static AbstractButton button(final Container root, final String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Clicks later on the event thread, so that a modal dialog that the click opens does not hold
     * the test.
     */
    public static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a showing dialog whose title contains the text. */
    public static JDialog dialog(final String title) throws Exception {
        AtomicReference<JDialog> d = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) {
                    d.set((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return d.get();
    }

    /** Waits for a dialog by title and clicks one of its buttons. */
    public static void answer(final String title, final String buttonText) throws Exception {
        JDialog d = dialog(title);
        click(edt(() -> button(d.getContentPane(), buttonText)));
        waitFor(() -> !d.isShowing());
    }

    /** Closes the showing dialog of this title by its window's close button. */
    public static void close(final String title) throws Exception {
        JDialog d = dialog(title);
        edt(() -> {
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }
}
