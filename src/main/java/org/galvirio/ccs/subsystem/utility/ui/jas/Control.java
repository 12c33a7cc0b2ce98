/*
 * Contract for a control component that builds a Swing panel wired to a command sender.
 */
package org.galvirio.ccs.subsystem.utility.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

public interface Control {
    public JPanel getControlPanel(CommandSender cmdSender);
    public void initControlPanel();
    /**
     * The message arrives as Object, so implementations must check its type themselves.
     */
    public void updateControlPanel(Object message);
    public void disableSystem();
    
    public StatusMessageListener getListener();
}
