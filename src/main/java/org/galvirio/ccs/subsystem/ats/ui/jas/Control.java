/*
 * Defines what a subsystem control supplies: a panel built around a command sender, which then
 * receives status objects, subsystem names and disable calls.
 */
package org.galvirio.ccs.subsystem.ats.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

public interface Control {

    void updateControlPanel(Object obj);

    void disableSystem();

    public JPanel getControlPanel(CommandSender sndr);

    void setSubsystems(String name);

    public StatusMessageListener getListener();
}
