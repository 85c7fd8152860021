/*
 * Builds the program's window around the function generator's configure panel and serves the Sfp
 * calls that panel makes. The connection is opened lazily by getConnectedClient and closed by
 * disconnect when the window closes; both synchronize on the frame, so they never interleave.
 * Status text and the busy indicator can be requested from any thread; each change is routed onto
 * the event dispatch thread. main reads the arguments and builds and opens the frame on that
 * thread.
 */
package ex;

import ex.fgen.configure.ConfigurePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The program's window: the function generator's configure panel for one slot of a chassis, with
 * a status line and a busy indicator.
 * <p>
 * Arguments: host, port, slot and chassis, defaulting to localhost, 7411, 1 and 1.
 */
public class SfpFrame extends JFrame implements Sfp {
    private static final long serialVersionUID = -1L;

    public static final int DEFAULT_PORT = 7411;

    private final String host;
    private final int port;
    private final int slot;
    private final int chassis;
    /**
     * Null before first use and again after disconnect, so the next getConnectedClient opens a
     * fresh connection.
     */
    private Client client = null;
    /**
     * Count of progressStart calls not yet finished; it is only read or written on the event
     * thread, so it needs no lock.
     */
    private int busy = 0;

    private ConfigurePanel configurePanel = null;
    private JLabel statusLabel = null;
    private JProgressBar progressBar = null;

    public SfpFrame(final String host, final int port, final int slot, final int chassis) {
        super(String.format("Function Generator - %s:%d chassis %d slot %d", host, port, chassis, slot));
        this.host = host;
        this.port = port;
        this.slot = slot;
        this.chassis = chassis;

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        statusPanel.add(getStatusLabel(), BorderLayout.CENTER);
        statusPanel.add(getProgressBar(), BorderLayout.EAST);
        getContentPane().add(getConfigurePanel(), BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // The panel is stopped first, then the connection is closed and cleared.
                getConfigurePanel().stop();
                disconnect();
            }
        });
        setSize(1280, 900);
    }

    public ConfigurePanel getConfigurePanel() {
        if (configurePanel == null) {
            configurePanel = new ConfigurePanel(this);
        }
        return configurePanel;
    }

    public JLabel getStatusLabel() {
        if (statusLabel == null) {
            statusLabel = new JLabel(" ");
        }
        return statusLabel;
    }

    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            progressBar.setVisible(false);
            // Keeps the bar's natural height but fixes its width, so the status label in the
            // centre takes the remaining space.
            progressBar.setPreferredSize(new Dimension(120, progressBar.getPreferredSize().height));
        }
        return progressBar;
    }

    /**
     * Shows the window and starts the configure panel, which connects on its first request.
     */
    public void open() {
        setVisible(true);
        getConfigurePanel().start();
    }

    private synchronized void disconnect() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // Closing anyway.
            }
            // Cleared even when close threw, so a later request reconnects instead of reusing the
            // closed socket.
            client = null;
        }
    }

    /**
     * Connects on first use; the connection is kept until the window closes.
     */
    @Override
    public synchronized Client getConnectedClient() throws IOException {
        if (client == null) {
            client = new Client(host, port);
        }
        return client;
    }

    @Override
    public int getSlot() {
        return slot;
    }

    @Override
    public int getChassis() {
        return chassis;
    }

    @Override
    public void statusWarning(final String message) {
        status(message, Color.RED);
    }

    @Override
    public void statusInfo(final String message) {
        status(message, Color.BLACK);
    }

    private void status(final String message, final Color color) {
        onEventThread(new Runnable() {
            @Override
            public void run() {
                getStatusLabel().setForeground(color);
                getStatusLabel().setText(message);
            }
        });
    }

    @Override
    public void progressStart() {
        onEventThread(new Runnable() {
            @Override
            public void run() {
                // Pre-increment: the first start takes busy from 0 to 1 and shows the bar; a
                // second start makes it 2, so one finish leaves it at 1 and the bar visible.
                getProgressBar().setVisible(++busy > 0);
            }
        });
    }

    @Override
    public void progressFinish() {
        onEventThread(new Runnable() {
            @Override
            public void run() {
                // Clamped at zero, so an unmatched finish leaves busy at 0 and the next single
                // start shows the bar again.
                busy = Math.max(0, busy - 1);
                getProgressBar().setVisible(busy > 0);
            }
        });
    }

    private static void onEventThread(final Runnable r) {
        // On the event thread the update runs at once, in order with the caller's own changes;
        // from a worker it is queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public static void main(final String[] args) {
        final String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric port, slot or chassis makes parseInt throw NumberFormatException here,
        // before any window is built.
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        final int slot = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        final int chassis = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        // The frame is built and shown on the event dispatch thread, as Swing components must be.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new SfpFrame(host, port, slot, chassis).open();
            }
        });
    }
}
