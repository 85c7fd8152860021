/*
 * Drives the waveform and sequence lists of the arbitrary panel through their dialogs, buttons and
 * file choosers, then checks what the card really holds by sending raw Fgen requests over a second
 * Client. Each test gets a fresh Gui and card connection in open, and close releases both and
 * clears the shared autoAbort flag. UI helpers (press, select, type, pick, fill, choose) do their
 * Swing work through edt. Card helpers (ask, list, assertSamples, assertSteps) build a request and
 * a response Operation from the same operation name and read the answer's argument 1.
 */
package ex.fgen.configure;

import static ex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ex.Client;
import ex.Gui;
import ex.fgen.FgenCore;
import ex.spec.Fgen;
import ex.spec.FgenConstants.VTEXFgenOutputModeEnum;
import info.monitorenter.gui.chart.ITracePoint2D;
import stub.Chassis;

/**
 * The arbitrary panel's jobs in the program's window; the card is read over a second connection.
 */
public class ArbitraryPanelTest {
    /**
     * JUnit supplies a new empty directory for each test; the CSV files written and loaded live
     * there.
     */
    @TempDir
    File dir;
    /**
     * Both are rebuilt before every test and closed after it; card connects to the same chassis
     * port the window uses.
     */
    private Gui g;
    private Client card;

    @BeforeEach
    public void open() throws Exception {
        g = new Gui(false);
        card = new Client("localhost", g.chassis.getPort());
    }

    @AfterEach
    public void close() throws Exception {
        card.close();
        g.close();
        // autoAbort sits in the Globals singleton and so outlives the Gui; without this reset a
        // test that ticks Auto Abort would change how later tests behave.
        FgenCore.Globals.getInstance().autoAbort = false;
    }

    @Test
    public void createUploadsWhatWasTyped() throws Exception {
        press(wp(), "Create");
        WaveformDialog d = shown(WaveformDialog.class);
        JTable t = edt(() -> find(d, JTable.class, x -> true));
        // The Create dialog opens with eight sample rows.
        assertEquals(8, (int) edt(() -> t.getRowCount()));
        // Text that is no number, or none, leaves a sample as it was; the preview of many samples,
        // most still unset, averages the set ones.
        edt(() -> {
            // Growing the table to 4096 rows first makes the preview cover thousands of samples of
            // which only row 0 gets a value.
            find(d, JSpinner.class, s -> true).setValue(4096);
            type(t, 0, 1, "0.5");
            type(t, 0, 1, "x");
            type(t, 0, 1, "");
            return null;
        });
        assertEquals(0.5, edt(() -> t.getValueAt(0, 1)));
        assertEquals(0.5, edt(() -> d.chart.getTraces().first().getMaxY()));
        // fill sets the spinner to twelve, shrinking the 4096-row table to these values, and ticks
        // the marker in row 5.
        double[] typed = {0.5, -0.25, 1, -1, 0.123, 0, 0.75, -0.5, 0.3, 0.2, 0.1, 0};
        fill(d, "ramp", 5, typed);
        waitFor(() -> waves().size() == 1);
        assertEquals("ramp", edt(() -> waves().get(0).toString()));
        // No other waveform is on the card, so the first handle in its list is the one just
        // uploaded.
        int h = list("FgenRetrieveWaveformList")[0];
        assertSamples(typed, h);
        // The marker position the card reports is the row fill ticked.
        assertEquals(5, ask("FgenGetMarkerPosition", h).getArg(1));
    }

