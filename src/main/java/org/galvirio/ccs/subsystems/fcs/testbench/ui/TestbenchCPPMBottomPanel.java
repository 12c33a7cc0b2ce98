/*
 * Builds the navigation tree for the CPPM testbench bottom panel, wrapping each panel that a
 * TestbenchCPPMGatherPanel supplies in a tree node. createNodes puts six device panels under a
 * "CANopen devices" branch, then adds three more panels directly under the given root, in that
 * order.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import javax.swing.tree.DefaultMutableTreeNode;

import org.galvirio.ccs.subsystems.fcs.ui.commons.BottomPanel;

/**
 * Concrete {@link BottomPanel} class for the testbench Autochanger GUI. 
 */
public class TestbenchCPPMBottomPanel extends BottomPanel {
    
    private static final long serialVersionUID = 5272497254463284807L;

    public TestbenchCPPMBottomPanel(TestbenchCPPMGatherPanel gatherPanel, String title) {
        super(gatherPanel, title);
    }
    
    @Override
    public void createNodes(DefaultMutableTreeNode top) {
        // If the constructor was given no gather panel, a default TestbenchCPPMGatherPanel is
        // created here so the getters below have something to call.
        if(gatherPanel == null) {
            gatherPanel = new TestbenchCPPMGatherPanel();
        }
        
        DefaultMutableTreeNode registers = new DefaultMutableTreeNode("CANopen devices");
        registers.add(new DefaultMutableTreeNode(gatherPanel.getHardwarePanel()));
        // These casts assume gatherPanel is a TestbenchCPPMGatherPanel, so any other kind of panel
        // stored in the field would throw ClassCastException.
        registers.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getPlutoGatewayPanel()));
        registers.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getLatchXminusControllerPanel()));
        registers.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getLinearRailSlaveControllerPanel()));
        registers.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getLinearRailMasterControllerPanel()));
        registers.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getOnlineClampXminusControllerPanel()));
        top.add(registers);
        top.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getLatchPanel()));
        top.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getAcTrucksPanel()));
        top.add(new DefaultMutableTreeNode(((TestbenchCPPMGatherPanel) gatherPanel).getOnlineClampPanel()));
    }
    
}
