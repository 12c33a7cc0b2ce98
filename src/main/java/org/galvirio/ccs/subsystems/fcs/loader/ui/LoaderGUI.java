/*
 * Builds the loader's page on the general window: a grid of buttons, each sending one fixed
 * command to either the carrier or the hooks, sits above a status panel that shows each key and
 * value the window passes to updateFromStatusData.
 */
package org.galvirio.ccs.subsystems.fcs.loader.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUI;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;

/**
 * The loader's page: the carrier's moves and the hooks' commands, and the data the loader
 * publishes (carrier, hooks, sensors).
 */
public class LoaderGUI extends GeneralGUI {

    /**
     * Moves of the carrier and every hook command wait the longer timeout; only the carrier's
     * position query uses the shorter one.
     */
    private static final long MOTION_TIMEOUT = 60000;
    private static final long QUERY_TIMEOUT = 10000;
    private static final String CARRIER = "carrier";
    private static final String HOOKS = "hooks";

    private final StatusDataPanel statusPanel = new StatusDataPanel("Loader");

    public LoaderGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        super(name, destination, messagingAccess);
        // Two rows with the column count left to the layout: the ten components give five columns,
        // so the carrier's label and its four buttons fill the first row, and the hooks' label and
        // their four buttons fill the second.
        JPanel commands = new JPanel(new GridLayout(2, 0));
        commands.add(new JLabel("Carrier"));
        commands.add(button("updatePosition", () -> sendCommand("updatePosition", QUERY_TIMEOUT, CARRIER)));
        commands.add(button("goToHandOff", () -> sendCommand("goToHandOff", MOTION_TIMEOUT, CARRIER)));
        commands.add(button("goToEngaged", () -> sendCommand("goToEngaged", MOTION_TIMEOUT, CARRIER)));
        commands.add(button("goToStorage", () -> sendCommand("goToStorage", MOTION_TIMEOUT, CARRIER)));
        commands.add(new JLabel("Hooks"));
        commands.add(button("open", () -> sendCommand("open", MOTION_TIMEOUT, HOOKS)));
        commands.add(button("close", () -> sendCommand("close", MOTION_TIMEOUT, HOOKS)));
        commands.add(button("clamp", () -> sendCommand("clamp", MOTION_TIMEOUT, HOOKS)));
        commands.add(button("unclamp", () -> sendCommand("unclamp", MOTION_TIMEOUT, HOOKS)));
        generalPanel.add(commands, BorderLayout.NORTH);
        generalPanel.add(statusPanel, BorderLayout.CENTER);
    }

    @Override
    protected void updateFromStatusData(KeyValueData data) {
        // Each datum goes to the panel under its own key, whatever kind of value it carries.
        statusPanel.update(data.getKey(), data.getValue());
    }
}
