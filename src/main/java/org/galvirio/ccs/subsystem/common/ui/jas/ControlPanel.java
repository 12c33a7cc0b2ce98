/*
 * Abstract base for a control panel bound to a monitor view: it stores the view it is given and
 * leaves building, initialising, updating and disabling the Swing panel, and supplying a status
 * listener, to subclasses.
 */
package org.galvirio.ccs.subsystem.common.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.gconsole.plugins.monitor.AbstractMonitorView;
import org.galvirio.ccs.messaging.StatusMessageListener;

public abstract class ControlPanel {

    AbstractMonitorView view;

    public void setView(AbstractMonitorView view) {
        this.view = view;
    }

    public AbstractMonitorView getView() {
        return view;
    }

    public abstract JPanel getControlPanel(String name);

    public abstract void initControlPanel();

    public abstract void updateControlPanel(Object result);

    public abstract void disableControlPanel();

    public abstract StatusMessageListener getListener();
}
