/*
 * Opens the Calibration dialog from the globals panel of the program's window and checks its
 * table, date fields and buttons against the card. The card's constants and dates are read and
 * written through CalibrationData over a separate Client, so each test sees the card independently
 * of the dialog. Every test owns its Gui and client in try-with-resources. Helpers wait for titled
 * dialogs and option panes and fill them, while until polls the card, since the dialog's work goes
 * on after a click returns.
 */
package ex.fgen.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ex.Client;
import ex.Gui;
import ex.fgen.FgenCore;
import ex.fgen.FgenCore.CalibrationData;
import ex.fgen.FgenCore.CalibrationSlotEnum;
import ex.fgen.FgenCore.Capabilities;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum;
import stub.Chassis;

/**
 * The Calibration dialog of the globals panel, each job through the program's window against the
 * stand-in card and its internal DMM. What the card holds is read over a connection of its own.
 */
public class CalibrationDialogTest {
    private static final int SLOT = Chassis.FGEN_SLOT;
    private static final VTEXFgenInternalRangeEnum V1 = VTEXFgenInternalRangeEnum.VTEXFgenInternalRange1V;
    private static final VTEXFgenCalibrationConstantEnum OFFSET = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset;
    private static final VTEXFgenCalibrationConstantEnum X0 = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0;
    private static final VTEXFgenCalibrationConstantEnum X1 = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1;
    private static final VTEXFgenCalibrationConstantEnum X2 = VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2;

    @TempDir
    File dir;

