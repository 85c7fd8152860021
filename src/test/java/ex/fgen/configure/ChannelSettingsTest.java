package ex.fgen.configure;

import static ex.Gui.edt;
import static ex.spec.Fgen.VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5mA;
import static ex.spec.FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent;
import static ex.spec.FgenConstants.VTEXFgenOperationModeEnum.VTEXFgenOperationModeBurst;
import static ex.spec.FgenConstants.VTEXFgenOutputModeEnum.VTEXFgenOutputModeArbitrary;
import static ex.spec.FgenConstants.VTEXFgenOutputModeEnum.VTEXFgenOutputModeSequence;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumCurrent;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumVoltage;
import static ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall;
import static ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum.VTEXFgenTriggerSourceExternal;
import static ex.spec.FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformSquare;
import static ex.Gui.find;
import static ex.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Gui;
import ex.fgen.FgenCore;
import ex.platform.PlatformCore;
import ex.spec.Fgen;
import ex.swing.UpdatableComboBox;
import ex.swing.UpdatableNumberField;
import stub.Chassis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import info.monitorenter.gui.chart.ITrace2D;

/**
 * The channel table, its advanced dialog and the monitor, in the program's window against the
 * stand-in card; what the card holds is read over a second connection.
 * <p>
 * Cells are edited as the user does: the table opens the column's own editor (editCellAt), the
 * user's pick or typing is set on that editor, and the edit stops as Enter or a click elsewhere
 * stops it. That runs the panel's editors and its setValueAt, not the model alone.
 */
public class ChannelSettingsTest {
    @Test
    public void tableEditsReachTheCardTheRowAndThePreview() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            JTable t = table(g);
            // CH1, a function: each edit is read back into the row and the card holds it.
            edit(t, 0, 1, c -> ((JCheckBox) c).doClick());
            waitFor(() -> Boolean.TRUE.equals(t.getValueAt(0, 1)));
            assertEquals(true, ask(card, "FgenGetOutputEnabled", 1));
            assertEquals(Color.YELLOW, edt(() -> trace(g, 0).getColor()));
            pick(t, 0, 4, VTEXFgenWaveformSquare);
            assertEquals(VTEXFgenWaveformSquare.intValue(), ask(card, "FgenGetStandardWaveform", 1));
            type(t, 0, 6, "0.012");
            assertEquals(0.012, ask(card, "FgenGetAmplitude", 1));
            type(t, 0, 7, "0.001");
            assertEquals(0.001, ask(card, "FgenGetDCOffset", 1));
            type(t, 0, 8, "2500");
            assertEquals(2500.0, ask(card, "FgenGetFrequency", 1));
            // Current: the card keeps Auto (10 mA holds the 7 mA peak); one period of 400 us with a
            // peak of 6 mA + 1 mA offset is drawn. The Range list follows: it offers 5 mA.
            pick(t, 0, 3, VTEXFgenDriveModeCurrent);
            assertEquals(VTEXFgenDriveModeCurrent.intValue(), ask(card, "FgenGetOutputDriveMode", 1));
            waitFor(() -> Math.abs(trace(g, 0).getMaxX() - 400) < 1e-9 && Math.abs(trace(g, 0).getMaxY() - 7) < 1e-9);
            pick(t, 0, 5, VTEXFgenInternalRange5mA);
            assertEquals(0.005, ask(card, "FgenGetRange", 1));
            // The preview is clipped to the range.
            waitFor(() -> Math.abs(trace(g, 0).getMaxY() - 5) < 1e-9);

            // CH2 to Arbitrary, CH3 to Sequence; a rate can be typed or be the external clock.
            pick(t, 1, 2, VTEXFgenOutputModeArbitrary);
            assertEquals(VTEXFgenOutputModeArbitrary.intValue(), ask(card, "FgenGetChannelOutputMode", 2));
            type(t, 1, 6, "0.5");
            assertEquals(0.5, ask(card, "FgenGetArbGain", 2));
            edit(t, 1, 9, c -> find((Container) c, JFormattedTextField.class, f -> true).setValue(2.0e6));
            waitFor(() -> Double.valueOf(2.0e6).equals(t.getValueAt(1, 9)));
            assertEquals(2.0e6, ask(card, "FgenGetChannelArbSampleRate", 2));
            edit(t, 1, 9, c -> find((Container) c, JCheckBox.class, b -> true).doClick());
            waitFor(() -> Double.valueOf(-1).equals(t.getValueAt(1, 9)));
            assertEquals(-1.0, ask(card, "FgenGetChannelArbSampleRate", 2));
            assertEquals("External", edt(() -> ((JLabel) t.prepareRenderer(t.getCellRenderer(1, 9), 1, 9)).getText()));
            pick(t, 2, 2, VTEXFgenOutputModeSequence);
            assertEquals(VTEXFgenOutputModeSequence.intValue(), ask(card, "FgenGetChannelOutputMode", 3));
            // A function has no sample rate to edit.
            assertFalse(edt(() -> t.editCellAt(3, 9)));

