/*
 * Stand-in, not product code: a plain stand-in for the chassis controller in slot 0 (a device).
 */
package stub;

import ex.spec.FgenErrors;
import ex.spec.Lxisync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chassis controller: it keeps the routes between the backplane trigger lines and the
 * external LXI trigger lines. Each backplane line has at most one route per direction, so routing
 * a backplane line again in the same direction replaces its old route. The route table is printed
 * after every change.
 */
public class ControllerCard implements Card {
    private static final int BACKPLANE_LINES = 8;
    private static final int NONE = -1;

    /** The LXI line routed to or from each backplane line, by direction code; NONE when unrouted. */
    private final int[][] routes = new int[2][BACKPLANE_LINES];

    public ControllerCard() {
        clear();
    }

    @Override
    public synchronized Object[] answer(final int opcode, final Object[] args) throws Fault {
        if (opcode != Lxisync.Req.LxisyncRouteTrigger.getOpcode()) {
            throw new Fault(Chassis.NOT_SUPPORTED);
        }
        int bpl = (Integer) args[Lxisync.Req.LxisyncRouteTrigger_backplane];
        int lxi = (Integer) args[Lxisync.Req.LxisyncRouteTrigger_lxi];
        int direction = (Integer) args[Lxisync.Req.LxisyncRouteTrigger_direction];
        if (bpl < 0 || bpl >= BACKPLANE_LINES || lxi < 0 || lxi >= Lxisync.LXI_LINES
                || (direction != Lxisync.LXISYNC_DIRECTION_IN && direction != Lxisync.LXISYNC_DIRECTION_OUT)) {
            throw new Fault(FgenErrors.FWFGEN_E_INVALID_VALUE);
        }
        routes[direction][bpl] = lxi;
        printRoutes();
        return new Object[0];
    }

    /**
     * For tests: the LXI line routed to (Lxisync.LXISYNC_DIRECTION_IN) or from
     * (LXISYNC_DIRECTION_OUT) a backplane line, or -1 when it has no route in that direction.
     */
    public synchronized int getRoute(final int backplaneLine, final int direction) {
        return routes[direction][backplaneLine];
    }

    @Override
    public synchronized void reset() {
        clear();
        printRoutes();
    }

    private void clear() {
        for (int[] r : routes) {
            Arrays.fill(r, NONE);
        }
    }

    /**
     * Prints the route table as one line, such as "controller routes: LXI2->BPL3, BPL3->LXI5".
     */
    private void printRoutes() {
        List<String> l = new ArrayList<>();
        for (int bpl = 0; bpl < BACKPLANE_LINES; bpl++) {
            if (routes[Lxisync.LXISYNC_DIRECTION_IN][bpl] != NONE) {
                l.add(String.format("LXI%d->BPL%d", routes[Lxisync.LXISYNC_DIRECTION_IN][bpl], bpl));
            }
            if (routes[Lxisync.LXISYNC_DIRECTION_OUT][bpl] != NONE) {
                l.add(String.format("BPL%d->LXI%d", bpl, routes[Lxisync.LXISYNC_DIRECTION_OUT][bpl]));
            }
        }
        System.out.println("controller routes: " + (l.isEmpty() ? "none" : String.join(", ", l)));
    }
}
