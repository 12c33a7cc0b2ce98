// Stand-in for the graphical console host (not available here): Swing thread helpers.
package org.galvirio.ccs.gconsole.util;

import javax.swing.SwingUtilities;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    /** Runs the task on the Swing event thread, later. */
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /** Runs the task on the Swing event thread: now if this is that thread, else later. */
    public static void invokeNowOrLater(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