    @Test
    public void editReplacesTheCardsWaveform() throws Exception {
        // new double[8] gives eight zero samples, with the marker on row 2.
        create("w", 2, new double[8]);
        waitFor(() -> waves().size() == 1);
        int old = list("FgenRetrieveWaveformList")[0];
        JList<?> l = edt(() -> find(wp(), JList.class, x -> true));
        // A MOUSE_CLICKED event with click count 2 at (5,5) lands on the first list entry and
        // opens it for editing; it is posted with invokeLater so this thread returns at once and
        // can wait for the dialog with shown.
        SwingUtilities.invokeLater(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
        double[] typed = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, -0.1, -0.2, -0.3};
        fill(shown(WaveformDialog.class), "w2", 7, typed);
        // Editing uploads a new waveform, so the row's handle changes while the row count stays at
        // one; the handle is what shows the edit has been done.
        waitFor(() -> waves().get(0).handle != old);
        int h = edt(() -> waves().get(0).handle);
        // Only the new handle remains on the card, so the old waveform was deleted rather than
        // kept beside it.
        assertArrayEquals(new int[]{h}, list("FgenRetrieveWaveformList"));
        assertSamples(typed, h);
        assertEquals(7, ask("FgenGetMarkerPosition", h).getArg(1));
        // A length the card refuses after the old one was deleted drops the row, its memory and its
        // selection.
        select(wp(), 0, 0);
        press(wp(), "Edit");
        fill(shown(WaveformDialog.class), "w3", 0, 0.5, 0.5, 0.5, 0.5);
        waitFor(() -> waves().isEmpty());
        assertEquals(0, list("FgenRetrieveWaveformList").length);
        // WaveformMemory holds waveforms by handle; h must be gone from it as well as from the
        // card and the list.
        assertFalse(FgenCore.WaveformMemory.getInstance().waveforms.containsKey(h));
        assertTrue(edt(() -> l.isSelectionEmpty()));
    }

    @Test
    public void deleteRemovesAllSelected() throws Exception {
        for (String n : new String[]{"a", "b", "c"}) {
            create(n, 0, new double[8]);
        }
        waitFor(() -> waves().size() == 3);
        // Row 2 lies outside the interval 0 to 1 selected next, so its handle is the one that must
        // survive.
        int kept = edt(() -> waves().get(2).handle);
        select(wp(), 0, 1);
        press(wp(), "Delete");
        answer("Confirm Deletion", "OK");
        waitFor(() -> waves().size() == 1);
        assertEquals("c", edt(() -> waves().get(0).name));
        assertArrayEquals(new int[]{kept}, list("FgenRetrieveWaveformList"));
    }

    @Test
    public void saveAndLoadWaveformCsv() throws Exception {
        double[] typed = {0.5, -0.25, 1, -1, 0.123, 0, 0.75, -0.5};
        create("saw", 0, typed);
        waitFor(() -> waves().size() == 1);
        select(wp(), 0, 0);
        // A name typed without extension is saved as saw.csv, which exists.
        File f = new File(dir, "saw.csv");
        // Pre-writing four bytes gives the overwrite prompt a file to protect and a known content
        // to check afterwards.
        Files.writeString(f.toPath(), "0.1\n");
        press(wp(), "Save");
        choose("Save Arbitrary Waveform", new File(dir, "saw"));
        // Closing the overwrite prompt writes nothing.
        Gui.close("Select an Option");
        press(wp(), "Save");
        // dialog waits for the chooser to show again, so the cancelled save has run its course
        // before the file is read.
        dialog("Save Arbitrary Waveform");
        assertEquals("0.1\n", Files.readString(f.toPath()));
        choose("Save Arbitrary Waveform", new File(dir, "saw"));
        answer("Select an Option", "Yes");
        // A length above 4 shows the eight samples replaced the four-byte "0.1\n".
        waitFor(() -> f.length() > 4);
        press(wp(), "Load");
        choose("Load Arbitrary Waveform", f);
        waitFor(() -> waves().size() == 2);
        // Loading adds a second row instead of replacing the first, with the same samples as were
        // saved.
        assertSamples(typed, edt(() -> waves().get(1).handle));
        File bad = new File(dir, "bad.csv");
        // Each pair is file content and a piece of the expected error text: 1.5 fails as a data
        // point, and the unparsable x is quoted in the message.
        for (String[] content : new String[][]{{"0.5\n1.5\n", "Invalid data point: 1.5"}, {"0.5\nx\n", "\"x\""}}) {
            Files.writeString(bad.toPath(), content[0]);
            press(wp(), "Load");
            choose("Load Arbitrary Waveform", bad);
            JDialog error = dialog("Error");
            assertTrue(edt(() -> find(error, JOptionPane.class, p -> true).getMessage().toString())
                    .contains(content[1]));
            answer("Error", "OK");
        }
        // Neither bad file left a waveform behind; the card still holds just the two from before.
        assertEquals(2, list("FgenRetrieveWaveformList").length);
    }

