package org.galvirio.ccs.subsystem.power.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * Methods to be implemented by control classes that supply a control panel.
 */
public interface Control {
    
    /**
     * Method to get the control panel.
     * 
     * @param commandSender sender used by the panel to send commands
     * @return control panel that allows user to send commands
     */
    public JPanel getControlPanel(CommandSender commandSender);
    
    /**
     * Method to initialize the control panel.
     */
    public void initControlPanel();
    
    /**
     * Method to allow updating of the control panel based on received data.
     * 
     * @param data data to update the control panel to the correct settings
     */
    public void updateControlPanel(Object data);
    
    /**
     * Method that disables the power supply system.
     */
    public void disableSystem();    
    
    /**
     * Method to obtain the StatusMessageListener that goes with the control
     * 
     * @return the status message listener of this control
     */
    public StatusMessageListener getListener();
}
