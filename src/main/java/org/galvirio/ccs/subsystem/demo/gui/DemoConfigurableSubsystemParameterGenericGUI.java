/*
 * Shows a remote agent's configuration parameters as editable text fields, with one titled box per
 * component and one label-and-field row per parameter. followConfiguration fetches the full
 * configuration and builds the boxes and rows. It then registers a status listener that feeds
 * later configuration messages to updateWithConfigInfo. Edits go back to the destination as
 * "change", "submitChanges" and "commitBulkChange" commands, each sent from its own CommandWorker.
 * The maps can be filled on the calling thread, while every Swing change is queued with
 * invokeLater and runs later on the event dispatch thread, in submission order.
 */
package org.galvirio.ccs.subsystem.demo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.utilities.logging.Logger;

public class DemoConfigurableSubsystemParameterGenericGUI extends JPanel {

    /**
     * Keyed by component name. The sorted map makes Submit All visit components in name order.
     * Entries are added only by initializeWithConfigInfo and removed only by reset.
     */
    private final Map<String, ComponentPanel> componentPanelMap = new ConcurrentSkipListMap<>();
    /**
     * Holds the ComponentPanels stacked vertically inside the scroll pane; panels are only added
     * to it from invokeLater tasks.
     */
    private final JPanel componentsPanel;
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private final JButton submitAllButton = new JButton("Submit All");
    private final JButton commitButton = new JButton("Commit All");
    /**
     * Used for the blocking initial fetch in followConfiguration and for the asynchronous sends in
     * CommandWorker.
     */
    private final ConcurrentMessagingUtils cmu;
    /**
     * Target of every command sent here, and the required origin of the status messages followed.
     */
    private final String destination;

