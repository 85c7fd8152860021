package ex.spec;

import ex.Client;

/**
 * Holds the request and response templates for the chassis controller's LXI trigger operations,
 * which route trigger signals between the backplane trigger lines (BPL0 to BPL7) and the external
 * trigger lines of the LXI trigger bus (LXI0 to LXI7). The controller answers them in slot 0.
 */
public class Lxisync {
    private Lxisync() {}

    /**
     * The number of lines on the LXI trigger bus, LXI0 to LXI7.
     */
    public static final int LXI_LINES = 8;

    /**
     * Codes of the LxisyncRouteTrigger direction argument. IN drives the backplane line from the
     * LXI line; OUT drives the LXI line from the backplane line.
     */
    public static final int
        LXISYNC_DIRECTION_IN = 0,
        LXISYNC_DIRECTION_OUT = 1;

    /**
     * Each opcode is 0x030000 plus the entry's position in this list.
     */
    public enum Req implements Client.OperationTemplate {
        // Req Ops
        LxisyncRouteTrigger(0x030000, Integer.class, Integer.class, Integer.class);

        public static final int
            // LxisyncRouteTrigger Op (backplane line 0..7, LXI line 0..7, LXISYNC_DIRECTION_ code)
            LxisyncRouteTrigger_backplane = 0,
            LxisyncRouteTrigger_lxi = 1,
            LxisyncRouteTrigger_direction = 2;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Req(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }
    }

    /**
     * Each Resp entry pairs with the Req entry of the same name, and its opcode is the bitwise
     * complement of the request opcode.
     */
    public enum Resp implements Client.OperationTemplate {
        // Resp Ops
        LxisyncRouteTrigger(0xfffcffff, 0, 0, Integer.class);

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() { return opcode; }
        public final Class<?>[] getArgs() { return args; }
        public final int getRetIndex() { return retIndex; }
        public final Object getRetVal() { return retVal; }
    }
}
