package org.galvirio.ccs.subsystem.ccob.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * This interface is the API that provides access to the control panel objects.
 */
public interface Control {

    /**
     * Takes any event object, so each implementation must check which event types it handles.
     */
    public void updateControlPanel(Object evt);

    public void disableSystem();

    public JPanel getControlPanel(CommandSender cmdSender);

    public void setSubsystems(String name);

    public StatusMessageListener getListener();

}