    @Test
    public void openShowsTheCardsConstantsAndDatesAndDoneRestartsThePanel() throws Exception {
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            CalibrationData cd = card(other);
            cd.date = 1700000000;
            cd.due = 1731536000;
            cd.data.get(2).get(true).get(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5V).constants.put(X1, 1.25);
            // Writing the changed set before the dialog opens means only the dialog's first read
            // can bring 1.25 and the dates into view.
            cd.set(other, SLOT);
            JDialog d = open(g);
            // The configure panel is stopped while the dialog is open; Done must start it again.
            assertFalse(Gui.edt(g.frame.getConfigurePanel()::isStarted));
            JTable t = table(d);
            // ((2 - 1) * 2 + 1) * 9 + 2 = 29: CH2 with filter, third range, which the row shows is
            // 5V.
            int r = row(2, true, 2);
            // Columns 3 to 5 show offset, gain X0 and gain X1; of these only X1 was changed, to
            // 1.25.
            assertEquals(List.of("CH2", true, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5V, 2048.0, -1.0, 1.25),
                    Gui.edt(() -> List.of(t.getValueAt(r, 0), t.getValueAt(r, 1), t.getValueAt(r, 2), t.getValueAt(r, 3), t.getValueAt(r, 4), t.getValueAt(r, 5))));
            assertEquals(List.of("1700000000", "1731536000"), Gui.edt(() -> List.of(field(d, 0).getText(), field(d, 1).getText())));
            Gui.click(button(d, "Done"));
            Gui.waitFor(g.frame.getConfigurePanel()::isStarted);
        }
    }

    /**
     * Abort stops a run (and frees the DMM for the next); a run of CH1, filter off, ±1V finds the
     * stand-in's errors there (+0.1 % offset: null at offset code 2048 + 0.001 / 0.05 * 2048;
     * gain 1.001), passes, logs to the named CSV (asking before overwriting it) and saves to a slot.
     */
    @Test
    public void runCalibratesWithTheInternalDmmLogsAndSavesAndAbortStopsIt() throws Exception {
        File csv = new File(dir, "results.csv");
        Files.writeString(csv.toPath(), "old");
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            JDialog d = open(g);
            AbstractButton start = button(d, "Initiate");
            Gui.click(start);
            Gui.answer("Uptime too short", "OK");
            // The same button now stops the run that is under way; its text goes back to Initiate
            // when done.
            Gui.click(start);
            assertEquals("Calibration error: Aborted by user", pane("Calibration error").getMessage());
            Gui.answer("Calibration Complete", "OK");
            Gui.waitFor(() -> "Initiate".equals(start.getText()));

            Gui.edt(() -> {
                // Toggles each labelled check box other than CH1, Filter Off and the ±1V range,
                // narrowing the run to that one point.
                for (JCheckBox b : Gui.findAll(d.getContentPane(), JCheckBox.class, b -> !b.getText().isEmpty() && !List.of("CH1", "Filter Off", V1.toString()).contains(b.getText()))) {
                    b.doClick();
                }
                return null;
            });
            Gui.click(start);
            Gui.answer("Uptime too short", "OK");
            Gui.answer("Calibration Complete", "OK");
            // "results" without extension becomes results.csv, the file pre-written with "old", so
            // the overwrite question follows.
            chooseFile("Save Calibration Results", new File(dir, "results"));
            Gui.answer("Select an Option", "Yes");
            Gui.answer("Calibration Passed", "Yes");
            chooseSlot(CalibrationSlotEnum.USER1);
            Gui.waitFor(() -> "Initiate".equals(start.getText()));

            // data is keyed by channel, then filter flag, then range; channel 1, filter off, ±1V
            // is the point just calibrated.
            var k = card(other).data.get(1).get(false).get(V1).constants;
            // 0.001 / 0.05 * 2048 = 40.96, so the expected offset code is 2088.96.
            assertEquals(2048 + 0.001 / 0.05 * 2048, k.get(OFFSET), 1e-6);
            assertEquals(-1.001, k.get(X0), 1e-5);
            assertEquals(1.001, k.get(X1), 1e-9);
            assertEquals(0.0, k.get(X2), 1e-9);
            JTable t = table(d);
            assertEquals(k.get(OFFSET), Gui.edt(() -> t.getValueAt(row(1, false, 0), 3)));
            // ISO-8859-1 maps every byte to a char, so reading never fails whatever bytes the log
            // holds.
            String log = Files.readString(csv.toPath(), StandardCharsets.ISO_8859_1);
            assertTrue(log.contains(", PASS") && !log.contains(", FAIL") && !log.contains("old"), log);
            // Slot USER1 is number 1 for readCalFile; until retries while the save may still be in
            // progress.
            assertTrue(until(() -> FgenCore.readCalFile(other, SLOT, 1)).contains("=" + k.get(OFFSET)));
        }
    }

    @Test
    public void saveRefusesAWrongFactoryPasswordAndLoadBringsASlotBack() throws Exception {
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            JDialog d = open(g);
            setGainX1(other, 1.5);
            Gui.click(button(d, "Save"));
            chooseSlot(CalibrationSlotEnum.FACTORY);
            // "123" is refused for Factory; after the error the slot question comes back, and
            // USER2 needs no password.
            password("123");
            assertTrue(pane("Error while saving").getMessage().toString().contains("FWFGEN_E_INCORRECT_PASSWORD"));
            Gui.answer("Error", "OK");
            chooseSlot(CalibrationSlotEnum.USER2);
            until(() -> FgenCore.readCalFile(other, SLOT, 2));

            // Changing X1 after the save lets Load prove it brought back 1.5, in the table and on
            // the card.
            setGainX1(other, 1.7);
            Gui.click(button(d, "Load"));
            chooseSlot(CalibrationSlotEnum.USER2);
            JTable t = table(d);
            Gui.waitFor(() -> t.getValueAt(row(1, false, 0), 5).equals(1.5));
            assertEquals(1.5, card(other).data.get(1).get(false).get(V1).constants.get(X1));
        }
    }

    @Test
    public void aDownloadedSlotUploadsBackToTheSameConstants() throws Exception {
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            CalibrationData cd = card(other);
            double n = 0;
            for (var byFilter : cd.data.values()) {
                for (var byRange : byFilter.values()) {
                    for (var point : byRange.values()) {
                        // Every point gets a different X2, 0.001, 0.002 and so on, so a point
                        // uploaded wrongly would change the file.
                        point.constants.put(X2, ++n / 1000);
                    }
                }
            }
            cd.set(other, SLOT);
            FgenCore.saveCalFile(other, SLOT, 1, 0);
            JDialog d = open(g);
            File cal = new File(dir, "user1.cal");
            Gui.click(button(d, "Download"));
            chooseSlot(CalibrationSlotEnum.USER1);
            JFileChooser c = chooser("Download Calibration File");
            // The chooser proposes the card's serial, an underscore, the slot number and .cal.
            assertEquals(Chassis.DEFAULT_SERIAL + "_1.cal", Gui.edt(c::getSelectedFile).getName());
            // "user1" gets .cal appended, the name cal points to.
            chooseFile("Download Calibration File", new File(dir, "user1"));
            Gui.waitFor(() -> cal.length() > 0);

            // The same name again: the .cal file it names exists, so it asks first; closing the
            // question keeps the file and shows the chooser again.
            Gui.click(button(d, "Download"));
            chooseSlot(CalibrationSlotEnum.USER1);
            chooseFile("Download Calibration File", new File(dir, "user1"));
            Gui.close("Select an Option");
            JFileChooser again = chooser("Download Calibration File");
            Gui.edt(() -> {
                again.cancelSelection();
                return null;
            });

            Gui.click(button(d, "Upload"));
            chooseSlot(CalibrationSlotEnum.USER3);
            chooseFile("Upload Calibration File", cal);
            // Uploading to slot 3 the file downloaded from slot 1 must give byte-identical
            // contents.
            assertEquals(FgenCore.readCalFile(other, SLOT, 1), until(() -> FgenCore.readCalFile(other, SLOT, 3)));

            // Factory takes the password the user types, so a wrong one is refused.
            Gui.click(button(d, "Upload"));
            chooseSlot(CalibrationSlotEnum.FACTORY);
            // For Factory the password is asked before the file chooser.
            password("123");
            chooseFile("Upload Calibration File", cal);
            assertTrue(pane("Error while").getMessage().toString().contains("FWFGEN_E_INCORRECT_PASSWORD"));
            Gui.answer("Error", "OK");
        }
    }

    @Test
    public void editingAConstantInTheTableWritesItToTheCard() throws Exception {
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            JTable t = table(open(g));
            Gui.edt(() -> {
                // ((3 - 1) * 2 + 1) * 9 + 3 = 48: CH3 with filter, range index 3, which the check
                // below reads as 10V; column 6 holds gain X2.
                t.editCellAt(row(3, true, 3), 6);
                ((JTextField) t.getEditorComponent()).setText("0.125");
                return t.getCellEditor().stopCellEditing();
            });
            // The table being enabled again is what marks the write as finished.
            Gui.waitFor(t::isEnabled);
            assertEquals(0.125, card(other).data.get(3).get(true).get(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10V).constants.get(X2));
        }
    }

    @Test
    public void editedDatesAreSentToTheCardWhenTheFieldsLoseFocus() throws Exception {
        try (Gui g = new Gui(); Client other = new Client("localhost", g.chassis.getPort())) {
            JDialog d = open(g);
            JTextField date = Gui.edt(() -> field(d, 0));
            JTextField due = Gui.edt(() -> field(d, 1));
            type(date, "1700000000");
            // Moving focus away from the date field is what sends it.
            Gui.edt(due::requestFocusInWindow);
            // until counts null as not yet, so a date that has not arrived is mapped to null.
            until(() -> card(other).date == 1700000000 ? true : null);
            type(due, "1731536000");
            Gui.edt(table(d)::requestFocusInWindow);
            until(() -> card(other).due == 1731536000 ? true : null);
            // Sending the due date must leave the date sent first unchanged.
            assertEquals(1700000000, card(other).date);
        }
    }

    /** Clicks the globals panel's Calibration button; returns the dialog once it shows the card's data. */
    private static JDialog open(final Gui g) throws Exception {
        Gui.click(Gui.edt(() -> Gui.button(g.frame.getContentPane(), "Calibration")));
        JDialog d = Gui.dialog("Calibration");
        // The dialog counts as loaded once the first date field holds text.
        Gui.waitFor(() -> !field(d, 0).getText().isEmpty());
        return d;
    }

    private static AbstractButton button(final JDialog d, final String text) throws Exception {
        return Gui.edt(() -> Gui.button(d.getContentPane(), text));
    }

    private static JTable table(final JDialog d) throws Exception {
        return Gui.edt(() -> Gui.find(d.getContentPane(), JTable.class, t -> true));
    }

    /** The Last Calibrated (0) or Calibration Due (1) field. */
    private static JTextField field(final JDialog d, final int i) {
        // findAll lists fields in container order, so 0 and 1 are the first two text fields.
        return Gui.findAll(d.getContentPane(), JTextField.class, f -> true).get(i);
    }

    /** The table row of a channel, filter and range (index in the dialog's order, ±1V first). */
    private static int row(final int channel, final boolean filter, final int range) {
        // Nine ranges per channel and filter, filter off before on: row(1, false, 0) is 0 and
        // row(1, true, 0) is 9.
        return ((channel - 1) * 2 + (filter ? 1 : 0)) * 9 + range;
    }

    /** Focuses the field and types the text into it. */
    private static void type(final JTextField f, final String text) throws Exception {
        Gui.edt(f::requestFocusInWindow);
        // requestFocusInWindow is only a request; typing before the field owns focus would mean no
        // focus loss later to send the text.
        Gui.waitFor(f::isFocusOwner);
        Gui.edt(() -> {
            f.setText(text);
            return null;
        });
    }

    /** The card's working set of constants and dates. */
    private static CalibrationData card(final Client c) throws Exception {
        CalibrationData d = new CalibrationData();
        d.get(c, SLOT, Capabilities.getInstance());
        return d;
    }

    private static void setGainX1(final Client c, final double v) throws Exception {
        CalibrationData d = card(c);
        d.data.get(1).get(false).get(V1).constants.put(X1, v);
        // Writes only channel 1, filter off, ±1V to the card, not the whole set.
        d.set(c, SLOT, 1, V1, false);
    }

    /** Retries the call until it answers; a refusal by the card or null means not yet. */
    private static <T> T until(final Callable<T> call) throws Exception {
        // Polls every 50 ms until Gui.TIMEOUT_MSEC has passed.
        for (long end = System.currentTimeMillis() + Gui.TIMEOUT_MSEC; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                T v = call.call();
                if (null != v) {
                    return v;
                }
            } catch (Client.RetvalException e) {
                // Not yet.
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Waits for the option pane whose message starts with the text. */
    private static JOptionPane pane(final String message) throws Exception {
        // The reference carries the found pane out of the waitFor lambda.
        AtomicReference<JOptionPane> p = new AtomicReference<>();
        Gui.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (JOptionPane o : Gui.findAll(((JDialog) w).getContentPane(), JOptionPane.class,
                            o -> String.valueOf(o.getMessage()).startsWith(message))) {
                        p.set(o);
                        return true;
                    }
                }
            }
            return false;
        });
        return p.get();
    }

    /** Picks a slot in the slot question and clicks OK. */
    private static void chooseSlot(final CalibrationSlotEnum slot) throws Exception {
        JOptionPane p = pane("Choose Calibration File Slot");
        Gui.click(Gui.edt(() -> {
            Gui.find(p, JComboBox.class, b -> true).setSelectedItem(slot);
            return Gui.button(p, "OK");
        }));
        // Waiting until the pane is gone keeps a later pane lookup from finding this one again.
        Gui.waitFor(() -> !p.isShowing());
    }

    /** Types the password into the Factory password question and clicks OK. */
    private static void password(final String text) throws Exception {
        JOptionPane p = pane("This will overwrite");
        Gui.edt(() -> {
            Gui.find(p, JTextField.class, f -> true).setText(text);
            return null;
        });
        Gui.click(Gui.edt(() -> Gui.button(p, "OK")));
    }

    private static JFileChooser chooser(final String title) throws Exception {
        // Waits for the titled dialog to show before looking for its chooser.
        JDialog d = Gui.dialog(title);
        return Gui.edt(() -> Gui.find(d.getContentPane(), JFileChooser.class, c -> true));
    }

    /** Picks the file in the file chooser with this title and approves it. */
    private static void chooseFile(final String title, final File f) throws Exception {
        JFileChooser c = chooser(title);
        Gui.edt(() -> {
            c.setSelectedFile(f);
            c.approveSelection();
            return null;
        });
    }
}
