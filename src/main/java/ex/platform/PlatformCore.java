package ex.platform;

import ex.Client;
import ex.Client.Operation;
import ex.Client.RetvalException;
import ex.spec.FgenErrors;
import ex.spec.Platform.Req;
import ex.spec.Platform.Resp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import static ex.Client.opCreate;

/**
 * The chassis calls that every module's panel shares, and lookups of the spec enums by code.
 */
public class PlatformCore {
    /**
     * Slot of the chassis controller, which answers the requests that name no module.
     */
    private static final int CONTROLLER_SLOT = 0;

    private PlatformCore() {}

    /**
     * Returns the constant whose intValue is code, or null.
     */
    public static <T extends Client.IntValue> T valueOf(final T[] values, final int code) {
        for (T v : values) {
            if (v.intValue() == code) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose doubleValue equals value, or null.
     */
    public static <T extends Client.DoubleValue> T valueOf(final T[] values, final double value) {
        return valueOf(values, value, 0.0);
    }

    /**
     * Returns the first constant whose doubleValue lies within tolerance of value, or null.
     */
    public static <T extends Client.DoubleValue> T valueOf(final T[] values, final double value, final double tolerance) {
        for (T v : values) {
            if (Math.abs(v.doubleValue() - value) <= tolerance) {
                return v;
            }
        }
        return null;
    }

    /**
     * The message of the root cause, such as the IOException inside a worker's
     * ExecutionException. A return code is shown with the error's name where
     * FgenErrors has one.
     */
    public static String getMessage(final Throwable t) {
        Throwable c = t;
        while (null != c.getCause() && c != c.getCause()) {
            c = c.getCause();
        }
        if (c instanceof RetvalException) {
            String name = errorName(((RetvalException) c).getRetval());
            return null == name ? c.getMessage() : String.format("%s (%s)", c.getMessage(), name);
        }
        return null == c.getMessage() ? c.toString() : c.getMessage();
    }

    private static String errorName(final Integer code) {
        for (Field f : FgenErrors.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && !f.getName().endsWith("_BASE") && code.equals(f.get(null))) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // Public constants only; none is refused.
            }
        }
        return null;
    }

    public static class SelfTestResult {
        public int code;
        public String message;
    }

    public static void lock(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.PlatformLock)},
                new Operation[]{opCreate(Resp.PlatformLock)});
    }

    public static void unlock(final Client client, final int slot) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.PlatformUnlock)},
                new Operation[]{opCreate(Resp.PlatformUnlock)});
    }

    public static void reset(final Client client, final int slot, final int chassis) throws IOException {
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.PlatformReset, chassis)},
                new Operation[]{opCreate(Resp.PlatformReset)});
    }

    public static SelfTestResult selfTest(final Client client, final int slot) throws IOException {
        Operation resp = opCreate(Resp.PlatformSelfTest);
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.PlatformSelfTest)},
                new Operation[]{resp});
        SelfTestResult result = new SelfTestResult();
        result.code = (Integer) resp.getArg(Resp.PlatformSelfTest_code);
        result.message = (String) resp.getArg(Resp.PlatformSelfTest_message);
        return result;
    }

    public static String getModuleSerial(final Client client, final int slot) throws IOException {
        Operation resp = opCreate(Resp.PlatformGetModuleSerial);
        client.opSendRecv(slot,
                new Operation[]{opCreate(Req.PlatformGetModuleSerial)},
                new Operation[]{resp});
        return (String) resp.getArg(Resp.PlatformGetModuleSerial_serial);
    }

    /**
     * The time since the chassis powered on, as a Date of that many milliseconds.
     */
    public static Date uptime(final Client client) throws IOException {
        Operation resp = opCreate(Resp.PlatformGetUptime);
        client.opSendRecv(CONTROLLER_SLOT,
                new Operation[]{opCreate(Req.PlatformGetUptime)},
                new Operation[]{resp});
        return new Date((long) (double) (Double) resp.getArg(Resp.PlatformGetUptime_msec));
    }
}