    public DemoConfigurableSubsystemParameterGenericGUI(ConcurrentMessagingUtils cmu, String dest) {
        super(new BorderLayout());
        this.cmu = cmu;
        this.destination = dest;
        componentsPanel = new JPanel();
        componentsPanel.setLayout(new BoxLayout(componentsPanel, BoxLayout.Y_AXIS));
        add(new JScrollPane(componentsPanel), BorderLayout.CENTER);
        buttonPanel.add(submitAllButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // Each component sends its own submitChanges command through a separate worker, so the
        // components' replies arrive and are handled independently.
        submitAllButton.addActionListener((e) -> {
            for (ComponentPanel cp : componentPanelMap.values()) {
                cp.submitChanges();
            }
        });
        // Sends commitBulkChange with no arguments; as with every CommandWorker here, a dialog
        // appears only if the reply is an Exception.
        commitButton.addActionListener((ActionEvent e) -> {
            new CommandWorker(DemoConfigurableSubsystemParameterGenericGUI.this, new CommandRequest(destination, "commitBulkChange")).execute();

        });
        // Added after Submit All, so the FlowLayout places it to the right of that button.
        buttonPanel.add(commitButton);
    }

    public void initializeWithConfigInfo(ConfigurationInfo configInfo) {
        // The TreeMap copy sorts component names, and invokeLater keeps submission order, so
        // components "b" and "a" arriving together are shown as a then b; components first seen in
        // a later call are appended below existing ones.
        Map<String, List<ConfigurationParameterInfo>> mapByComponentName = new TreeMap<>(ConfigurationInfo.getParameterInfoGroupByComponent(configInfo.getAllParameterInfo()));

        for (Map.Entry<String, List<ConfigurationParameterInfo>> entry : mapByComponentName.entrySet()) {
            ComponentPanel componentPanel = componentPanelMap.get(entry.getKey());
            // The panel is registered in the map right away on the calling thread, so a later
            // update can find it even before its Swing add has run; a repeated name reuses the
            // existing panel.
            if (componentPanel == null) {
                componentPanel = new ComponentPanel(entry.getKey());
                componentPanelMap.put(entry.getKey(), componentPanel);
                final ComponentPanel newPanel = componentPanel;
                SwingUtilities.invokeLater(() -> {
                    componentsPanel.add(newPanel);
                    componentsPanel.revalidate();
                    componentsPanel.repaint();
                });
            }

            // Runs for new and existing panels alike, so calling this again rebuilds that
            // component's rows from the new list.
            componentPanel.initializeWithConfigInfo(entry.getValue());
        }
    }

    /**
     * Applies a partial list of changed parameters. Components named in it that have no panel
     * are skipped.
     */
    public void updateWithConfigInfo(List<ConfigurationParameterInfo> latestChanges) {
        // No sorting is needed here, because each entry only updates rows that already exist.
        Map<String, List<ConfigurationParameterInfo>> mapByComponentName = ConfigurationInfo.getParameterInfoGroupByComponent(latestChanges);
        for (Map.Entry<String, List<ConfigurationParameterInfo>> entry : mapByComponentName.entrySet()) {

            String componentName = entry.getKey();

            ComponentPanel componentPanel = componentPanelMap.get(componentName);
            if (componentPanel != null) {
                componentPanel.updateWithConfigInfo(entry.getValue());
            }

        }

    }

    /**
     * Fills the panels with the destination's configuration (waiting for its reply), then follows
     * the configuration it publishes on that messaging layer.
     */
    public void followConfiguration(AgentMessagingLayer messaging) throws Exception {
        // Blocks until the destination replies, and the cast expects the reply to be a
        // ConfigurationInfo. The panels are built before the listener is registered, so status
        // messages map onto panels created here.
        initializeWithConfigInfo((ConfigurationInfo) cmu.sendSynchronousCommand(new CommandRequest(destination, "getConfigurationInfo")));
        // The filter passes only StatusConfigurationInfo messages from the destination, which
        // makes the cast valid; each message's full parameter list is treated as the list of
        // changes.
        messaging.addStatusMessageListener(m -> updateWithConfigInfo(((StatusConfigurationInfo) m).getConfigurationInfo().getAllParameterInfo()),
                BusMessageFilterFactory.messageOrigin(destination).and(BusMessageFilterFactory.messageClass(StatusConfigurationInfo.class)));
    }

    /**
     * Empties the container and the map together on the event thread; a following
     * initializeWithConfigInfo then creates every panel anew.
     */
    void reset() {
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
     * One titled box per component, with a row per parameter and its own submit button.
     */
    private class ComponentPanel extends JPanel {

        private final String componentName;

        /**
         * Keyed by parameter name; the TreeMap lays the rows out alphabetically.
         */
        private final Map<String, ParameterWidgets> parametersMap = new TreeMap<>();
        private final JPanel parametersPanel = new JPanel(new GridBagLayout());
        private final JButton submitChangesButton = new JButton("submit changes for component");

        private ComponentPanel(String componentName) {
            super(new BorderLayout());
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), componentName));
            this.componentName = componentName;
            add(parametersPanel, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            buttonPanel.add(submitChangesButton);
            add(buttonPanel, BorderLayout.SOUTH);
            submitChangesButton.addActionListener((e) -> submitChanges());
        }

        private void initializeWithConfigInfo(List<ConfigurationParameterInfo> parmList) {
            for (ConfigurationParameterInfo parmInfo : parmList) {
                // put replaces any earlier widget for the same name, so re-initialising creates
                // fresh widgets; the old ones leave the screen when the layout task below clears
                // the panel.
                parametersMap.put(parmInfo.getParameterName(), new ParameterWidgets(parmInfo, componentName));
            }
            // setting layout
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Clearing first keeps a rebuild from leaving stale rows beside the new ones.
                    parametersPanel.removeAll();
                    int parmCount = 0;
                    // One constraint object is reused for every row, and only gridy changes,
                    // giving a single column; three parameters land in rows 0, 1 and 2.
                    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 10, 2);
                    for (ParameterWidgets parmWidgets : parametersMap.values()) {

                        gbc.gridx = 0;
                        gbc.gridy = parmCount;
                        gbc.weightx = 0.0;
                        parametersPanel.add(parmWidgets, gbc);
                        parmCount++;
                    }
                    parametersPanel.revalidate();
                    parametersPanel.repaint();

                }
            });

        }

        /**
         * Expects every parameter in the list to already have a widget from
         * initializeWithConfigInfo, because it is looked up by name and updated directly.
         */
        private void updateWithConfigInfo(List<ConfigurationParameterInfo> recentChanges) {

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (ConfigurationParameterInfo parmInfo : recentChanges) {
                        parametersMap.get(parmInfo.getParameterName()).updateParameterWidget(parmInfo);
                    }
                }
            });

        }

        /**
         * Sends the text of every non-empty field, changed or not, keyed by parameter name. For
         * example, fields a="5" and b="" yield {a=5}. If all fields are empty, an empty map is
         * still sent.
         */
        private void submitChanges() {
            Map<String, Object> res = new HashMap<>();
            for (ParameterWidgets parmWidgets : parametersMap.values()) {
                String text = parmWidgets.getTextField().getText();
                if (!text.isEmpty()) {
                    res.put(parmWidgets.getParameterName(), text);
                }
            }
            new CommandWorker(
                    this,
                    new CommandRequest(destination, "submitChanges", new Object[]{componentName, res})
            ).execute();

        }
    }

    /**
     * One row: a "component/parameter" label and a text field whose Enter key sends that single
     * value at once.
     */
    private class ParameterWidgets extends JPanel {

        /**
         * Plain is used for values that are not dirty, and bold for dirty ones.
         */
        private final Font myFont = new Font("Helvetica", Font.PLAIN, 12);
        private final Font changeFont = new Font("Helvetica", Font.BOLD, 12);
        private final String parameterName;

        private final JTextField textField;

        private boolean dirty;
        private final String componentName;

        private ParameterWidgets(ConfigurationParameterInfo parmInfo, String componentName) {
            this(parmInfo.getParameterName(), parmInfo.getCurrentValue(), componentName);
            // The text is already set by the other constructor; this queued call applies the
            // dirty-state styling on the event thread.
            SwingUtilities.invokeLater(() -> updateParameterWidget(parmInfo));
        }

        private ParameterWidgets(String parameterName, String currentValue, String componentName) {
            super(new GridBagLayout());
            this.parameterName = parameterName;
            this.componentName = componentName;
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 10, 2);

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0.0;
            add(new JLabel(componentName + "/" + parameterName), gbc);

            gbc.gridx = 1;
            textField = new JTextField(currentValue);
            textField.setFont(myFont);
            add(textField, gbc);
            textField.addActionListener((e) -> changeParameterValue());
        }

        /**
         * Sends component name, parameter name and the field's current text as the three arguments
         * of "change".
         */
        private void changeParameterValue() {
            new CommandWorker(
                    this,
                    new CommandRequest(destination, "change", new Object[]{componentName, parameterName, textField.getText()})
            ).execute();
        }

        public final void updateParameterWidget(ConfigurationParameterInfo parmInfo) {
            // Dirty values are shown bold and blue, and clean values plain and black.
            if (parmInfo.isDirty()) {
                textField.setFont(changeFont);
                textField.setForeground(Color.blue);
            } else {
                textField.setFont(myFont);
                textField.setForeground(Color.black);
            }

            // The document is replaced only when the value differs; a differing incoming value
            // overwrites whatever is being typed in the field.
            if (!parmInfo.getCurrentValue().equals(textField.getText())) {
                textField.setText(parmInfo.getCurrentValue());
            }

        }

        public String getParameterName() {
            return parameterName;
        }

        public JTextField getTextField() {
            return textField;
        }

        public boolean isDirty() {
            return dirty;
        }
    }

    /**
     * Sends one command off the event thread and handles its reply in done, which SwingWorker runs
     * on the event thread.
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
            // future.get blocks only the worker thread, so the GUI stays responsive while the
            // reply is awaited.
            Future<Object> future = cmu.sendAsynchronousCommand(commandRequest);
            return future.get();
        }

        @Override
        protected void done() {

            Object res;
            try {
                // If the send or the wait failed, get throws; that is only logged, with no dialog.
                // An Exception returned as the reply value takes the branch below instead.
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
                // Only Exception replies open a dialog, which shows their stack trace; null and
                // normal replies give no visible feedback.
                if (res instanceof Exception) {
                    JOptionPane.showMessageDialog(parent, textRes);
                }

            } catch (Exception ex) {
                Logger.getLogger("org.galvirio.ccs.subsystem.demo.gui").error(ex);
            }
        }
    }
}
