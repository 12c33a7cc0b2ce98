/*
 * Operator GUI for a testbench that overrides the autochanger actions so each one sends a named
 * command to a target module through a CommandSwingWorker, with a timeout chosen per kind of
 * motion. Every overridden action follows the same three steps: print a message to stdout, log
 * that message and the timeout through FCSCst.FCSLOG, then build a worker from command name,
 * timeout and target and call execute on it. Truck moves target the trucks module, clamp commands
 * target the clamps module, and latch commands target either one caller-given latch or the whole
 * latch group. The main method starts an agent, builds this GUI on it and shows it in a frame.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.autochanger.ui.AutochangerGUI;

/**
 * Testbench CPPM GUI for manual control of the autochanger sub-systems.
 */
public class TestbenchCPPMGUI extends AutochangerGUI {

    private static final long serialVersionUID = 5863389553168303099L;
    String stateCorrelId;
    
    /**
     * Module names used as command destinations. latchesName addresses all latches at once, while
     * closeLatch and openLatch send to the latch name given by the caller.
     */
    private final static String trucksModuleName = "autochangerTrucks";
    /**
     * Target for both clamp commands, unlockClamps and lockClamps.
     */
    private final static String clampsName = "onlineClamps";
    private final static String latchesName = "latches";
    
    /**
     * Timeout for each command, passed to CommandSwingWorker and logged as "/timeout=". Truck
     * motions get 60000, much longer than clamp and latch moves (10000) or the position update
     * (1000).
     */
    long updateTrucksPositionTimeout = 1000;
    long timeoutForTrucksMotion = 60000;
    /**
     * Opening and closing use separate fields even though both values are 10000 ms, so either
     * direction can be retuned without touching the other.
     */
    long timeoutForClosingClamps = 10000;
    long timeoutForOpeningClamps = 10000;
    long timeoutForClosingLatches = 10000;
    long timeoutForOpeningLatches = 10000;        
    

    /**
     * All three arguments go unchanged to AutochangerGUI, which holds the destination and
     * messaging layer used by the workers.
     */
    public TestbenchCPPMGUI(String name, String destination, AgentMessagingLayer aml) {
        super(name, destination, aml);
        // Runs after super(...), so it replaces whatever pane the superclass assigned with a
        // scroll pane around generalPanel.
        this.pane = new JScrollPane(generalPanel);
    }

    @Override
    public void updateTrucksPosition(){
        System.out.println("Autochanger updating Trucks position");
        FCSCst.FCSLOG.info("Autochanger updating Trucks position");
        FCSCst.FCSLOG.info("/timeout=" + updateTrucksPositionTimeout);
        (new CommandSwingWorker("updatePosition", updateTrucksPositionTimeout, trucksModuleName)).execute();
    }
    
    @Override
    public void goToHandOff() {
        System.out.println("Autochanger Trucks going to Handoff position");
        FCSCst.FCSLOG.info("Autochanger Trucks going to Handoff Position");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForTrucksMotion);
        (new CommandSwingWorker("goToHandOff", timeoutForTrucksMotion, trucksModuleName)).execute();
    }

    @Override
    public void goToStandby() {
        System.out.println("Autochanger Trucks going to Standby position");
        FCSCst.FCSLOG.info("Autochanger Trucks going to Standby Position");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForTrucksMotion);
        (new CommandSwingWorker("goToStandby", timeoutForTrucksMotion, trucksModuleName)).execute();
    }

    @Override
    public void goToOnline() {
        System.out.println("Autochanger Trucks going to Online position");
        FCSCst.FCSLOG.info("Autochanger Trucks going to Online Position");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForTrucksMotion);
        (new CommandSwingWorker("goToOnline", timeoutForTrucksMotion, trucksModuleName)).execute();
    }

    @Override
    public void unlockOnlineClamps() {
        System.out.println("Autochanger unlocking online clamps");
        FCSCst.FCSLOG.info("Autochanger unlocking online clamps");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForOpeningClamps);
        (new CommandSwingWorker("unlockClamps", timeoutForOpeningClamps, clampsName)).execute();
    }

    @Override
    public void lockOnlineClamps() {
        System.out.println("Autochanger locking online clamps");
        FCSCst.FCSLOG.info("Autochanger locking online clamps");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForClosingClamps);
        (new CommandSwingWorker("lockClamps", timeoutForClosingClamps, clampsName)).execute();
    }
    
    @Override
    public void closeLatch(String latchName) {
        System.out.println("Autochanger locking latch: " + latchName);
        FCSCst.FCSLOG.info("Autochanger locking latch: " + latchName);
        // Each timeout line is logged separately from the action message, so the two can appear
        // apart if other log output interleaves.
        FCSCst.FCSLOG.info("/timeout=" + timeoutForClosingLatches);
        (new CommandSwingWorker("close", timeoutForClosingLatches, latchName)).execute();
    }

    @Override
    public void openLatch(String latchName) {
        System.out.println("Autochanger unlocking latch: " + latchName);
        FCSCst.FCSLOG.info("Autochanger unlocking latch: " + latchName);
        FCSCst.FCSLOG.info("/timeout=" + timeoutForOpeningLatches);
        (new CommandSwingWorker("open", timeoutForOpeningLatches, latchName)).execute();
    }

    @Override
    public void closeLatches() {
        System.out.println("Autochanger locking latches.");
        FCSCst.FCSLOG.info("Autochanger locking latches.");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForClosingLatches);
        (new CommandSwingWorker("close", timeoutForClosingLatches, latchesName)).execute();
    }

    @Override
    public void openLatches() {
        System.out.println("Autochanger unlocking latches.");
        FCSCst.FCSLOG.info("Autochanger unlocking latches.");
        FCSCst.FCSLOG.info("/timeout=" + timeoutForOpeningLatches);
        (new CommandSwingWorker("open", timeoutForOpeningLatches, latchesName)).execute();
    }

    /**
     * Standalone entry point. The agent is started before the frame is shown and before initGui is
     * called.
     */
    public static void main(String[] args) {
        Agent agent = new Agent("TestbenchCPPMGUI", AgentInfo.AgentType.CONSOLE);
        agent.start();
        // The GUI takes its name from the started agent and targets the "testbenchCPPM"
        // destination with the agent's messaging access.
        TestbenchCPPMGUI t = new TestbenchCPPMGUI(agent.getName(), "testbenchCPPM", agent.getMessagingAccess());
        JFrame frame = new JFrame("Testbench CPPM GUI");
        frame.setContentPane(t.getGuiLayout());
        // pack sizes the frame to the preferred size of the layout set just before.
        frame.pack();
        frame.setVisible(true);
        // initGui runs only after the frame is visible and the agent has started, so any commands
        // it sends go through a live messaging layer.
        t.initGui();
        // EXIT_ON_CLOSE makes closing the window end the whole JVM, and the agent with it.
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }

}
