/*
 * Holds one titled status panel for each device of the CPPM test bench and hands each out through
 * its own getter, so a tree page can list them.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import javax.swing.JPanel;

import org.galvirio.ccs.subsystems.fcs.ui.commons.GatherPanel;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;

/** The panels of the CPPM test bench's devices. */
public class TestbenchCPPMGatherPanel extends GatherPanel {

    /**
     * Each panel is created once with the instance and never replaced. Every getter therefore
     * returns the same object, and data written into it show wherever it is displayed.
     */
    private final StatusDataPanel hardwarePanel = new StatusDataPanel("CANopen hardware");
    private final StatusDataPanel plutoGatewayPanel = new StatusDataPanel("Pluto gateway");
    private final StatusDataPanel latchXminusControllerPanel = new StatusDataPanel("Latch X- controller");
    private final StatusDataPanel linearRailSlaveControllerPanel = new StatusDataPanel("Linear rail slave controller");
    private final StatusDataPanel linearRailMasterControllerPanel = new StatusDataPanel("Linear rail master controller");
    private final StatusDataPanel onlineClampXminusControllerPanel = new StatusDataPanel("Online clamp X- controller");
    private final StatusDataPanel latchPanel = new StatusDataPanel("Latch");
    private final StatusDataPanel acTrucksPanel = new StatusDataPanel("Autochanger trucks");
    private final StatusDataPanel onlineClampPanel = new StatusDataPanel("Online clamp");

    /**
     * Only this getter fulfils GatherPanel's contract. The others exist on this class alone, so
     * callers must hold a TestbenchCPPMGatherPanel to reach them.
     */
    @Override
    public JPanel getHardwarePanel() {
        return hardwarePanel;
    }

    /**
     * The getters return the panels typed as JPanel, so a caller wanting StatusDataPanel's update
     * must cast.
     */
    public JPanel getPlutoGatewayPanel() {
        return plutoGatewayPanel;
    }

    public JPanel getLatchXminusControllerPanel() {
        return latchXminusControllerPanel;
    }

    public JPanel getLinearRailSlaveControllerPanel() {
        return linearRailSlaveControllerPanel;
    }

    public JPanel getLinearRailMasterControllerPanel() {
        return linearRailMasterControllerPanel;
    }

    public JPanel getOnlineClampXminusControllerPanel() {
        return onlineClampXminusControllerPanel;
    }

    public JPanel getLatchPanel() {
        return latchPanel;
    }

    public JPanel getAcTrucksPanel() {
        return acTrucksPanel;
    }

    public JPanel getOnlineClampPanel() {
        return onlineClampPanel;
    }
}
