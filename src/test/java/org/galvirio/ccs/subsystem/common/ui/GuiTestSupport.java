package org.galvirio.ccs.subsystem.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** The waits and Swing look-ups that the tests of the pages, windows and agents share. */
public final class GuiTestSupport {

    /** How long a test waits for an agent or a page, unless it names its own deadline. */
    public static final long DEADLINE_MILLIS = 15_000;

    private GuiTestSupport() {
    }

    /** Waits until the condition holds; fails "timed out" after {@link #DEADLINE_MILLIS}. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(DEADLINE_MILLIS, "timed out", condition);
    }

    /** Waits until the condition holds; fails with that message after {@link #DEADLINE_MILLIS}. */
    public static void waitFor(String failure, BooleanSupplier condition) throws InterruptedException {
        waitFor(DEADLINE_MILLIS, failure, condition);
    }

    /** Waits until the condition holds, asking it again every 50 ms; fails with that message after the deadline. */
    public static void waitFor(long deadlineMillis, String failure, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + deadlineMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError(failure);
            }
            Thread.sleep(50);
        }
    }

    /** What the call returns, run on the Swing thread; what it throws comes back in an IllegalStateException. */
    public static <T> T onEdt(Callable<T> call) {
        Object[] out = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out[0] = call.call();
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
            });
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    /** The components of the type at any depth inside the container (itself aside), in the order it holds them. */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                out.add(type.cast(k));
            }
            if (k instanceof Container) {
                out.addAll(find((Container) k, type));
            }
        }
        return out;
    }

    /** The first component of the type that matches inside the container, or null. */
    public static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        return find(c, type).stream().filter(p).findFirst().orElse(null);
    }

    /** The value of a field of the object, private ones too: a panel's own component. */
    public static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The menu item at the end of that path of texts, searched below the menu element; or null. */
    public static JMenuItem find(MenuElement m, String... path) {
        for (MenuElement e : m.getSubElements()) {
            if (!(e instanceof JMenuItem)) {
                JMenuItem in = find(e, path);
                if (in != null) {
                    return in;
                }
            } else if (((JMenuItem) e).getText().equals(path[0])) {
                return path.length == 1 ? (JMenuItem) e : find(e, Arrays.copyOfRange(path, 1, path.length));
            }
        }
        return null;
    }

    /** The first window or component of the type that matches, in all the windows, read on the Swing thread; or null. */
    public static <T extends Component> T shown(Class<T> type, Predicate<T> p) {
        return onEdt(() -> {
            for (Window w : Window.getWindows()) {
                T t = type.isInstance(w) && p.test(type.cast(w)) ? type.cast(w) : find(w, type, p);
                if (t != null) {
                    return t;
                }
            }
            return null;
        });
    }
}
