/*
 * Builds a Swing page whose buttons call abstract command methods and whose read-only field and
 * status table are filled from key/value status data. The constructor lays out the buttons, then
 * the field, in a grid above the status panel. Each record passed to updateFromStatusData reaches
 * the status panel under its key. Only trucks' records also set the position field.
 */
package org.galvirio.ccs.subsystems.fcs.autochanger.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutoChangerTrucks;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUI;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;

/**
 * The autochanger's page: buttons for the trucks' moves, the online clamps and the latches, the
 * trucks' position, and the data the autochanger publishes. A subclass sends the commands where
 * its autochanger takes them.
 */
public abstract class AutochangerGUI extends GeneralGUI {

    private final JTextField trucksPosition = new JTextField(10);
    private final StatusDataPanel statusPanel = new StatusDataPanel("Autochanger");

    public AutochangerGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        super(name, destination, messagingAccess);
        // Zero rows with four columns lets the grid grow rows as cells are added: 8 buttons, 4
        // latch buttons, the label and the field make 14 cells, so 4 rows with the last one half
        // filled.
        JPanel commands = new JPanel(new GridLayout(0, 4));
        commands.add(button("Update position", this::updateTrucksPosition));
        commands.add(button("Go to handoff", this::goToHandOff));
        commands.add(button("Go to standby", this::goToStandby));
        commands.add(button("Go to online", this::goToOnline));
        commands.add(button("Lock online clamps", this::lockOnlineClamps));
        commands.add(button("Unlock online clamps", this::unlockOnlineClamps));
        commands.add(button("Close latches", this::closeLatches));
        commands.add(button("Open latches", this::openLatches));
        // Each of the two latch names gets a close and an open button. The loop variable is a new
        // variable on each pass, so each lambda keeps the name it was made with.
        for (String latch : new String[]{"latchXminus", "latchXplus"}) {
            commands.add(button("Close " + latch, () -> closeLatch(latch)));
            commands.add(button("Open " + latch, () -> openLatch(latch)));
        }
        commands.add(new JLabel("Trucks position"));
        trucksPosition.setName("trucksPosition");
        // The field only shows what the status data bring; the user cannot type into it.
        trucksPosition.setEditable(false);
        commands.add(trucksPosition);
        generalPanel.add(commands, BorderLayout.NORTH);
        generalPanel.add(statusPanel, BorderLayout.CENTER);
    }

    @Override
    protected void updateFromStatusData(KeyValueData data) {
        // Only the trucks' data carry the position. The driver position is shown as String.valueOf
        // renders it.
        if (data.getValue() instanceof StatusDataPublishedByAutoChangerTrucks) {
            trucksPosition.setText(String.valueOf(((StatusDataPublishedByAutoChangerTrucks) data.getValue()).getDriverPosition()));
        }
        // Every record, trucks' or not, also goes to the status panel, keyed by the record's key.
        statusPanel.update(data.getKey(), data.getValue());
    }

    /**
     * Each abstract method is what one button runs. closeLatch and openLatch get the latch name of
     * the button that was pressed.
     */
    public abstract void updateTrucksPosition();

    public abstract void goToHandOff();

    public abstract void goToStandby();

    public abstract void goToOnline();

    public abstract void lockOnlineClamps();

    public abstract void unlockOnlineClamps();

    public abstract void closeLatch(String latchName);

    public abstract void openLatch(String latchName);

    public abstract void closeLatches();

    public abstract void openLatches();
}
