/*
 * Drives the globals panel of the program's window against a card served locally by Chassis, and
 * checks each effect either by querying the card over a second Client connection or by scanning
 * the request log printed to System.out. Cells and controls are handled as a user would, through
 * ChannelSettingsTest's helpers (table, edit, pick, type, ask, until, tip). Two tests swap
 * System.out for an in-memory buffer around the steps whose requests must be seen, then restore it
 * in finally and print the buffer so the trace still reaches the test output.
 */
package ex.fgen.configure;

import static ex.Gui.button;
import static ex.Gui.click;
import static ex.Gui.edt;
import static ex.Gui.find;
import static ex.Gui.waitFor;
import static ex.fgen.configure.ChannelSettingsTest.ask;
import static ex.fgen.configure.ChannelSettingsTest.edit;
import static ex.fgen.configure.ChannelSettingsTest.pick;
import static ex.fgen.configure.ChannelSettingsTest.table;
import static ex.fgen.configure.ChannelSettingsTest.tip;
import static ex.fgen.configure.ChannelSettingsTest.trace;
import static ex.fgen.configure.ChannelSettingsTest.type;
import static ex.fgen.configure.ChannelSettingsTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Gui;
import ex.fgen.FgenCore;
import ex.spec.FgenConstants.VTEXFgenBackplaneDestinationEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.spec.FgenConstants.VTEXFgenEventEnum;
import ex.spec.FgenConstants.VTEXFgenOutputModeEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import ex.swing.UpdatableCheckBox;
import ex.swing.UpdatableComboBox;
import ex.swing.UpdatableNumberField;
import stub.Chassis;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The globals panel in the program's window against the stand-in card: generation, the system
 * buttons, triggers and marker. What the card holds is read over a second connection; what it only
 * receives (a software trigger, an abort around a change) is read from its request log.
 */
public class GlobalsPanelTest {
    /**
     * The card's integer for a falling slope; clicking the event and marker slope check boxes once
     * is expected to select it.
     */
    private static final int FALL = VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall.intValue();

