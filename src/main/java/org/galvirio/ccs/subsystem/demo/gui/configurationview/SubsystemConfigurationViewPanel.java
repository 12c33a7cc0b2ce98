/*
 * Shows a remote agent's configuration as one titled table per component, each with submit and
 * reset buttons, and follows later changes as a status listener. initGui has to run after
 * construction: it blocks on a getConfigurationInfo reply, builds the panels, then registers this
 * panel for the destination's StatusConfigurationInfo messages. onStatusMessage hands each
 * message's parameters, grouped by component, to the matching tables on the event thread. close
 * unregisters the listener and empties the view. Every command reply that arrives is shown in a
 * dialog.
 */
package org.galvirio.ccs.subsystem.demo.gui.configurationview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.utilities.logging.Logger;

public class SubsystemConfigurationViewPanel extends JPanel implements StatusMessageListener {

    private final static long serialVersionUID = 4483704670424943133L;
    private final static Logger log = Logger.getLogger("org.galvirio.ccs.subsystem.demo.gui.configuration");

    /**
     * A plain TreeMap filled by initializeWithConfigInfo and read by update tasks on the event
     * thread; Submit All visits components in name order.
     */
    private final Map<String, ComponentPanel> componentPanelMap = new TreeMap<>();
    private final JPanel componentsPanel;
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private final JButton submitAllButton = new JButton("Submit All");
    private final JButton commitButton = new JButton("Commit All");
    private final AgentMessagingLayer aml;
    private final ConcurrentMessagingUtils cmu;
    private final String destination;
    /**
     * Built once from dest and used both to register and to route messages to onStatusMessage.
     */
    private final Predicate<BusMessage<? extends Serializable, ?>> filterConfig;

