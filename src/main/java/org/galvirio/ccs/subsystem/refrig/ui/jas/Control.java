package org.galvirio.ccs.subsystem.refrig.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * Base level class for the control panels of the system, the subclasses represent the UI that
 * allows the user to interact with their particular item, also allowing the system to listen to 
 * messages coming from that particular item
 */
public interface Control {

    JPanel getControlPanel(CommandSender sender);

    void initControlPanel();

    void updateControlPanel(Object status);

    void disableSystem();

    StatusMessageListener getListener();
}
