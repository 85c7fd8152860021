package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Sends a setting to the device off the event thread, for the Updatable controls; a failure is
 * shown as a warning naming the setting.
 */
final class Send {
    interface Call {
        void run() throws Exception;
    }

    private Send() {}

    static void inBackground(final Sfp sfp, final String name, final Call call) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                call.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    sfp.statusWarning(String.format("Interrupted setting %s: %s", name, e.getMessage()));
                } catch (ExecutionException e) {
                    sfp.statusWarning(String.format("Error setting %s: %s", name, PlatformCore.getMessage(e)));
                }
            }
        }.execute();
    }
}
