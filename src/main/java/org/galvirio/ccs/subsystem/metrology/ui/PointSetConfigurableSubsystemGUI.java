/*
 * A Swing panel that shows a point table for one agent and writes edited points back to it. Once
 * initGui registers it, the first metrology agent reported by presence events becomes the target.
 * Its configuration is then loaded off the event thread, and the table and Send button are updated
 * on it. Send reads the table on the event thread, then runs the submit and commit commands in the
 * background, and rolls back pending changes on failure. Every label and table update goes through
 * invokeLater.
 */
package org.galvirio.ccs.subsystem.metrology.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyAgentProperties;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyConfig;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * The point list of the metrology agent (the first agent on the bus with the property
 * {@code metrologyType}), which its point-list scan visits: a row per point, Point0 to Point149,
 * with its X and Y (mm), read from the agent's configuration parameters {@code pointsX} and
 * {@code pointsY} of its {@code Positioner}. "Send" submits the rows whose X and Y are both
 * given, in order, as those two parameters, and commits them.
 */
public class PointSetConfigurableSubsystemGUI implements AgentPresenceListener {

    static final String POSITIONER = "Positioner", POINTS_X = "pointsX", POINTS_Y = "pointsY";
    private final AgentMessagingLayer agentMessagingLayer;
    /**
     * Only the X and Y columns are editable; the point name in column 0 is fixed.
     */
    private final DefaultTableModel points = new DefaultTableModel(new Object[]{"Point", "X (mm)", "Y (mm)"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column > 0;
        }
    };
    private final JTable table = new JTable(points);
    private final JButton send = new JButton("Send");
    private final JLabel status = new JLabel(" ");
    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * Written under the lock in connected, but read without it by background tasks and
     * event-thread lambdas.
     */
    private volatile String agentName;

    public PointSetConfigurableSubsystemGUI(AgentMessagingLayer agentMessagingLayer) {
        this.agentMessagingLayer = agentMessagingLayer;
        for (MetrologyConfig.pointset_states point : MetrologyConfig.pointset_states.values()) {
            // One row per enum constant, in declaration order. Coordinates stay blank until load
            // fills them.
            points.addRow(new Object[]{point.name(), "", ""});
        }
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(send, BorderLayout.WEST);
        bottom.add(status, BorderLayout.CENTER);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        // Send is enabled only after a successful load, so a failed load leaves it disabled.
        send.setEnabled(false);
        send.addActionListener(e -> sendPoints());
    }

    public JComponent getGuiLayout() {
        return panel;
    }

    /** Waits for the metrology agent, then shows its point list. */
    public void initGui() {
        // Nothing is loaded until this registration is made.
        agentMessagingLayer.getAgentPresenceManager().addAgentPresenceListener(this);
    }

    @Override
    public synchronized void connected(AgentInfo... agents) {
        for (AgentInfo agent : agents) {
            // Only the first matching agent is taken; any later agent, in this call or later ones,
            // is ignored.
            if (agentName == null && agent.hasAgentProperty(MetrologyAgentProperties.METROLOGY_TYPE_AGENT_PROPERTY)) {
                agentName = agent.getName();
                // Runs the blocking command off the presence callback thread.
                CompletableFuture.runAsync(this::load);
            }
        }
    }

    private void load() {
        try {
            // A reply of another type throws ClassCastException, which is reported through the
            // catch below.
            ConfigurationInfo info = (ConfigurationInfo) command("getConfigurationInfo");
            double[] x = values(info, POINTS_X), y = values(info, POINTS_Y);
            SwingUtilities.invokeLater(() -> {
                for (int row = 0; row < points.getRowCount(); row++) {
                    // A row is filled only when both arrays reach it. For example, an x of length
                    // 3 and a y of length 2 fill rows 0 and 1 and blank the rest.
                    boolean given = row < x.length && row < y.length;
                    points.setValueAt(given ? String.valueOf(x[row]) : "", row, 1);
                    points.setValueAt(given ? String.valueOf(y[row]) : "", row, 2);
                }
                send.setEnabled(true);
                status.setText("Point list of " + agentName);
            });
        } catch (Exception x) {
            showStatus("No point list from " + agentName + ": " + x);
        }
    }

    private static double[] values(ConfigurationInfo info, String parameter) {
        String text = info.getCurrentValuesFor(POSITIONER).get(parameter);
        // The parameter's current value text is converted to a double array.
        return (double[]) InputConversionEngine.convertArgToType(text, double[].class);
    }

    private void sendPoints() {
        if (table.isEditing()) {
            // Commits a cell still being edited so that its typed text is included.
            table.getCellEditor().stopCellEditing();
        }
        List<String> x = new ArrayList<>(), y = new ArrayList<>();
        for (int row = 0; row < points.getRowCount(); row++) {
            String px = points.getValueAt(row, 1).toString().trim(), py = points.getValueAt(row, 2).toString().trim();
            // Rows with either cell blank are skipped, and later rows move up. If only rows 0 and
            // 2 are filled, they go out as the first and second points.
            if (!px.isEmpty() && !py.isEmpty()) {
                x.add(px);
                y.add(py);
            }
        }
        CompletableFuture.runAsync(() -> {
            try {
                // The cell text is sent as typed, for example "[1.5,2]", without being parsed
                // here.
                command("submitChange", POSITIONER, POINTS_X, "[" + String.join(",", x) + "]");
                command("submitChange", POSITIONER, POINTS_Y, "[" + String.join(",", y) + "]");
                // Runs only if both submits succeeded; any failure among the three goes to the
                // catch.
                command("commitBulkChange");
                showStatus("Sent " + x.size() + " points to " + agentName);
            } catch (Exception ex) {
                try {
                    // Discards whatever was already submitted. A failure here is kept as
                    // suppressed, so the first error's message is the one shown.
                    command("dropSubmittedChanges");
                } catch (Exception dropEx) {
                    ex.addSuppressed(dropEx);
                }
                showStatus("Point list refused: " + ex.getMessage());
            }
        });
    }

    private Object command(String name, Object... args) {
        try {
            // Blocks the calling thread until the reply arrives, so every caller runs it off the
            // event thread.
            return new ConcurrentMessagingUtils(agentMessagingLayer).sendSynchronousCommand(new CommandRequest(agentName, name, args));
        } catch (Exception x) {
            // Rethrown unchecked with the cause's message, which is what the status text shows.
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    private void showStatus(String text) {
        // Keeps every label update on the event thread.
        SwingUtilities.invokeLater(() -> status.setText(text));
    }
}
