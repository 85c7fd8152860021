package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Background thread that keeps a panel in step with the device. After one call to start it
 * repeats a cycle until stopMonitor: startWait and finishWait (the pause between updates),
 * getUpdate on this thread, then runUpdate on the event thread. A cycle that fails with an
 * IOException is reported as a warning and the next cycle runs as usual.
 */
public class MonitorThread extends Thread {
    /**
     * What the panel does at each step. All but runUpdate run on the monitor thread.
     */
    public interface MonitorCalls {
        void start(Client client, int slot) throws IOException;

        void startWait(Client client, int slot);

        /**
         * Blocks until the next update is due. It must end with InterruptedException when the
         * thread is interrupted, which is how stopMonitor cuts the wait short.
         */
        void finishWait(Client client, int slot) throws InterruptedException;

        /**
         * Reads from the device; may block on the connection.
         */
        void getUpdate(Client client, int slot) throws IOException;

        /**
         * Shows what getUpdate read.
         */
        void runUpdate();
    }

    private final Sfp sfp;
    private final MonitorCalls calls;
    private final Client client;
    private final int slot;
    private volatile boolean stopped = false;

    /**
     * Takes the client and slot now, so a monitor is only made while a connection exists.
     */
    public MonitorThread(final Sfp sfp, final MonitorCalls calls) throws IOException {
        super("Monitor");
        setDaemon(true);
        this.sfp = sfp;
        this.calls = calls;
        this.client = sfp.getConnectedClient();
        this.slot = sfp.getSlot();
    }

    /**
     * A start that fails ends the monitor, with a warning.
     */
    @Override
    public void run() {
        try {
            calls.start(client, slot);
            while (!stopped) {
                calls.startWait(client, slot);
                calls.finishWait(client, slot);
                if (!stopped) {
                    update();
                }
            }
        } catch (IOException e) {
            sfp.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
        } catch (InterruptedException e) {
            // stopMonitor interrupted the wait.
        }
    }

    /**
     * One update. The event thread has shown it before the next wait starts; an update still
     * queued there when the monitor stops is dropped.
     */
    private void update() throws InterruptedException {
        try {
            calls.getUpdate(client, slot);
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        calls.runUpdate();
                    }
                }
            });
        } catch (IOException | InvocationTargetException e) {
            sfp.statusWarning("Monitor update failed: " + PlatformCore.getMessage(e));
        }
    }

    /**
     * Ends the monitor without waiting for it. A wait in progress is cut short; a device read in
     * progress is let finish, but nothing it read is shown.
     */
    public void stopMonitor() {
        stopped = true;
        interrupt();
    }
}
