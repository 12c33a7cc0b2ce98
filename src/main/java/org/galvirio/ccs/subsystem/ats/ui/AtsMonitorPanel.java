package org.galvirio.ccs.subsystem.ats.ui;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvirio.ccs.subsystem.ats.data.AtsState;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * The ATS control panel: the tick period the agent publishes in its {@link AtsState}, and a field
 * whose "Set" sends {@code setTickMillis}. It is disabled while the agent is away.
 */
public class AtsMonitorPanel extends JPanel {

    private final CommandSender sender;
    private final JLabel tick = new JLabel("----");
    private final JTextField newTick = new JTextField(6);
    private final JButton set = new JButton("Set");

    public AtsMonitorPanel(CommandSender sender) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.sender = sender;
        add(new JLabel("Tick period (ms):"));
        add(tick);
        add(new JLabel("   New period (ms):"));
        add(newTick);
        add(set);
        set.addActionListener(e -> setTick());
        newTick.addActionListener(e -> setTick());
        setSubsystem(sender.getAgent());
        disableSystem();
    }

    private void setTick() {
        try {
            sender.sendCommand(null, "setTickMillis", Integer.parseInt(newTick.getText().trim()));
        } catch (NumberFormatException x) {
            newTick.setText("");
        }
    }

    /** Shows the agent's state; the panel is enabled again. */
    public void updateSystemStatus(AtsState state) {
        tick.setText(Integer.toString(state.getTickMillis()));
        newTick.setEnabled(true);
        set.setEnabled(true);
    }

    public void disableSystem() {
        tick.setText("----");
        newTick.setEnabled(false);
        set.setEnabled(false);
    }

    /** Titles the panel with the agent's name. */
    public void setSubsystem(String name) {
        setBorder(BorderFactory.createTitledBorder(name));
    }
}
