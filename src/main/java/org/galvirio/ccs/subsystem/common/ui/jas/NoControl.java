/*
 * A ControlPanel that does nothing: it returns a new empty JPanel on each call, ignores
 * initialisation, updates, disabling and status messages, and returns itself as the listener.
 */
package org.galvirio.ccs.subsystem.common.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.StatusMessageListener;

public class NoControl extends ControlPanel implements StatusMessageListener {

    public void onStatusMessage(StatusMessage msg) {
    }

    @Override
    public JPanel getControlPanel(String name) {
        return new JPanel();
    }

    @Override
    public void initControlPanel() {
    }

    @Override
    public void updateControlPanel(Object result) {
    }

    @Override
    public void disableControlPanel() {
    }

    @Override
    public StatusMessageListener getListener() {
        return this;
    }

}
