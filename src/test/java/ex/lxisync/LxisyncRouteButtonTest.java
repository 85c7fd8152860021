package ex.lxisync;

import static ex.Gui.answer;
import static ex.Gui.click;
import static ex.Gui.dialog;
import static ex.Gui.edt;
import static ex.Gui.find;
import static ex.Gui.findAll;
import static ex.Gui.waitFor;
import static ex.spec.Lxisync.LXISYNC_DIRECTION_IN;
import static ex.spec.Lxisync.LXISYNC_DIRECTION_OUT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import ex.Client;
import ex.Gui;
import ex.spec.Fgen;
import ex.spec.FgenConstants.VTEXFgenBackplaneDestinationEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.swing.UpdatableComboBox;
import stub.Chassis;

/**
 * The route buttons beside the backplane source and event destination boxes, in the program's
 * window: the chassis controller then holds the route of the box's line.
 */
public class LxisyncRouteButtonTest {
    private static final String TITLE = "Route External Trigger";

    @Test
    public void routesTheBoxesLineInAndOutAndCancelSendsNothing() throws Exception {
        try (Gui g = new Gui(false); Client card = new Client("localhost", g.chassis.getPort())) {
            Container w = g.frame.getContentPane();
            // The trigger panel adds the source's button (IN) before the destination's (OUT).
            List<LxisyncRouteButton> route = edt(() -> findAll(w, LxisyncRouteButton.class, b -> true));

            pick(w, VTEXFgenBackplaneSourceEnum.VTEXFgenBackplaneSourceBPL3);
            ask(route.get(0), "LXI2", "OK");
            waitFor(() -> "Routed LXI2 to BPL3".equals(g.frame.getStatusLabel().getText()));
            assertEquals(2, g.chassis.controller.getRoute(3, LXISYNC_DIRECTION_IN));
            waitFor(() -> 1003 == card(card, "FgenGetBackplaneSource"));

            pick(w, VTEXFgenBackplaneDestinationEnum.VTEXFgenBackplaneDestinationBPL3);
            ask(route.get(1), "LXI5", "OK");
            waitFor(() -> "Routed BPL3 to LXI5".equals(g.frame.getStatusLabel().getText()));
            assertEquals(5, g.chassis.controller.getRoute(3, LXISYNC_DIRECTION_OUT));
            assertEquals(2, g.chassis.controller.getRoute(3, LXISYNC_DIRECTION_IN));
            waitFor(() -> 1003 == card(card, "FgenGetEventDest"));

            ask(route.get(1), "LXI7", "Cancel");
            // A route sent anyway would have been answered by now.
            Thread.sleep(500);
            assertEquals(5, g.chassis.controller.getRoute(3, LXISYNC_DIRECTION_OUT));
            assertEquals("Routed BPL3 to LXI5", edt(g.frame.getStatusLabel()::getText));
        }
    }

    /** Selects the line in the trigger box that lists it, as a user picks it. */
    private static void pick(final Container w, final Enum<?> line) throws Exception {
        edt(() -> {
            find(w, UpdatableComboBox.class, b -> line.getDeclaringClass().isInstance(b.getItemAt(0))).setSelectedItem(line);
            return null;
        });
    }

    /** Clicks the button, chooses the LXI line in its question and answers it. */
    private static void ask(final LxisyncRouteButton b, final String lxi, final String answer) throws Exception {
        click(b);
        JDialog d = dialog(TITLE);
        edt(() -> {
            find(d.getContentPane(), JComboBox.class, c -> true).setSelectedItem(lxi);
            return null;
        });
        answer(TITLE, answer);
    }

    /** The card's value of a one-value request, read over a connection of its own. */
    private static int card(final Client c, final String op) {
        Client.Operation r = Client.opCreate(Fgen.Resp.valueOf(op));
        try {
            c.opSendRecv(Chassis.FGEN_SLOT, new Client.Operation[]{Client.opCreate(Fgen.Req.valueOf(op))},
                    new Client.Operation[]{r});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (Integer) r.getArg(1);
    }
}
