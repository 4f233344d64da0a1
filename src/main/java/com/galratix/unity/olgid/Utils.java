/*
 * Static text helpers for building error messages: one renders a throwable's full trace and one
 * joins strings.
 */
package com.galratix.unity.olgid;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

final class Utils {

    private Utils() {
    }

    /**
     * Returns the stack trace as printStackTrace writes it.
     */
    static String ToStringFromStackTrace(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        // printStackTrace also writes each cause's trace, so nested exceptions end up in the
        // returned text.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static String join(final String separator, final List<String> list) {
        // A null element becomes the text null, and a null list throws.
        return String.join(separator, list);
    }
}