    @Test
    public void sequencesCreateEditSaveLoadDelete() throws Exception {
        create("A", 0, new double[8]);
        create("B", 0, 1, 1, 1, 1, 1, 1, 1, 1);
        waitFor(() -> waves().size() == 2);
        int a = edt(() -> waves().get(0).handle);
        int b = edt(() -> waves().get(1).handle);
        press(sp(), "Create");
        SequenceDialog d = shown(SequenceDialog.class);
        // Row 0 keeps its default waveform, which assertSteps shows is A, with count 2; row 1 is
        // switched to B with count 3.
        edt(() -> {
            JTable t = find(d, JTable.class, x -> true);
            find(d, JSpinner.class, s -> true).setValue(2);
            type(t, 0, 2, "2");
            pick(t, 1, 1, waves().get(1));
            type(t, 1, 2, "3");
            // getClass() == JTextField.class skips subclasses such as the spinner's
            // JFormattedTextField, which leaves the name field.
            find(d, JTextField.class, f -> f.getClass() == JTextField.class).setText("seq");
            click(button(d, "OK"));
            return null;
        });
        waitFor(() -> seqs().size() == 1);
        int s = list("FgenRetrieveSequenceList")[0];
        assertSteps(s, a, 2, b, 3);
        // Edit with nothing selected opens nothing.
        edt(() -> {
            // doClick on the event thread returns after the handler ran, so if Edit opened
            // something now it would already be showing.
            button(sp(), "Edit").doClick();
            return null;
        });
        select(sp(), 0, 0);
        press(sp(), "Edit");
        shown(SequenceDialog.class);
        // Edit reuses the SequenceDialog object found at Create, so d still reaches the showing
        // dialog.
        edt(() -> {
            JTable t = find(d, JTable.class, x -> true);
            // Opening a step's waveform list and leaving it keeps the step's waveform.
            t.editCellAt(1, 1);
            t.getCellEditor().stopCellEditing();
            type(t, 1, 2, "5");
            click(button(d, "OK"));
            return null;
        });
        // As with waveforms, editing a sequence yields a new handle while the list keeps one row.
        waitFor(() -> seqs().get(0).handle != s);
        assertEquals(1, list("FgenRetrieveSequenceList").length);
        assertSteps(edt(() -> seqs().get(0).handle), a, 2, b, 5);
        File f = new File(dir, "seq.csv");
        Files.writeString(f.toPath(), "keep\n");
        press(sp(), "Save");
        choose("Save Arbitrary Sequence", f);
        // Closing the overwrite prompt writes nothing; the chooser shows again once the save is done.
        Gui.close("Select an Option");
        press(sp(), "Save");
        dialog("Save Arbitrary Sequence");
        assertEquals("keep\n", Files.readString(f.toPath()));
        choose("Save Arbitrary Sequence", f);
        answer("Select an Option", "Yes");
        waitFor(() -> f.length() > 5);
        // One line per step: waveform handle, comma, repeat count.
        assertEquals(a + ",2\n" + b + ",5\n", Files.readString(f.toPath()));
        press(sp(), "Load");
        choose("Load Arbitrary Sequence", f);
        waitFor(() -> seqs().size() == 2);
        assertSteps(edt(() -> seqs().get(1).handle), a, 2, b, 5);
        File bad = new File(dir, "bad.csv");
        // A count that is no number is refused with an Error dialog, which answer closes.
        Files.writeString(bad.toPath(), a + ",x\n");
        press(sp(), "Load");
        choose("Load Arbitrary Sequence", bad);
        answer("Error", "OK");
        select(sp(), 0, 1);
        press(sp(), "Delete");
        // This confirmation is answered with Yes, while the waveform deletion above was answered
        // with OK.
        answer("Confirm Deletion", "Yes");
        waitFor(() -> seqs().isEmpty());
        assertEquals(0, list("FgenRetrieveSequenceList").length);
    }