    @Test
    public void initiateAbortAndAutoAbort() throws Exception {
        // Kept outside the try so finally can restore standard output even when a step fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            Container w = g.frame.getContentPane();
            JTable t = table(g);
            // CH1 is enabled and set to Arbitrary, so Initiate has a generating channel and the
            // later frequency edit in column 8 goes out as FgenSetArbFreq.
            edit(t, 0, 1, c -> ((JCheckBox) c).doClick());
            pick(t, 0, 2, VTEXFgenOutputModeEnum.VTEXFgenOutputModeArbitrary);
            // Initiate and Abort share one place in the window; the label flipping to Abort shows
            // the panel saw generation start.
            click(edt(() -> button(w, "Initiate")));
            waitFor(() -> shows(w, "Abort"));
            assertEquals(true, ask(card, "FgenGetIsGenerating"));
            // While generating, the enabled CH1 preview is drawn green and the disabled CH2
            // preview gray.
            assertEquals(Color.GREEN, edt(() -> trace(g, 0).getColor()));
            assertEquals(Color.GRAY, edt(() -> trace(g, 1).getColor()));

            // With Auto Abort, a change of the arbitrary frequency is wrapped in abort and initiate.
            click(edt(() -> button(w, "Auto Abort")));
            // autoAbort lives in the shared Globals instance, so finally clears it for later
            // tests.
            waitFor(() -> FgenCore.Globals.getInstance().autoAbort);
            // Output is captured only around the frequency edit, so the log holds just the
            // requests that edit caused.
            System.setOut(new PrintStream(log, true));
            type(t, 0, 8, "2000");
            System.setOut(out);
            // (?s) lets .* cross line breaks; the three requests may sit on separate lines but
            // must appear in this order: abort, the new frequency for channel 1, initiate.
            assertTrue(log.toString().matches("(?s).*FgenAbortGeneration.*FgenSetArbFreq \\[1, 2000.0\\].*FgenInitiateGeneration.*"), log.toString());
            assertEquals(2000.0, ask(card, "FgenGetArbFreq", 1));
            assertEquals(true, ask(card, "FgenGetIsGenerating"));

            click(edt(() -> button(w, "Abort")));
            waitFor(() -> shows(w, "Initiate"));
            assertEquals(false, ask(card, "FgenGetIsGenerating"));
            // After Abort, CH1's preview returns to yellow, the colour of an enabled channel that
            // is not generating.
            assertEquals(Color.YELLOW, edt(() -> trace(g, 0).getColor()));
        } finally {
            System.setOut(out);
            out.print(log);
            // Printing the buffer after restoring the stream keeps the captured request trace
            // visible in the test output.
            FgenCore.Globals.getInstance().autoAbort = false;
        }
    }

    @Test
    public void lockUnlockResetAndSelfTest() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            Container w = g.frame.getContentPane();
            JTable t = table(g);
            click(edt(() -> button(w, "Lock")));
            waitFor(() -> shows(w, "Unlock"));
            // While the window holds the lock, a request from the other connection fails with the
            // card's LOCKED return value instead of answering.
            Client.RetvalException refused = assertThrows(Client.RetvalException.class, () -> ask(card, "FgenGetAmplitude", 1));
            assertEquals(Chassis.LOCKED, refused.getRetval());
            click(edt(() -> button(w, "Unlock")));
            waitFor(() -> shows(w, "Lock"));
            // 1.0 is CH1's amplitude at power-on, unchanged by the lock round trip.
            assertEquals(1.0, ask(card, "FgenGetAmplitude", 1));

            // Reset: the card is back at power-on, and the panel reloads it.
            type(t, 1, 6, "3.5");
            // CH2's amplitude is first moved to 3.5 so the reset has something to undo.
            click(edt(() -> button(w, "Reset")));
            // until polls on the test thread, which can do the card I/O in ask.
            until(() -> Double.valueOf(1.0).equals(ask(card, "FgenGetAmplitude", 2)));
            waitFor(() -> {
                // While the panel rereads the card, the table may briefly hold fewer rows, so an
                // out-of-range row counts as not ready yet.
                try {
                    return Double.valueOf(1.0).equals(t.getValueAt(1, 6));
                } catch (IndexOutOfBoundsException e) {
                    // The rows are being read again.
                    return false;
                }
            });

            click(edt(() -> button(w, "Self Test")));
            JDialog d = Gui.dialog("Self Test Completed");
            // The dialog's message is checked before it is answered; answering closes it.
            assertEquals("Self Test Completed Successfully", edt(() -> find(d, JOptionPane.class, p -> true).getMessage()));
            Gui.answer("Self Test Completed", "OK");
        }
    }

    @Test
    public void triggerAndMarkerSettingsReachTheCard() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            GlobalsPanel p = g.frame.getConfigurePanel().getGlobalsPanel();
            System.setOut(new PrintStream(log, true));
            // All controls are set in one pass on the event thread, each found by a fragment of
            // its tooltip.
            edt(() -> {
                enter(tip(p, UpdatableNumberField.class, "internal periodic trigger"), "2500");
                tip(p, UpdatableComboBox.class, "as an input").setSelectedItem(VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL3);
                tip(p, UpdatableComboBox.class, "as an output").setSelectedItem(VTEXFgenBackplaneDestinationEnum.VTEXFgenBackplaneDestinationBPL5);
                tip(p, UpdatableComboBox.class, "type of event").setSelectedItem(VTEXFgenEventEnum.VTEXFgenEventBurstComplete);
                tip(p, UpdatableComboBox.class, "event source must occur").setSelectedItem("CH2");
                tip(p, UpdatableCheckBox.class, "when the event").doClick();
                button(p, "Software Trigger").doClick();
                tip(p, JCheckBox.class, "front-panel marker").doClick();
                tip(p, UpdatableComboBox.class, "drive the marker output").setSelectedItem("CH3");
                enter(tip(p, UpdatableNumberField.class, "pulse width"), "0.000002");
                tip(p, UpdatableCheckBox.class, "when the marker").doClick();
                return null;
            });
            // Each value is polled until the card reports it, so the checks don't depend on when
            // the panel sends its requests.
            expect(card, 2500.0, "FgenGetTriggerRate");
            expect(card, VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL3.intValue(), "FgenGetBackplaneSource");
            expect(card, VTEXFgenBackplaneDestinationEnum.VTEXFgenBackplaneDestinationBPL5.intValue(), "FgenGetEventDest");
            expect(card, VTEXFgenEventEnum.VTEXFgenEventBurstComplete.intValue(), "FgenGetEventSource");
            // Choosing CH2 in the list reaches the card as channel 2.
            expect(card, 2, "FgenGetEventSourceChannel");
            expect(card, FALL, "FgenGetEventSlope");
            // A software trigger leaves no setting to read back, so its request line in the log is
            // awaited instead.
            until(() -> log.toString().contains("FgenSendSoftwareTrigger [] -> 0"));
            expect(card, true, "FgenGetMarkerEnable");
            expect(card, 3, "FgenGetMarkerSource");
            // The typed 0.000002 reaches the card as 2e-6 seconds.
            expect(card, 2e-6, "FgenGetMarkerWidth");
            expect(card, FALL, "FgenGetMarkerSlope");

            // Enter on text that is not wholly a number sends nothing, says so and shows the last value.
            UpdatableNumberField<?> rate = edt(() -> tip(p, UpdatableNumberField.class, "internal periodic trigger"));
            edt(() -> rate.requestFocusInWindow());
            // The Enter key event is dispatched straight to the field, so the field must own focus
            // for its own key handling to run.
            waitFor(() -> rate.isFocusOwner());
            edt(() -> {
                rate.setText("1e3");
                rate.dispatchEvent(new KeyEvent(rate, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
                return null;
            });
            waitFor(() -> g.frame.getStatusLabel().getText().equals("Invalid value for internal trigger rate: 1e3"));
            // The rejected text leaves the value at 2500, and the field shows it in the default
            // locale's number format, e.g. 2,500 in an English locale.
            assertEquals(2500.0, edt(() -> ((Number) rate.getValue()).doubleValue()));
            assertEquals(NumberFormat.getNumberInstance().format(2500), edt(rate::getText));
        } finally {
            System.setOut(out);
            out.print(log);
        }
    }

    /** Whether a button with exactly this text is in the window. */
    private static boolean shows(final Container w, final String text) {
        // Matches exact text only, so a button that toggles between two labels reads as one state
        // or the other.
        return !Gui.findAll(w, AbstractButton.class, b -> text.equals(b.getText())).isEmpty();
    }

    /** Types into the field and presses Enter. */
    private static void enter(final UpdatableNumberField<?> f, final String text) {
        f.setText(text);
        // Fires the field's action listeners as Enter would, without needing keyboard focus.
        f.postActionEvent();
    }

    /** Waits until the card answers the request with the value. */
    private static void expect(final Client card, final Object value, final String request) throws Exception {
        // Polls through until, since ask talks to the card.
        until(() -> value.equals(ask(card, request)));
    }
}
