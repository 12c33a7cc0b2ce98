/*
 * Holds no state; its constructor ignores both arguments.
 */
package org.galvirio.ccs.subsystem.common.ui.jas;

public class MonitorView {

    public MonitorView(int depth, boolean horiz) {
    }
}