            // Show: CH4's preview is hidden.
            edit(t, 3, 11, c -> ((JCheckBox) c).doClick());
            waitFor(() -> !g.frame.getConfigurePanel().getVisualizePanel().isChannelVisible(4));
        }
    }

    @Test
    public void advancedDialogSendsOnOkAndNothingOnCancel() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            JTable t = table(g);
            FgenCore.setDutyCycle(card, Chassis.FGEN_SLOT, 3, 30);
            FgenCore.setBurstCount(card, Chassis.FGEN_SLOT, 3, 4);
            FgenCore.setOutputFilter(card, Chassis.FGEN_SLOT, 3, true);
            JDialog d = advanced(t, 2);
            // The dialog shows what the card holds; CH3 is a standard waveform, so duty and phase too.
            waitFor(() -> Integer.valueOf(4).equals(spinner(d, 2).getValue()));
            assertEquals(30.0, edt(() -> spinner(d, 0).getValue()));
            assertTrue(edt(() -> box(d, 2).isSelected() && !box(d, 3).isSelected()));
            edt(() -> {
                spinner(d, 1).setValue(90.0);
                // Burst with an external trigger enables the burst count and the slope.
                Gui.findAll(d, JComboBox.class, b -> true).get(0).setSelectedItem(VTEXFgenOperationModeBurst);
                Gui.findAll(d, JComboBox.class, b -> true).get(1).setSelectedItem(VTEXFgenTriggerSourceExternal);
                spinner(d, 2).setValue(3);
                box(d, 0).doClick();
                box(d, 2).doClick();
                box(d, 3).doClick();
                Gui.click(Gui.button(d, "OK"));
                return null;
            });
            waitFor(() -> !d.isShowing());
            assertEquals(VTEXFgenOperationModeBurst.intValue(), ask(card, "FgenGetOperationMode", 3));
            assertEquals(3, ask(card, "FgenGetBurstCount", 3));
            assertEquals(90.0, ask(card, "FgenGetStartPhase", 3));
            assertEquals(30.0, ask(card, "FgenGetDutyCycle", 3));
            assertEquals(VTEXFgenTriggerSourceExternal.intValue(), ask(card, "FgenGetTriggerSource", 3));
            assertEquals(VTEXFgenTriggerSlopeFall.intValue(), ask(card, "FgenGetTriggerSlope", 3));
            assertEquals(false, ask(card, "FgenGetOutputFilter", 3));
            assertEquals(true, ask(card, "FgenGetOutputSense", 3));

            JDialog d4 = advanced(t, 3);
            waitFor(() -> Integer.valueOf(1).equals(spinner(d4, 2).getValue()));
            edt(() -> {
                spinner(d4, 2).setValue(7);
                Gui.click(Gui.button(d4, "Cancel"));
                return null;
            });
            waitFor(() -> !d4.isShowing());
            assertEquals(1, ask(card, "FgenGetBurstCount", 4));
            assertEquals(3, ask(card, "FgenGetBurstCount", 3));

            // While another program holds the card's lock the settings cannot be read: the dialog
            // says so and closes, so OK cannot write what it did not read.
            PlatformCore.lock(card, Chassis.FGEN_SLOT);
            JDialog d1 = advanced(t, 0);
            Gui.answer("Error Reading Advanced Settings", "OK");
            waitFor(() -> !d1.isShowing());
        }
    }

    @Test
    public void routeGoesToTheCardAndTheMonitorShowsOtherConnectionsChanges() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            JTable t = table(g);
            GlobalsPanel p = g.frame.getConfigurePanel().getGlobalsPanel();
            UpdatableComboBox<?> type = tip(p, UpdatableComboBox.class, "connect a channel");
            UpdatableComboBox<?> channel = tip(p, UpdatableComboBox.class, "is to be connected");
            int voltage = VTEXFgenRouteDmmEnumVoltage.intValue() - VTEXFgenRouteDmmEnumNone.intValue();
            edt(() -> choose(type, VTEXFgenRouteDmmEnumVoltage));
            until(() -> List.of(1, voltage).equals(route(card)));
            edt(() -> choose(channel, "CH3"));
            until(() -> List.of(3, voltage).equals(route(card)));

            // Another program changes the card; the window shows it within one monitor cycle.
            long start = System.currentTimeMillis();
            FgenCore.setBackplaneConnectedChannel(card, Chassis.FGEN_SLOT, 2, VTEXFgenRouteDmmEnumCurrent);
            FgenCore.setAmplitude(card, Chassis.FGEN_SLOT, 2, 3.5);
            FgenCore.setMarkerWidth(card, Chassis.FGEN_SLOT, 5e-6);
            UpdatableNumberField<?> width = tip(p, UpdatableNumberField.class, "pulse width");
            waitFor(() -> VTEXFgenRouteDmmEnumCurrent == type.getSelectedItem() && "CH2".equals(channel.getSelectedItem())
                    && 5e-6 == ((Number) width.getValue()).doubleValue());
            assertTrue(System.currentTimeMillis() - start < 7000);
            assertEquals(3.5, edt(() -> t.getValueAt(1, 6)));
        }
    }

    /** The first value of the card's reply to one request, asked over another connection. */
    static Object ask(final Client other, final String request, final Object... args) throws IOException {
        return reply(other, request, args).getArg(1);
    }

    private static Client.Operation reply(final Client other, final String request, final Object... args) throws IOException {
        Client.Operation r = Client.opCreate(Fgen.Resp.valueOf(request));
        other.opSendRecv(Chassis.FGEN_SLOT, new Client.Operation[]{Client.opCreate(Fgen.Req.valueOf(request), args)}, new Client.Operation[]{r});
        return r;
    }

    /** The card's analog bus route as the program reads it (FgenGetDmm): the channel, and the mode less None's value. */
    private static List<Object> route(final Client other) throws IOException {
        Client.Operation r = reply(other, "FgenGetDmm");
        return List.of(r.getArg(1), r.getArg(2));
    }

    /** The channel table once it holds the card's channels. */
    static JTable table(final Gui g) throws Exception {
        JTable t = g.frame.getConfigurePanel().getChannelSettingsPanel().getTable();
        waitFor(() -> t.getRowCount() == Chassis.FGEN_CHANNELS);
        return t;
    }

    /** Waits, on this thread, until the check (which may ask the card) holds. */
    static void until(final Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + Gui.TIMEOUT_MSEC;
        while (!check.call()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting");
            Thread.sleep(50);
        }
    }

    /** Opens the cell's editor, lets the user act on it and stops the edit if it is still open. */
    static void edit(final JTable t, final int row, final int col, final Consumer<Component> user) throws Exception {
        edt(() -> {
            assertTrue(t.editCellAt(row, col));
            user.accept(t.getEditorComponent());
            if (t.isEditing()) {
                t.getCellEditor().stopCellEditing();
            }
            return null;
        });
    }

    /** Picks an item from the cell's list, then waits until the row shows it as read back. */
    static void pick(final JTable t, final int row, final int col, final Object item) throws Exception {
        edit(t, row, col, c -> ((JComboBox<?>) c).setSelectedItem(item));
        waitFor(() -> item.equals(t.getValueAt(row, col)));
    }

    /** Types into the cell, then waits until the row shows the number as read back. */
    static void type(final JTable t, final int row, final int col, final String text) throws Exception {
        edit(t, row, col, c -> ((JTextField) c).setText(text));
        waitFor(() -> Double.valueOf(text).equals(t.getValueAt(row, col)));
    }

    /** The preview trace of a channel, by index. */
    static ITrace2D trace(final Gui g, final int index) {
        return Gui.findAll(g.frame.getConfigurePanel().getVisualizePanel(), VisualizePanel.FgenChart.class, c -> true).get(index).getTraces().first();
    }

    /** Picks an item from a list box. */
    static Void choose(final JComboBox<?> box, final Object item) {
        box.setSelectedItem(item);
        return null;
    }

    /** Clicks the row's "..."; the edit stops when its advanced dialog closes. */
    private static JDialog advanced(final JTable t, final int row) throws Exception {
        edt(() -> {
            t.editCellAt(row, 10);
            Gui.click((AbstractButton) t.getEditorComponent());
            return null;
        });
        return Gui.dialog(FgenCore.channelIndexName(row) + " Advanced Settings");
    }

    /** The dialog's spinners in order: duty, phase, burst count. */
    private static JSpinner spinner(final JDialog d, final int i) {
        return Gui.findAll(d, JSpinner.class, s -> true).get(i);
    }

    /** The dialog's check boxes in order: trigger slope, async, filter, sense. */
    private static JCheckBox box(final JDialog d, final int i) {
        return Gui.findAll(d, JCheckBox.class, b -> true).get(i);
    }

    /** The control whose tooltip holds the text. */
    static <T extends JComponent> T tip(final Container root, final Class<T> type, final String text) {
        return find(root, type, c -> null != c.getToolTipText() && c.getToolTipText().contains(text));
    }
}