    @Test
    public void refreshReadsBothListsAndClearEmptiesThem() throws Exception {
        // upload puts one waveform and one sequence on the card behind the panel's back, so only
        // Refresh can make them appear.
        int[] hs = upload();
        press(arb(), "Refresh");
        waitFor(() -> waves().size() == 1 && seqs().size() == 1);
        assertEquals(hs[0], (int) edt(() -> waves().get(0).handle));
        assertEquals(hs[1], (int) edt(() -> seqs().get(0).handle));
        press(arb(), "Clear");
        answer("Confirm Deletion", "OK");
        waitFor(() -> waves().isEmpty() && seqs().isEmpty());
        // Clear must empty the card as well as both lists.
        assertEquals(0, list("FgenRetrieveWaveformList").length + list("FgenRetrieveSequenceList").length);
    }

    @Test
    public void channelsPlayAndPreviewWaveformsAndSequences() throws Exception {
        int[] hs = upload();
        press(arb(), "Refresh");
        waitFor(() -> seqs().size() == 1);
        JTable t = edt(() -> find(g.frame.getContentPane(), ChannelSettingsTable.class, x -> true));
        VTEXFgenOutputModeEnum[] modes = {VTEXFgenOutputModeEnum.VTEXFgenOutputModeArbitrary,
                VTEXFgenOutputModeEnum.VTEXFgenOutputModeSequence};
        // Row 0 plays the waveform in arbitrary mode and row 1 the sequence in sequence mode; each
        // mode is awaited in the table before column 4 is picked.
        for (int row = 0; row < 2; row++) {
            final int r = row;
            edt(() -> pick(t, r, 2, modes[r]));
            waitFor(() -> modes[r] == t.getValueAt(r, 2));
            edt(() -> pick(t, r, 4, r == 0 ? waves().get(0) : seqs().get(0)));
        }
        waitFor(() -> waves().get(0) == t.getValueAt(0, 4) && seqs().get(0) == t.getValueAt(1, 4));
        // Channel numbers 1 and 2 on the card correspond to table rows 0 and 1.
        assertEquals(hs[0], ask("FgenGetWaveformHandle", 1).getArg(1));
        assertEquals(hs[1], ask("FgenGetSequenceHandle", 2).getArg(1));
        // Each sample is drawn as a step of two points: CH1 the waveform, CH2 the sequence's steps.
        List<Double> steps = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // i / 2 is integer division, so each value repeats twice: i = 0 and 1 give -0.5, i =
            // 30 and 31 give (15 - 8) / 16 = 0.4375, matching upload's 16 samples.
            steps.add((i / 2 - 8) / 16.0);
        }
        // The table sets the channel before the card and the preview follow, so wait for the drawing.
        waitFor(() -> trace("CH1").size() == steps.size() && trace("CH2.0 (x2)").size() == steps.size()
                && trace("CH2.1 (x3)").size() == steps.size());
        assertEquals(steps, edt(() -> trace("CH1")));
        assertEquals(steps, edt(() -> trace("CH2.0 (x2)")));
        assertEquals(steps, edt(() -> trace("CH2.1 (x3)")));
    }

    @Test
    public void generatingCardRefusesUntilAborted() throws Exception {
        // Started by another program before the panel looked again: the card refuses, the panel
        // asks, and Yes aborts and retries.
        g.frame.getConfigurePanel().stopMonitor();
        // Initiating over the second connection makes the card generate without the window doing
        // it.
        ask("FgenInitiateGeneration");
        create("x", 0, new double[8]);
        answer("Cannot create waveform.", "Yes");
        waitFor(() -> waves().size() == 1);
        // Answering Yes aborted generation, and it was not restarted afterwards.
        assertEquals(false, ask("FgenGetIsGenerating").getArg(1));
        // With Auto Abort ticked, no question: generation stops around the change and restarts.
        press(g.frame.getContentPane(), "Auto Abort");
        press(g.frame.getContentPane(), "Initiate");
        // Both flags must be set before creating, so the upload runs with generation on and Auto
        // Abort ticked.
        waitFor(() -> FgenCore.Globals.getInstance().generating && FgenCore.Globals.getInstance().autoAbort);
        create("y", 0, new double[8]);
        waitFor(() -> waves().size() == 2);
        assertEquals(2, list("FgenRetrieveWaveformList").length);
        // Generation is running again after the upload, so the abort around the change was
        // followed by a restart.
        assertEquals(true, ask("FgenGetIsGenerating").getArg(1));
    }

    private ArbitraryPanel arb() {
        return g.frame.getConfigurePanel().getArbitraryPanel();
    }

    private WaveformPanel wp() {
        return arb().getWaveformPanel();
    }

    private SequencePanel sp() {
        return arb().getSequencePanel();
    }

    private List<FgenCore.Waveform> waves() {
        return wp().getModel().getWaveforms();
    }

    private List<FgenCore.Sequence> seqs() {
        return sp().getModel().getSequences();
    }

    private static void press(final Container c, final String text) throws Exception {
        // The button is looked up on the event thread, then clicked through Gui.click.
        click(edt(() -> button(c, text)));
    }

    private static void select(final Container c, final int first, final int last) throws Exception {
        edt(() -> {
            find(c, JList.class, x -> true).setSelectionInterval(first, last);
            return null;
        });
    }

    private void create(final String name, final int marker, final double... samples) throws Exception {
        press(wp(), "Create");
        fill(shown(WaveformDialog.class), name, marker, samples);
    }

    /** Sets the editor's length, types the samples, ticks the marker row, names it, then OK. */
    private static void fill(final WaveformDialog d, final String name, final int marker, final double... samples) throws Exception {
        edt(() -> {
            // Setting the length first makes every index typed below an existing row.
            find(d, JSpinner.class, s -> true).setValue(samples.length);
            JTable t = find(d, JTable.class, x -> true);
            for (int i = 0; i < samples.length; i++) {
                type(t, i, 1, Double.toString(samples[i]));
            }
            // Editing the marker column yields a button editor, and doClick toggles it for that
            // row.
            t.editCellAt(marker, 2);
            ((AbstractButton) t.getEditorComponent()).doClick();
            find(d, JTextField.class, f -> f.getClass() == JTextField.class).setText(name);
            click(button(d, "OK"));
            return null;
        });
    }

    private static void type(final JTable t, final int row, final int col, final String text) {
        // The text goes through the real cell editor and stopCellEditing, so the table's own
        // parsing decides what is stored, which is why "x" and "" leave a sample unchanged.
        t.editCellAt(row, col);
        ((JTextField) t.getEditorComponent()).setText(text);
        t.getCellEditor().stopCellEditing();
    }

    /**
     * Returns Void so the call can be the whole body of an edt lambda.
     */
    private static Void pick(final JTable t, final int row, final int col, final Object item) {
        t.editCellAt(row, col);
        ((JComboBox<?>) t.getEditorComponent()).setSelectedItem(item);
        return null;
    }

    private static <T extends Window> T shown(final Class<T> type) throws Exception {
        List<T> l = new ArrayList<>();
        // The list carries the found window out of the lambda; add returns true, which ends the
        // wait.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return l.add(type.cast(w));
                }
            }
            return false;
        });
        // If several windows of the type show, the first one in Window.getWindows() order is
        // returned.
        return l.get(0);
    }

    private static void choose(final String title, final File f) throws Exception {
        JDialog d = dialog(title);
        edt(() -> {
            // approveSelection takes the place of the user's approve click.
            JFileChooser c = find(d, JFileChooser.class, x -> true);
            c.setSelectedFile(f);
            c.approveSelection();
            return null;
        });
    }

    /** The Y values of the showing preview trace of this name, none while there is no such trace. */
    private List<Double> trace(final String name) {
        // Only the first showing chart whose first trace has the name is read.
        for (VisualizePanel.FgenChart c : findAll(g.frame.getConfigurePanel().getVisualizePanel(),
                VisualizePanel.FgenChart.class, x -> x.isShowing() && name.equals(x.getTraces().first().getName()))) {
            List<Double> ys = new ArrayList<>();
            for (Iterator<ITracePoint2D> i = c.getTraces().first().iterator(); i.hasNext();) {
                ys.add(i.next().getY());
            }
            return ys;
        }
        return new ArrayList<>();
    }

    /** As another program would: a waveform of 16 samples and a sequence of it twice, then three times. */
    private int[] upload() throws IOException {
        FgenCore.Waveform w = new FgenCore.Waveform();
        for (int i = 0; i < 16; i++) {
            // Values run from (0 - 8) / 16 = -0.5 to (15 - 8) / 16 = 0.4375 in steps of 1/16.
            w.data.add((i - 8) / 16.0);
        }
        FgenCore.sendWaveform(card, Chassis.FGEN_SLOT, w);
        FgenCore.Sequence s = new FgenCore.Sequence();
        s.add(w.handle, 2);
        s.add(w.handle, 3);
        FgenCore.sendSequence(card, Chassis.FGEN_SLOT, s);
        // Both handles are read after the sends, which is when they carry the card's values.
        return new int[]{w.handle, s.handle};
    }

    private Client.Operation ask(final String op, final Object... args) throws IOException {
        // Request and response enums share the operation's name; opSendRecv fills r, whose
        // argument 1 holds the answer.
        Client.Operation r = Client.opCreate(Fgen.Resp.valueOf(op));
        card.opSendRecv(Chassis.FGEN_SLOT, new Client.Operation[]{Client.opCreate(Fgen.Req.valueOf(op), args)},
                new Client.Operation[]{r});
        return r;
    }

    private int[] list(final String op) throws IOException {
        return (int[]) ask(op).getArg(1);
    }

    private void assertSamples(final double[] expected, final int handle) throws IOException {
        // The length is checked first, so the index loop below stays within the returned data.
        assertEquals(expected.length, ask("FgenRetrieveWaveformLength", handle).getArg(1));
        short[] s = (short[]) ask("FgenRetrieveWaveformData", handle, 0, expected.length).getArg(1);
        for (int i = 0; i < expected.length; i++) {
            // Samples come back as 16-bit codes; dividing by 32768 maps them to about -1 to 1,
            // e.g. 0.5 as 16384, with one code as tolerance.
            assertEquals(expected[i], s[i] / 32768.0, 1 / 32768.0);
        }
    }

    /** Steps given as handle, count, handle, count, ... */
    private void assertSteps(final int seq, final int... steps) throws IOException {
        // The step count is half the argument count; argument 1 of the answer holds the handles
        // and argument 2 the counts.
        Client.Operation r = ask("FgenRetrieveSequenceData", seq, 0, steps.length / 2);
        for (int i = 0; i < steps.length / 2; i++) {
            assertEquals(steps[2 * i], ((int[]) r.getArg(1))[i]);
            assertEquals(steps[2 * i + 1], ((int[]) r.getArg(2))[i]);
        }
    }
}
