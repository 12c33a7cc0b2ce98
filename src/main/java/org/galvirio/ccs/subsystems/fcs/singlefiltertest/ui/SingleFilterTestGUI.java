/*
 * Builds the single-filter test bench's page: a grid of buttons, a label for the trucks' location,
 * and a status panel. Bench buttons send their command to the agent itself, while autochanger
 * buttons send theirs to its autochanger component. Every published datum goes to the status
 * panel, and autochanger status data also refresh the location label.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByBasicAutoChanger;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUI;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;

/**
 * The single-filter test bench's page: the bench's sequences, the autochanger's moves and
 * latches, the trucks' location and the data the bench publishes.
 */
public class SingleFilterTestGUI extends GeneralGUI {

    /**
     * Timeouts are in milliseconds and become a Duration in GeneralGUI. A whole sequence gets
     * 300000, which is 5 minutes, a single motion 60000, which is 1 minute, and a query 10000,
     * which is 10 seconds.
     */
    private static final long SEQUENCE_TIMEOUT = 300000;
    private static final long MOTION_TIMEOUT = 60000;
    private static final long QUERY_TIMEOUT = 10000;
    /**
     * This component name is appended to the destination, giving destination + "/autochanger".
     */
    private static final String AUTOCHANGER = "autochanger";

    private final JLabel trucksLocation = new JLabel("?");
    private final StatusDataPanel statusPanel = new StatusDataPanel("Single filter test");

    public SingleFilterTestGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        super(name, destination, messagingAccess);
        // Zero rows with five columns lets rows grow as needed. The bench and autochanger rows
        // each hold a label plus four buttons, and the third row holds only the location label
        // pair.
        JPanel commands = new JPanel(new GridLayout(0, 5));
        commands.add(new JLabel("Bench"));
        commands.add(button("updateStateWithSensors", () -> sendCommand("updateStateWithSensors", QUERY_TIMEOUT)));
        commands.add(button("locateFilter", () -> sendCommand("locateFilter", QUERY_TIMEOUT)));
        commands.add(button("goToInitialState", () -> sendCommand("goToInitialState", SEQUENCE_TIMEOUT)));
        commands.add(button("executeSequence1", () -> sendCommand("executeSequence1", SEQUENCE_TIMEOUT)));
        commands.add(new JLabel("Autochanger"));
        commands.add(button("goToStandby", () -> sendCommand("goToStandby", MOTION_TIMEOUT, AUTOCHANGER)));
        commands.add(button("goToStandback", () -> sendCommand("goToStandback", MOTION_TIMEOUT, AUTOCHANGER)));
        // The button's text differs from the command it sends: "openLatches" sends
        // openLatchesAtStandby.
        commands.add(button("openLatches", () -> sendCommand("openLatchesAtStandby", MOTION_TIMEOUT, AUTOCHANGER)));
        commands.add(button("closeLatches", () -> sendCommand("closeLatchesAtStandby", MOTION_TIMEOUT, AUTOCHANGER)));
        commands.add(new JLabel("Trucks location"));
        trucksLocation.setName("trucksLocation");
        commands.add(trucksLocation);
        // GeneralGUI already placed the reply label at SOUTH, so the page stacks commands, status
        // and then the reply.
        generalPanel.add(commands, BorderLayout.NORTH);
        generalPanel.add(statusPanel, BorderLayout.CENTER);
    }

    @Override
    protected void updateFromStatusData(KeyValueData data) {
        // Data of any other type skip the location label but still reach the status panel.
        if (data.getValue() instanceof StatusDataPublishedByBasicAutoChanger) {
            trucksLocation.setText(String.valueOf(((StatusDataPublishedByBasicAutoChanger) data.getValue()).getTrucksLocation()));
        }
        statusPanel.update(data.getKey(), data.getValue());
    }
}
