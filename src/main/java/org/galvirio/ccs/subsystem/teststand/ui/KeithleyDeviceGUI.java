package org.galvirio.ccs.subsystem.teststand.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;

/**
 * The page of the test stand's Keithley picoammeter (component {@code keithley} of the agent
 * {@value TSGUI#AGENT}): "Set" sends the voltage or the range typed beside it, then the current
 * is read, as "Read" does.
 */
public class KeithleyDeviceGUI {

    private static final String KEITHLEY = TSGUI.AGENT + "/keithley";
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JTextField voltage = new JTextField("0", 8);
    private final JTextField range = new JTextField("2e-8", 8);
    private final JButton setVoltage = new JButton("Set");
    private final JButton setRange = new JButton("Set");
    private final JButton read = new JButton("Read");
    private final JLabel current = new JLabel(" ");

    public KeithleyDeviceGUI() {
        JPanel rows = new JPanel(new GridLayout(0, 3, 8, 4));
        rows.add(new JLabel("Voltage (V)"));
        rows.add(voltage);
        rows.add(setVoltage);
        rows.add(new JLabel("Range (A)"));
        rows.add(range);
        rows.add(setRange);
        rows.add(new JLabel("Current (A)"));
        rows.add(current);
        rows.add(read);
        panel.add(rows, BorderLayout.NORTH);
    }

    public Component getGuiLayout() {
        return panel;
    }

    /** Makes the buttons send their commands, on the bus access of the program's windows. */
    public void initGui() {
        setVoltage.addActionListener(e -> send("setVoltage " + voltage.getText().trim()));
        setRange.addActionListener(e -> send("setRange " + range.getText().trim()));
        read.addActionListener(e -> send(null));
    }

    /** Sends the command line, if any, then reads the current. */
    private void send(String command) {
        ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(Agent.getEnvironmentMessagingAccess());
        new SwingWorker<Object, Void>() {
            @Override
            protected Object doInBackground() throws Exception {
                if (command != null) {
                    cmu.sendSynchronousCommand(new CommandRequest(KEITHLEY, command));
                }
                return cmu.sendSynchronousCommand(new CommandRequest(KEITHLEY, "readCurrent"));
            }

            @Override
            protected void done() {
                try {
                    current.setText(String.valueOf(get()));
                } catch (Exception x) {
                    current.setText("Failed: " + (x.getCause() == null ? x : x.getCause()).getMessage());
                }
            }
        }.execute();
    }
}
