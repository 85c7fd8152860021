package ex.swing;

import static ex.Gui.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import ex.Client;
import ex.Gui;
import ex.fgen.FgenCore;
import ex.fgen.configure.ConfigurePanel;
import ex.spec.Fgen;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import stub.Chassis;

/**
 * Showing values read from the card in the updatable boxes and fields, and refilling the channel
 * boxes, sends nothing back to the card.
 */
public class UpdatableTest {
    @Test
    public void showingAReadingAndRefillingSendNothing() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            ConfigurePanel cp = g.frame.getConfigurePanel();
            edt(() -> {
                cp.stopMonitor();
                return null;
            });
            // A monitor round reads the card while another program changes it, and shows the
            // reading after the next change: the panel refills its channel boxes and shows it.
            FgenCore.Globals reading = FgenCore.Globals.getInstance();
            set(card, 5000.0, VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL5, VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall, 3, 2);
            reading.get(card, Chassis.FGEN_SLOT);
            set(card, 7000.0, VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL6, VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise, 4, 3);
            edt(() -> {
                cp.getGlobalsPanel().init(FgenCore.Capabilities.getInstance(), reading);
                return null;
            });
            // The rate field, the panel's first number field, shows the reading.
            assertEquals(5000.0, edt(() -> Gui.find(cp.getGlobalsPanel(), UpdatableNumberField.class, f -> true).getValue()));
            // Anything sent would have reached the card by now.
            Thread.sleep(1000);
            assertEquals(7000.0, card(card, "FgenGetTriggerRate"));
            assertEquals(VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL6.intValue(), card(card, "FgenGetBackplaneSource"));
            assertEquals(VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise.intValue(), card(card, "FgenGetEventSlope"));
            assertEquals(4, card(card, "FgenGetMarkerSource"));
            assertEquals(3, card(card, "FgenGetEventSourceChannel"));
        }
    }

    private static void set(final Client c, final double rate, final VTEXFgenBackplaneSourceEnum in,
            final VTEXFgenTriggerSlopeEnum eventSlope, final int markerSource, final int eventChannel) throws IOException {
        int slot = Chassis.FGEN_SLOT;
        FgenCore.setInternalRate(c, slot, rate);
        FgenCore.setBackplaneTriggerSource(c, slot, in);
        FgenCore.setEventSlope(c, slot, eventSlope);
        FgenCore.setMarkerSource(c, slot, markerSource);
        FgenCore.setEventSourceChannel(c, slot, eventChannel);
    }

    /** The card's value of a one-value request. */
    private static Object card(final Client c, final String op) throws IOException {
        Client.Operation r = Client.opCreate(Fgen.Resp.valueOf(op));
        c.opSendRecv(Chassis.FGEN_SLOT, new Client.Operation[]{Client.opCreate(Fgen.Req.valueOf(op))},
                new Client.Operation[]{r});
        return r.getArg(1);
    }
}
