/*
 * Stand-in, not product code: a plain stand-in for the instrument chassis (a device), so that the
 * soft front panel can run and be tested without hardware. It speaks the wire format of ex.Client
 * on loopback and reuses that class's encoding.
 */
package stub;

import ex.Client;
import ex.spec.Dmm;
import ex.spec.Fgen;
import ex.spec.Lxisync;
import ex.spec.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in chassis: slot 0 holds the chassis controller, slot 1 the function generator card
 * with four channels and slot 3 the internal DMM card. Every request is printed as one line.
 * <p>
 * Start it with {@code java ... stub.Chassis [port [serial]]}; tests build it in-process and call
 * {@link #start(int)} with port 0 for a free port.
 */
public class Chassis implements AutoCloseable {
    public static final int DEFAULT_PORT = 7411;
    public static final int FGEN_SLOT = 1;
    public static final int DMM_SLOT = 3;
    public static final int FGEN_CHANNELS = 4;
    public static final String DEFAULT_SERIAL = "FG1000123";

    /** The answer to every other connection while a slot is locked. */
    public static final int LOCKED = -1163067351;
    /** The answer of an empty slot. */
    public static final int NO_MODULE = -1;
    /** The answer to a request that the card in the slot does not know. */
    public static final int NOT_SUPPORTED = ex.spec.FgenErrors.FWFGEN_E_NOT_SUPPORTED;

    private static final int SLOTS = 256;

    private final Card[] cards = new Card[SLOTS];
    private final String[] serials = new String[SLOTS];
    private final Object[] lockOwners = new Object[SLOTS];
    private final Map<Integer, Client.OperationTemplate> requests = new HashMap<>();
    private final Map<Integer, Client.OperationTemplate> responses = new HashMap<>();
    private final long powerOn = System.currentTimeMillis();
    private final List<Socket> sockets = new ArrayList<>();
    private ServerSocket server = null;

    public final ControllerCard controller;
    public final FgenCard fgen;

    /**
     * A chassis with the controller, the function generator card with the given serial and, when
     * withDmm is set, the internal DMM card.
     */
    public Chassis(final String fgenSerial, final boolean withDmm) {
        for (Client.OperationTemplate[] ts : new Client.OperationTemplate[][]{
                Fgen.Req.values(), Platform.Req.values(), Dmm.Req.values(), Lxisync.Req.values()}) {
            for (Client.OperationTemplate t : ts) {
                requests.put(t.getOpcode(), t);
            }
        }
        for (Client.OperationTemplate[] ts : new Client.OperationTemplate[][]{
                Fgen.Resp.values(), Platform.Resp.values(), Dmm.Resp.values(), Lxisync.Resp.values()}) {
            for (Client.OperationTemplate t : ts) {
                responses.put(t.getOpcode(), t);
            }
        }
        controller = new ControllerCard();
        fgen = new FgenCard(FGEN_CHANNELS);
        cards[0] = controller;
        serials[0] = "CTRL0001";
        cards[FGEN_SLOT] = fgen;
        serials[FGEN_SLOT] = fgenSerial;
        if (withDmm) {
            cards[DMM_SLOT] = new DmmCard(fgen);
            serials[DMM_SLOT] = "DMM0001";
        }
    }

    /**
     * Listens on loopback at port (0 for a free one) and serves each connection on a thread of its
     * own. Returns the port.
     */
    public int start(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "chassis-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) {
                s.close();
            }
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                Thread t = new Thread(() -> serve(s), "chassis-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    /**
     * Reads request frames until the connection closes, then releases its locks.
     */
    private void serve(final Socket s) {
        final Object connection = new Object();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int slot = in.readInt();
                int count = in.readInt();
                int[] opcodes = new int[count];
                Object[][] args = new Object[count][];
                for (int i = 0; i < count; i++) {
                    opcodes[i] = in.readInt();
                    args[i] = Client.readArgs(in);
                }
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    Client.writeOperation(out, ~opcodes[i], answer(connection, slot, opcodes[i], args[i]));
                }
                out.flush();
            }
        } catch (IOException e) {
            // The connection closed.
        } finally {
            synchronized (this) {
                for (int i = 0; i < SLOTS; i++) {
                    if (lockOwners[i] == connection) {
                        lockOwners[i] = null;
                    }
                }
            }
            synchronized (sockets) {
                sockets.remove(s);
            }
        }
    }

    /**
     * Answers one request of a connection with the reply's arguments, the return code first.
     */
    synchronized Object[] answer(final Object connection, final int slot, final int opcode, final Object[] args) {
        Client.OperationTemplate resp = responses.get(~opcode);
        Object[] reply = new Object[null == resp ? 1 : resp.getArgs().length];
        int code = 0;
        try {
            Object[] values = dispatch(connection, slot, opcode, args);
            System.arraycopy(values, 0, reply, 1, Math.min(values.length, reply.length - 1));
        } catch (Card.Fault f) {
            code = f.code;
        } catch (RuntimeException e) {
            code = ex.spec.FgenErrors.FWFGEN_E_INVALID_VALUE;
        }
        reply[0] = code;
        Client.OperationTemplate req = requests.get(opcode);
        System.out.printf("slot %d %s %s -> %d%n", slot, null == req ? String.format("0x%08x", opcode) : req,
                describe(args), code);
        return reply;
    }

    private Object[] dispatch(final Object connection, final int slot, final int opcode, final Object[] args) throws Card.Fault {
        if (slot < 0 || slot >= SLOTS || null == cards[slot]) {
            throw new Card.Fault(NO_MODULE);
        }
        if (null != lockOwners[slot] && lockOwners[slot] != connection) {
            throw new Card.Fault(LOCKED);
        }
        if (opcode == Platform.Req.PlatformLock.getOpcode()) {
            lockOwners[slot] = connection;
        } else if (opcode == Platform.Req.PlatformUnlock.getOpcode()) {
            lockOwners[slot] = null;
        } else if (opcode == Platform.Req.PlatformReset.getOpcode()) {
            cards[slot].reset();
        } else if (opcode == Platform.Req.PlatformSelfTest.getOpcode()) {
            return new Object[]{0, "Self test passed"};
        } else if (opcode == Platform.Req.PlatformGetModuleSerial.getOpcode()) {
            return new Object[]{serials[slot]};
        } else if (opcode == Platform.Req.PlatformGetUptime.getOpcode() && slot == 0) {
            return new Object[]{(double) (System.currentTimeMillis() - powerOn)};
        } else {
            return cards[slot].answer(opcode, args);
        }
        return new Object[0];
    }

    private static String describe(final Object[] args) {
        List<String> l = new ArrayList<>();
        for (Object a : args) {
            if (a instanceof short[]) {
                l.add("short[" + ((short[]) a).length + "]");
            } else if (a instanceof int[]) {
                l.add(Arrays.toString((int[]) a));
            } else if (a instanceof double[]) {
                l.add(Arrays.toString((double[]) a));
            } else {
                l.add(String.valueOf(a));
            }
        }
        return l.toString();
    }

    public static void main(final String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Chassis c = new Chassis(args.length > 1 ? args[1] : DEFAULT_SERIAL, true);
        c.start(port);
        System.out.printf("Stand-in chassis on 127.0.0.1:%d: controller in slot 0, function generator (%d channels) in slot %d, DMM in slot %d%n",
                c.getPort(), FGEN_CHANNELS, FGEN_SLOT, DMM_SLOT);
        // The serving threads are daemons; this one keeps the process up until it is stopped.
        Thread.currentThread().join();
    }
}
