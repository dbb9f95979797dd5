package com.oracle.webservices.impl.util;

import java.util.ArrayList;
import java.util.List;

/*
 * Helpers of the web-services layer for looking through an exception's cause chain.
 */
public final class WsUtil {

    private WsUtil() {
    }

    /**
     * The classes along the cause chain of t, t's own first.
     */
    public static List<Class<? extends Throwable>> findNestedThrowableClasses(Throwable t) {
        List<Class<? extends Throwable>> classes = new ArrayList<Class<? extends Throwable>>();
        // A null t yields an empty list. A class appears once for each place it holds in the
        // chain.
        for (; t != null; t = t.getCause()) {
            classes.add(t.getClass());
        }
        return classes;
    }

    /**
     * The first throwable of the given class along the cause chain of t, or null.
     */
    public static <T extends Throwable> T getNestedThrowable(Throwable t, Class<T> type) {
        // Subclasses of type match too, and the match nearest t wins.
        for (; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        // Also returned when t is null.
        return null;
    }
}
