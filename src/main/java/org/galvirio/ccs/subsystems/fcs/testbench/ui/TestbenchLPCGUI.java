package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUI;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;

/**
 * The LPC test bench's page: the camera turned about its Z and X axes by the angle typed, the
 * LED, the gauge read, and the temperature, pressure and humidity the bench publishes.
 */
public class TestbenchLPCGUI extends GeneralGUI {

    private static final long TIMEOUT = 10000;
    private static final String MAIN = "main";

    private final StatusDataPanel statusPanel = new StatusDataPanel("LPC test bench");

    public TestbenchLPCGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        super(name, destination, messagingAccess);
        JPanel commands = new JPanel(new GridLayout(0, 1));
        commands.add(axisPanel(new LPCAxisZPanel(), "rotateCamera"));
        commands.add(axisPanel(new LPCAxisXPanel(), "rotateX"));
        JPanel others = new JPanel(new GridLayout(1, 0));
        for (String command : new String[]{"turnOnLED", "turnOffLED", "readTemperature", "readPressure", "readHygrometry"}) {
            others.add(button(command, () -> sendCommand(command, TIMEOUT, MAIN)));
        }
        commands.add(others);
        generalPanel.add(commands, BorderLayout.NORTH);
        generalPanel.add(statusPanel, BorderLayout.CENTER);
    }

    /** The axis's panel: the angle, in degrees, and the button that turns the camera by it. */
    private JPanel axisPanel(JPanel axis, String command) {
        JTextField angle = new JTextField("0", 6);
        angle.setName(command + "Angle");
        axis.add(angle);
        axis.add(button(command, () -> sendCommand(command + " " + angle.getText().trim(), TIMEOUT, MAIN)));
        axis.setBorder(javax.swing.BorderFactory.createTitledBorder(axis.toString()));
        return axis;
    }

    @Override
    protected void updateFromStatusData(KeyValueData data) {
        statusPanel.update(data.getKey(), data.getValue());
    }
}
