/*
 * Starts a Chassis, sets one amplitude on the card through a separate Client, then runs
 * SfpFrame.main with host, port and two more arguments and checks that the frame's channel table
 * reflects what the card holds. The window comes up while main's work continues, so the test polls
 * through the Gui helpers and reads Swing state only on the event thread. It finally closes the
 * frame and checks that the configure panel has stopped.
 */
package ex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import ex.fgen.FgenCore;
import ex.fgen.configure.ChannelSettingsTable;
import stub.Chassis;

/**
 * The program's start: its main class against the stand-in chassis shows the configure panel
 * filled from the card.
 */
public class SfpFrameTest {
    @Test
    public void mainShowsTheCardsChannelsAndValues() throws Exception {
        try (Chassis chassis = new Chassis(Chassis.DEFAULT_SERIAL, true)) {
            // Port 0 lets the chassis take any free port, which getPort then hands to both the
            // client and main.
            chassis.start(0);
            try (Client other = new Client("localhost", chassis.getPort())) {
                // This connection is closed before main runs, so the 3.5 can only reach the table
                // by the panel reading the card; channel argument 2 shows up in table row 1.
                FgenCore.setAmplitude(other, Chassis.FGEN_SLOT, 2, 3.5);
            }
            SfpFrame.main(new String[]{"localhost", Integer.toString(chassis.getPort()), "1", "1"});
            // Waiting for isStarted, not merely for the window, means the panel's first read of
            // the card is done before the table is inspected.
            Gui.waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof SfpFrame && ((SfpFrame) w).getConfigurePanel().isStarted()) {
                        return true;
                    }
                }
                return false;
            });
            SfpFrame frame = Gui.edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof SfpFrame) {
                        return (SfpFrame) w;
                    }
                }
                return null;
            });
            JTable table = Gui.edt(() -> Gui.find(frame.getContentPane(), ChannelSettingsTable.class, t -> true));
            assertEquals(Chassis.FGEN_CHANNELS, (int) Gui.edt(table::getRowCount));
            assertEquals(3.5, (Double) Gui.edt(() -> table.getValueAt(1, 6)));
            assertTrue(Gui.edt(() -> table.getValueAt(0, 0)).equals("CH1"));
            Gui.edt(() -> {
                // WINDOW_CLOSING runs the frame's own close handling, which is what must stop the
                // configure panel.
                frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
                return null;
            });
            assertTrue(!frame.getConfigurePanel().isStarted());
        }
    }
}
