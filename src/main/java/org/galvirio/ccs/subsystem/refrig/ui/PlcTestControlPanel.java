/*
 * Shows the chiller PLC test agent's status and the state of its PLC. Both subpanels send their
 * commands through one CommandSender. initPanel asks the agent for its state, and the reply comes
 * back through onCommandReply to updatePanel. updatePanel and disablePanel queue their work on the
 * Swing event thread.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.SystemStatusPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcTestState;

/**
 * The page of the chiller PLC test agent: its update period and the state of the PLC under
 * test.
 */
public class PlcTestControlPanel extends JPanel implements CommandSender.ReplyHandler {

    private static final long serialVersionUID = 1L;
    private static final String CMND_GET_STATE = "getPlcTestState";

    private final CommandSender sender;
    private final SystemStatusPanel statusPanel;
    private final ChillerPlcControlPanel plcPanel;

    public PlcTestControlPanel(String agent) {
        super(new BorderLayout());
        sender = new CommandSender(agent, this);
        statusPanel = new SystemStatusPanel(sender, "MonitorControl", true);
        plcPanel = new ChillerPlcControlPanel(sender);
        add(statusPanel, BorderLayout.NORTH);
        add(plcPanel, BorderLayout.CENTER);
    }

    public void initPanel() {
        sender.sendCommand(true, null, CMND_GET_STATE);
    }

    @Override
    public void onCommandReply(Object reply, String path, String command, Object[] args) {
        // Replies to commands other than the state request are ignored here.
        if (command.equals(CMND_GET_STATE)) {
            updatePanel((ChillerPlcTestState) reply);
        }
    }

    public void updatePanel(ChillerPlcTestState state) {
        // Running this through invokeLater means the components are changed only on the event
        // thread, whichever thread delivered the reply.
        SwingUtilities.invokeLater(() -> {
            statusPanel.updatePanel(state.getTickMillis());
            plcPanel.updatePanel(state.getPlcState());
        });
    }

    public void disablePanel() {
        SwingUtilities.invokeLater(() -> {
            statusPanel.disablePanel();
            plcPanel.disablePanel();
        });
    }
}
