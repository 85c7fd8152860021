package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection to a chassis. Every exchange sends a batch of requests to the module in one
 * slot and reads one reply per request. Exchanges are serialized, since the monitor thread and the
 * panels' workers share one client.
 * <p>
 * Wire format, big-endian as DataOutputStream writes it:
 * <ul>
 * <li>request frame: int slot, int count, then count operations;</li>
 * <li>reply frame: int count, then count operations, one per request and in the same order;</li>
 * <li>operation: int opcode, int argument count, then the arguments as tagged values;</li>
 * <li>tagged value: one tag byte, then the payload: 0 null (none), 1 Integer (int), 2 Double
 * (double), 3 Boolean (byte 0 or 1), 4 String (int byte length, UTF-8 bytes), 5 short[], 6 int[]
 * and 7 double[] (int length, then the elements).</li>
 * </ul>
 * A reply operation carries the opcode of the response template (the complement of the request's)
 * and the template's arguments, the return code first.
 */
public class Client implements Closeable {
    private static final int TIMEOUT_MSEC = 30000;

    private static final int TAG_NULL = 0;
    private static final int TAG_INTEGER = 1;
    private static final int TAG_DOUBLE = 2;
    private static final int TAG_BOOLEAN = 3;
    private static final int TAG_STRING = 4;
    private static final int TAG_SHORTS = 5;
    private static final int TAG_INTS = 6;
    private static final int TAG_DOUBLES = 7;

    public interface OperationTemplate {
        int getOpcode();

        Class<?>[] getArgs();

        int getRetIndex();

        Object getRetVal();
    }

    public interface IntValue {
        int intValue();
    }

    public interface DoubleValue {
        double doubleValue();
    }

    /**
     * A response whose return code, the argument at the template's getRetIndex(), is not the
     * template's getRetVal().
     */
    public static class RetvalException extends IOException {
        private static final long serialVersionUID = 1L;
        private final Integer retval;

        public RetvalException(final OperationTemplate template, final Integer retval) {
            super(String.format("%s returned %d", template, retval));
            this.retval = retval;
        }

        public Integer getRetval() {
            return retval;
        }
    }

    /**
     * A request or response built on a template; its argument array has one place per class that
     * the template lists.
     */
    public static class Operation {
        private final OperationTemplate template;
        private final Object[] args;

        public Operation(final OperationTemplate template) {
            this.template = template;
            this.args = new Object[null == template.getArgs() ? 0 : template.getArgs().length];
        }

        public OperationTemplate getTemplate() {
            return template;
        }

        public Object getArg(final int i) {
            return args[i];
        }

        public void setArg(final int i, final Object value) {
            args[i] = value;
        }
    }

    public static Operation opCreate(final OperationTemplate template, final Object... args) {
        Operation o = new Operation(template);
        for (int i = 0; i < args.length; i++) {
            o.setArg(i, args[i]);
        }
        return o;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Client(final String host, final int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MSEC);
        socket.setSoTimeout(TIMEOUT_MSEC);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Sends every request in one frame and fills every response from the reply, in order. Only
     * when all are filled is the first response with a wrong return code thrown as a
     * RetvalException.
     */
    public synchronized void opSendRecv(final int slot, final Operation[] reqs, final Operation[] resps) throws IOException {
        out.writeInt(slot);
        out.writeInt(reqs.length);
        for (Operation o : reqs) {
            writeOperation(out, o.getTemplate().getOpcode(), o.args);
        }
        out.flush();

        int count = in.readInt();
        Object[][] replies = new Object[count][];
        int[] opcodes = new int[count];
        for (int i = 0; i < count; i++) {
            opcodes[i] = in.readInt();
            replies[i] = readArgs(in);
        }
        if (count != resps.length) {
            throw new IOException(String.format("%d replies to %d requests", count, resps.length));
        }
        RetvalException first = null;
        for (int i = 0; i < count; i++) {
            Operation r = resps[i];
            OperationTemplate t = r.getTemplate();
            if (opcodes[i] != t.getOpcode()) {
                throw new IOException(String.format("Reply 0x%08x does not match %s", opcodes[i], t));
            }
            if (replies[i].length != r.args.length) {
                throw new IOException(String.format("Reply %s has %d arguments, not %d", t, replies[i].length, r.args.length));
            }
            System.arraycopy(replies[i], 0, r.args, 0, r.args.length);
            if (null == first && t.getRetIndex() >= 0 && !t.getRetVal().equals(r.args[t.getRetIndex()])) {
                first = new RetvalException(t, (Integer) r.args[t.getRetIndex()]);
            }
        }
        if (null != first) {
            throw first;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void writeOperation(final DataOutputStream out, final int opcode, final Object[] args) throws IOException {
        out.writeInt(opcode);
        out.writeInt(args.length);
        for (Object a : args) {
            writeValue(out, a);
        }
    }

    public static Object[] readArgs(final DataInputStream in) throws IOException {
        Object[] args = new Object[in.readInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = readValue(in);
        }
        return args;
    }

    public static void writeValue(final DataOutputStream out, final Object v) throws IOException {
        if (null == v) {
            out.writeByte(TAG_NULL);
        } else if (v instanceof Integer) {
            out.writeByte(TAG_INTEGER);
            out.writeInt((Integer) v);
        } else if (v instanceof Double) {
            out.writeByte(TAG_DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof Boolean) {
            out.writeByte(TAG_BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof String) {
            byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte(TAG_STRING);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof short[]) {
            short[] a = (short[]) v;
            out.writeByte(TAG_SHORTS);
            out.writeInt(a.length);
            for (short s : a) {
                out.writeShort(s);
            }
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            out.writeByte(TAG_INTS);
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else if (v instanceof double[]) {
            double[] a = (double[]) v;
            out.writeByte(TAG_DOUBLES);
            out.writeInt(a.length);
            for (double d : a) {
                out.writeDouble(d);
            }
        } else {
            throw new IOException("Cannot send a " + v.getClass().getName());
        }
    }

    public static Object readValue(final DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case TAG_NULL:
                return null;
            case TAG_INTEGER:
                return in.readInt();
            case TAG_DOUBLE:
                return in.readDouble();
            case TAG_BOOLEAN:
                return in.readBoolean();
            case TAG_STRING: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case TAG_SHORTS: {
                short[] a = new short[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readShort();
                }
                return a;
            }
            case TAG_INTS: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case TAG_DOUBLES: {
                double[] a = new double[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readDouble();
                }
                return a;
            }
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }
}
