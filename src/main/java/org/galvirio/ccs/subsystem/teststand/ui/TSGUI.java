/*
 * Shows the test-stand agent's published state as a two-column grid of name and value labels.
 * initGui registers a bus listener for that agent's status data. Each TSState message is handed to
 * show on the Swing event thread. show adds a row the first time a field name appears and updates
 * that row's value label on every message.
 */
package org.galvirio.ccs.subsystem.teststand.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

/**
 * The test-stand page: each field of the {@link TSState} that the test-stand agent
 * ({@value #AGENT}) publishes, by name, updated as it comes.
 */
public class TSGUI {

    /** The test-stand agent. */
    public static final String AGENT = "ts";
    private final AgentMessagingLayer messaging;
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JPanel fields = new JPanel(new GridLayout(0, 2, 12, 2));
    /**
     * Insertion order, so rows stay in the order their fields first arrived; this map is only
     * touched on the event thread.
     */
    private final Map<String, JLabel> values = new LinkedHashMap<>();

    public TSGUI(AgentMessagingLayer messaging) {
        this.messaging = messaging;
        panel.add(fields, BorderLayout.NORTH);
    }

    public Component getGuiLayout() {
        return panel;
    }

    /** Listens to the test stand's state. */
    public void initGui() {
        messaging.addStatusMessageListener(m -> {
            // The filter below admits only StatusSubsystemData from AGENT, so this cast does not
            // fail.
            StatusSubsystemData data = (StatusSubsystemData) m;
            if (data.getDataKey().equals(TSState.KEY)) {
                KeyValueDataList state = data.getEncodedData();
                SwingUtilities.invokeLater(() -> show(state));
            }
        }, BusMessageFilterFactory.messageOrigin(AGENT).and(BusMessageFilterFactory.messageClass(StatusSubsystemData.class)));
    }

    private void show(KeyValueDataList state) {
        for (KeyValueData field : state) {
            // Drops the key prefix and its one-character separator, e.g. TSState/volts becomes
            // volts; a key shorter than that throws.
            String name = field.getKey().substring(TSState.KEY.length() + 1);
            JLabel value = values.get(name);
            if (value == null) {
                value = new JLabel();
                values.put(name, value);
                fields.add(new JLabel(name));
                // The two cells of a field fill one row of the two-column grid.
                fields.add(value);
                fields.revalidate();
            }
            // A null value shows as an empty label.
            value.setText(Objects.toString(field.getValue(), ""));
        }
    }
}
