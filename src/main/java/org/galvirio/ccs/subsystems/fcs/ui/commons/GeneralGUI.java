package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.time.Duration;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystems.fcs.FCSCst;

/**
 * A filter changer page: it drives the agent named by its destination, over the bus access it
 * is given. Its commands are sent in the background and their replies shown at its foot; once
 * {@link #initGui()} ran, the status data the agent publishes reach
 * {@link #updateFromStatusData} on the Swing thread. The page is {@link #pane}, around
 * {@link #generalPanel}.
 */
public abstract class GeneralGUI implements InterfaceGeneralGUI, StatusMessageListener {

    /** Sends a command line to the agent, or to a component of it, and shows its reply. */
    public class CommandSwingWorker extends SwingWorker<Object, Object> {

        private final String cmdLine;
        private final String cmdDestination;
        private final long cmdTimeout;

        public CommandSwingWorker(String cmdLine, long timeout) {
            this.cmdLine = cmdLine;
            this.cmdDestination = destination;
            this.cmdTimeout = timeout;
        }

        public CommandSwingWorker(String cmdLine, long timeout, String componentName) {
            this.cmdLine = cmdLine;
            this.cmdDestination = destination + "/" + componentName;
            this.cmdTimeout = timeout;
        }

        @Override
        protected Object doInBackground() {
            FCSCst.FCSLOG.info(name + ": sending " + cmdLine + " to " + cmdDestination);
            try {
                return new ConcurrentMessagingUtils(messagingAccess).sendSynchronousCommand(
                        new CommandRequest(cmdDestination, cmdLine), Duration.ofMillis(cmdTimeout));
            } catch (Exception x) {
                return x;
            }
        }

        @Override
        protected void done() {
            Object reply;
            try {
                reply = get();
            } catch (Exception x) {
                reply = x;
            }
            boolean error = reply instanceof Throwable;
            String text = error ? "Error: " + ((Throwable) reply).getMessage() : reply == null ? "OK" : String.valueOf(reply);
            if (error) {
                FCSCst.FCSLOG.warning(name + ": " + cmdLine + " to " + cmdDestination + " failed", (Throwable) reply);
            }
            replyLabel.setForeground(error ? Color.RED : Color.BLACK);
            replyLabel.setText(cmdLine + ": " + text);
        }
    }

    protected final String name;
    protected final String destination;
    protected final AgentMessagingLayer messagingAccess;
    protected final JPanel generalPanel = new JPanel(new BorderLayout());
    protected final JLabel replyLabel = new JLabel(" ");
    public JComponent pane = generalPanel;

    public GeneralGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        this.name = name;
        this.destination = destination;
        this.messagingAccess = messagingAccess;
        replyLabel.setName("reply");
        generalPanel.add(replyLabel, BorderLayout.SOUTH);
    }

    /** Starts listening to the status data of the agent. */
    public void initGui() {
        messagingAccess.addStatusMessageListener(this, BusMessageFilterFactory.messageOrigin(destination)
                .and(BusMessageFilterFactory.messageClass(StatusSubsystemData.class)));
    }

    public JComponent getGuiLayout() {
        return pane;
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        KeyValueData data = ((StatusSubsystemData) msg).getObject();
        SwingUtilities.invokeLater(() -> updateFromStatusData(data));
    }

    /** Shows a datum the agent published; called on the Swing thread. */
    protected abstract void updateFromStatusData(KeyValueData data);

    @Override
    public void sendCommand(String commandLine, long timeout) {
        new CommandSwingWorker(commandLine, timeout).execute();
    }

    @Override
    public void sendCommand(String commandLine, long timeout, String componentName) {
        new CommandSwingWorker(commandLine, timeout, componentName).execute();
    }
}
