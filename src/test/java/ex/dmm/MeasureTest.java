package ex.dmm;

import static ex.Gui.button;
import static ex.Gui.click;
import static ex.Gui.edt;
import static ex.Gui.find;
import static ex.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import ex.Gui;
import ex.fgen.configure.ChannelSettingsTable;
import ex.spec.FgenConstants.VTEXFgenRouteDmmEnum;
import ex.swing.UpdatableComboBox;

/**
 * Measure in the analog bus section of the program's window reads the routed channel with the
 * chassis's DMM.
 */
public class MeasureTest {
    @Test
    public void measureShowsTheRoutedChannelsLevel() throws Exception {
        try (Gui g = new Gui()) {
            Container w = g.frame.getContentPane();
            JTable table = edt(() -> find(w, ChannelSettingsTable.class, t -> true));
            // CH1 on, its sine of 1 V peak-to-peak moved to 1.5 V, as its cells' editors set them.
            edt(() -> {
                table.setValueAt(true, 0, 1);
                return null;
            });
            waitFor(() -> Boolean.TRUE.equals(table.getValueAt(0, 1)));
            edt(() -> {
                table.setValueAt(1.5, 0, 7);
                return null;
            });
            waitFor(() -> Double.valueOf(1.5).equals(table.getValueAt(0, 7)));
            // CH1 is the channel box's first entry; Voltage preselects DC Volts.
            voltage(w);
            waitFor(() -> null != g.chassis.fgen.busSignal());
            AbstractButton measure = edt(() -> button(w, "Measure"));
            JTextField result = edt(() -> find(measure.getParent(), JTextField.class, f -> true));
            click(measure);
            waitFor(() -> !result.getText().isEmpty());
            // The stand-in DMM is of revision B: 7.5 digits, on the 10 V range.
            assertEquals("1.500000 V", edt(result::getText));
        }
    }

    @Test
    public void withoutDmmTheStatusLineSaysSo() throws Exception {
        try (Gui g = new Gui(false)) {
            Container w = g.frame.getContentPane();
            voltage(w);
            click(edt(() -> button(w, "Measure")));
            waitFor(() -> g.frame.getStatusLabel().getText().endsWith("No DMM was found."));
        }
    }

    /** Selects Voltage in the analog bus connection box. */
    private static void voltage(final Container w) throws Exception {
        edt(() -> {
            find(w, UpdatableComboBox.class, b -> b.getItemAt(0) instanceof VTEXFgenRouteDmmEnum)
                    .setSelectedItem(VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumVoltage);
            return null;
        });
    }
}
