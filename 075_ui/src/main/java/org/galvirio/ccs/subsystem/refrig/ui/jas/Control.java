package org.galvirio.ccs.subsystem.refrig.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.gconsole.plugins.monitor.TabbedView;
import org.galvirio.ccs.messaging.StatusMessageListener;

/**
 * Base level class for the control panels of the system, the subclasses represent the UI that
 * allows the user to interact with their particular item, also allowing the system to listen to 
 * messages coming from that particular item
 */
public abstract class Control {

    /**
     * Package-private and never assigned in this class, so it stays null until code in this
     * package sets it.
     */
    TabbedView view;

    abstract JPanel getControlPanel(CommandSender sender);

    abstract void initControlPanel();

    abstract void updateControlPanel(Object status);

    abstract void disableSystem();

    abstract StatusMessageListener getListener();
}
