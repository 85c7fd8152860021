package ex.spec;

import ex.Client;

/**
 * Holds the request and response templates for the chassis operations that every module answers
 * (lock, unlock, reset, self test, serial) and the chassis controller's uptime.
 */
public class Platform {
    private Platform() {}

    /**
     * Each opcode is 0x010000 plus the entry's position in this list.
     */
    public enum Req implements Client.OperationTemplate {
        // Req Ops
        PlatformLock(0x010000),
        PlatformUnlock(0x010001),
        PlatformReset(0x010002, Integer.class),
        PlatformSelfTest(0x010003),
        PlatformGetModuleSerial(0x010004),
        PlatformGetUptime(0x010005);

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Req(int opcode) {
            this(opcode, (Class<?>[])null);
        }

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
        PlatformLock(0xfffeffff, 0, 0, Integer.class),
        PlatformUnlock(0xfffefffe, 0, 0, Integer.class),
        PlatformReset(0xfffefffd, 0, 0, Integer.class),
        PlatformSelfTest(0xfffefffc, 0, 0, Integer.class, Integer.class, String.class),
        PlatformGetModuleSerial(0xfffefffb, 0, 0, Integer.class, String.class),
        PlatformGetUptime(0xfffefffa, 0, 0, Integer.class, Double.class);

        public static final int
            // PlatformSelfTest Op
            PlatformSelfTest_code = 1,
            PlatformSelfTest_message = 2,
            // PlatformGetModuleSerial Op
            PlatformGetModuleSerial_serial = 1,
            // PlatformGetUptime Op (milliseconds since power-on)
            PlatformGetUptime_msec = 1;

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
