package ex.lxisync;

import static ex.Client.opCreate;
import static ex.platform.PlatformCore.getMessage;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.spec.Lxisync;
import ex.spec.Lxisync.Req;
import ex.spec.Lxisync.Resp;
import ex.swing.UpdatableComboBox;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * A button that routes a trigger between the backplane line selected in its box and an external
 * line of the LXI trigger bus, which it asks for when clicked. The route is made by the chassis
 * controller.
 */
public class LxisyncRouteButton extends JButton {
    private static final long serialVersionUID = 1L;

    /**
     * Slot of the chassis controller, which keeps the routes.
     */
    private static final int CONTROLLER_SLOT = 0;

    /**
     * In both backplane enums None is 0 and BPLn is this base plus n.
     */
    private static final int BPL_BASE = 1000;
    private static final int BPL_LINES = 8;

    /**
     * IN routes an external trigger onto the backplane line; OUT routes the backplane line to an
     * external trigger.
     */
    public enum Direction {
        IN, OUT
    }

    private final Sfp sfpCalls;
    private final UpdatableComboBox<?> box;
    private final Direction direction;
    private String[] lxiLineNames = null;
    private String lastLxiLine = null;

    /**
     * The box holds VTEXFgenBackplaneSourceEnum items for IN and VTEXFgenBackplaneDestinationEnum
     * items for OUT.
     */
    public LxisyncRouteButton(final Sfp sfpCalls, final UpdatableComboBox<?> box, final Direction direction) {
        super("Route...");
        this.sfpCalls = sfpCalls;
        this.box = box;
        this.direction = direction;
        setPreferredSize(new Dimension(getPreferredSize().width, 20));
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                route();
            }
        });
    }

    /**
     * "LXI0" to "LXI7", the choices of the question; a line's index is its number.
     */
    private String[] getLxiLineNames() {
        if (lxiLineNames == null) {
            lxiLineNames = new String[Lxisync.LXI_LINES];
            for (int i = 0; i < lxiLineNames.length; i++) {
                lxiLineNames[i] = "LXI" + i;
            }
        }
        return lxiLineNames;
    }

    /**
     * Asks for the LXI line and sends the route off the event thread. Sends nothing when no
     * backplane line is selected or the question is cancelled.
     */
    private void route() {
        Object item = box.getSelectedItem();
        final int bpl = item instanceof Client.IntValue ? ((Client.IntValue) item).intValue() - BPL_BASE : -1;
        if (bpl < 0 || bpl >= BPL_LINES) {
            sfpCalls.statusWarning("No backplane line is selected; select one of BPL0 to BPL7 to route it");
            return;
        }
        final String bplName = "BPL" + bpl;
        String question = direction == Direction.IN
                ? "Route which external trigger line to " + bplName + "?"
                : "Route " + bplName + " to which external trigger line?";
        String[] names = getLxiLineNames();
        String choice = (String) JOptionPane.showInputDialog(this, question, "Route External Trigger",
                JOptionPane.QUESTION_MESSAGE, null, names, null == lastLxiLine ? names[0] : lastLxiLine);
        if (choice == null) {
            return;
        }
        lastLxiLine = choice;
        final int lxi = Arrays.asList(names).indexOf(choice);
        final String description = direction == Direction.IN
                ? choice + " to " + bplName
                : bplName + " to " + choice;
        final int code = direction == Direction.IN ? Lxisync.LXISYNC_DIRECTION_IN : Lxisync.LXISYNC_DIRECTION_OUT;

        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                sfpCalls.getConnectedClient().opSendRecv(CONTROLLER_SLOT,
                        new Operation[]{opCreate(Req.LxisyncRouteTrigger, bpl, lxi, code)},
                        new Operation[]{opCreate(Resp.LxisyncRouteTrigger)});
                return null;
            }

            @Override
            protected void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    sfpCalls.statusInfo("Routed " + description);
                } catch (InterruptedException e) {
                    sfpCalls.statusWarning("Interrupted while routing " + description + ": " + e.getMessage());
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to route " + description + ": " + getMessage(e));
                }
            }
        }.execute();
    }
}
