package dev.spider.pterowrapper.util;

/**
 * Формирование читаемых описаний ошибок.
 */
public final class Errors {

    private Errors() {
    }

    /** Читаемое описание ошибки: не пустое даже если {@link Throwable#getMessage()} равен null. */
    public static String describe(Throwable t) {
        if (t == null) {
            return "(no exception)";
        }
        String msg = t.getMessage();
        String type = t.getClass().getSimpleName();
        // Whitespace-only messages count as missing.
        if (msg != null && !msg.isBlank()) {
            return type + ": " + msg;
        }
        // With no usable message, the top stack frame still gives a location; the trace can be
        // empty.
        var trace = t.getStackTrace();
        if (trace.length > 0) {
            return type + " (no message) at " + trace[0];
        }
        return type + " (no message)";
    }
}