    public SubsystemConfigurationViewPanel(AgentMessagingLayer aml, String dest) {
        super(new BorderLayout());
        this.aml = aml;
        // Built over the same messaging layer that the status listener is registered on.
        cmu = new ConcurrentMessagingUtils(aml);
        this.destination = dest;
        this.filterConfig = BusMessageFilterFactory.messageOrigin(dest)
                .and(BusMessageFilterFactory.messageClass(StatusConfigurationInfo.class));
        componentsPanel = new JPanel();
        componentsPanel.setLayout(new BoxLayout(componentsPanel, BoxLayout.Y_AXIS));
        add(new JScrollPane(componentsPanel), BorderLayout.CENTER);
        buttonPanel.add(submitAllButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // Each component submits its own edited values as a separate command with its own reply
        // dialog.
        submitAllButton.addActionListener((e) -> {
            for (ComponentPanel cp : componentPanelMap.values()) {
                cp.submitChanges();
            }
        });
        // Sends commitBulkChange with no arguments; its reply is shown like any other command's.
        commitButton.addActionListener((ActionEvent e) -> {
            new CommandWorker(SubsystemConfigurationViewPanel.this, new CommandRequest(destination, "commitBulkChange")).execute();
        });
        buttonPanel.add(commitButton);
    }

    /**
     * Blocks the calling thread until the reply arrives. Any failure, including a reply of another
     * type failing the cast, is logged as a warning; the listener is then never registered, so the
     * view stays empty and gets no updates.
     */
    void initGui() {
        Future<Object> future = cmu.sendAsynchronousCommand(new CommandRequest(destination, "getConfigurationInfo"));
        try {
            ConfigurationInfo configInfo = (ConfigurationInfo) future.get();
            initializeWithConfigInfo(configInfo);
            // Registered only after the panels exist, so each incoming message finds a panel for
            // its components.
            aml.addStatusMessageListener(this, filterConfig);
        } catch (Exception ex) {
            log.warn("unable to retrieve configuration information", ex);
        }
    }

    private void initializeWithConfigInfo(ConfigurationInfo configInfo) {
        Map<String, List<ConfigurationParameterInfo>> mapByComponentName = new TreeMap<>(ConfigurationInfo.getParameterInfoGroupByComponent(configInfo.getAllParameterInfo()));

        for (Map.Entry<String, List<ConfigurationParameterInfo>> entry : mapByComponentName.entrySet()) {
            ComponentPanel componentPanel = componentPanelMap.get(entry.getKey());
            if (componentPanel == null) {
                componentPanel = new ComponentPanel(entry.getKey());
                componentPanelMap.put(entry.getKey(), componentPanel);
                // Unlike the update path, the panel is added to the container on the calling
                // thread; on the first call, panels appear in sorted name order.
                componentsPanel.add(componentPanel);
            }

            // Runs for new and existing panels, passing that component's full parameter list to
            // its table.
            componentPanel.initializeWithConfigInfo(entry.getValue());
        }
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        // The cast relies on filterConfig admitting only StatusConfigurationInfo messages, whose
        // payload is taken to be a ConfigurationInfo.
        ConfigurationInfo configInfo = (ConfigurationInfo) msg.getObject();
        updateWithConfigInfo(configInfo);
    }

    void updateWithConfigInfo(ConfigurationInfo configInfo) {
        // Grouping happens on the listener's thread, while panel lookups and table updates run on
        // the event thread; each component named in the message is expected to have a panel.
        Map<String, List<ConfigurationParameterInfo>> mapByComponentName = ConfigurationInfo.getParameterInfoGroupByComponent(configInfo.getAllParameterInfo());
        SwingUtilities.invokeLater(() -> {
            for (Map.Entry<String, List<ConfigurationParameterInfo>> e : mapByComponentName.entrySet()) {
                componentPanelMap.get(e.getKey()).updateValues(e.getValue());
            }
        });
    }

    public void close() {
        // Unregisters first so no new messages queue updates, then clears the container and map
        // together on the event thread.
        aml.removeStatusMessageListener(this);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                componentsPanel.removeAll();
                componentPanelMap.clear();
                revalidate();
                repaint();
            }
        });

    }

    /**
     * A table of the component's parameters with the submit and reset buttons stacked in a column
     * to its east.
     */
    private class ComponentPanel extends JPanel {

        private final static long serialVersionUID = 5653132723598295156L;

        private final String componentName;

        private final ConfigurationParameterTable table = new ConfigurationParameterTable();

        private final JButton submitChangesB = new JButton("submit");
        private final JButton resetSubmissionB = new JButton("reset");

        private ComponentPanel(String componentName) {
            super(new BorderLayout());
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), componentName));
            this.componentName = componentName;
            add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            buttonPanel.add(submitChangesB, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            buttonPanel.add(resetSubmissionB, gbc);
            add(buttonPanel, BorderLayout.EAST);
        }

        private void initializeWithConfigInfo(List<ConfigurationParameterInfo> parmList) {
            table.initialize(parmList);
            // The submit listener is attached here rather than in the constructor, so the button
            // sends nothing until the panel has been initialised.
            submitChangesB.addActionListener((e) -> submitChanges());
        }

        private void updateValues(List<ConfigurationParameterInfo> parmList) {
            table.updateValues(parmList);
        }

        private void submitChanges() {
            // Copies the table's edited values into a HashMap and sends them with the component
            // name as the two submitChanges arguments.
            Map<String, Object> res = new HashMap<>(table.takeEditedValues());
            new CommandWorker(
                    this,
                    new CommandRequest(destination, "submitChanges", new Object[]{componentName, res})
            ).execute();

        }
    }

    /**
     * Sends one command on a background thread and always reports the reply in a dialog on the
     * event thread: "OK : VOID" for null, the stack trace for an Exception, and toString
     * otherwise.
     */
    private class CommandWorker extends SwingWorker<Object, Void> {

        private final Container parent;
        private final CommandRequest commandRequest;

        private CommandWorker(Container parent, CommandRequest commandRequest) {
            this.parent = parent;
            this.commandRequest = commandRequest;
        }

        @Override
        protected Object doInBackground() throws Exception {
            // Only the worker thread waits here; the event thread stays free until done runs.
            Future<Object> future = cmu.sendAsynchronousCommand(commandRequest);
            return future.get();
        }

        @Override
        protected void done() {

            Object res;
            try {
                // A failure thrown by the send or the wait surfaces here and is only logged,
                // without a dialog.
                res = get();

                String textRes = "";
                if (res == null) {
                    textRes = "OK : VOID";
                } else if (res instanceof Exception) {
                    StringWriter stackTraceWriter = new StringWriter();
                    ((Throwable) res).printStackTrace(new PrintWriter(stackTraceWriter));
                    textRes = stackTraceWriter.toString();
                } else {
                    textRes = res.toString();
                }

                JOptionPane.showMessageDialog(parent, textRes);

            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }
}
