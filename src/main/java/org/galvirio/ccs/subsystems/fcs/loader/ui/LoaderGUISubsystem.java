/*
 * Drives the loader from a Swing console by turning panel actions into named commands for the
 * loader subsystem or its clamp and carrier modules, and by routing status samples from the bus to
 * the matching panel updates. Status is ignored until the panel is built. While the console is not
 * yet initialized, an arriving sample may trigger a getFullState request, and the reply carrying
 * that request's correlation id supplies the configuration that builds the GUI and sets
 * initialized. Commands run on background SwingWorkers that block until a reply comes or the
 * timeout ends.
 */
package org.galvirio.ccs.subsystems.fcs.loader.ui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByHardware;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoader;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoaderCarrier;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoaderClamp;
import org.galvirio.ccs.subsystems.fcs.loader.config.LoaderConfig;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUISubsystem;

/**
 * The LoaderGUIModule is responsible for command requests.
 *
 */
public class LoaderGUISubsystem extends GeneralGUISubsystem {
 
    /**
     * Appended after a slash to the destination to address the clamp module, e.g.
     * testbenchLPSC/clamp when run from main.
     */
    private static final String clampModuleName = "clamp";
    /**
     * Appended after a slash to the destination to address the carrier module, e.g.
     * testbenchLPSC/carrier.
     */
    private static final String carrierModuleName = "carrier";

    /**
     * Timestamp of the latest status sample accepted after initialization; each known data type
     * stores it, and unknown types leave it unchanged.
     */
    private long lastHeartBeat = 0;
    /**
     * Wall-clock time of the last getFullState request; starting at 0 makes the first sample
     * before initialization send one.
     */
    private long lastStateRequest = 0;

    /**
     * Correlation id of the most recent getFullState request; only a reply with this id builds the
     * GUI, so replies to earlier requests are dropped.
     */
    String stateCorrelId;

    /**
     * Per-command timeouts handed to CommandSwingWorker and through it to the synchronous command
     * call; the constructor sets all of them.
     */
    long updateCarrierPositionTimeout;
    long openHooksTimeout;
    long closeHooksTimeout;
    long clampHooksTimeout;
    long homingHooksTimeout;
    long goToHandoffTimeout;
    long goToStorageTimeout;
    long quickStopTimeout;

    public LoaderGUISubsystem(String name, AgentInfo.AgentType type, String destination) {
        super(name, type, destination);
        // The top panel is built before the scroll pane that wraps it, because getGuiLayout
        // returns that pane.
        this.topPanel = new LoaderTopPanel(this);
        pane = new JScrollPane(this.topPanel);
        // CommandSwingWorker rejects a timeout of 0: the moves get the minute the loader's moves
        // may take.
        openHooksTimeout = 60000;
        closeHooksTimeout = 60000;
        clampHooksTimeout = 60000;
        homingHooksTimeout = 60000;
        goToHandoffTimeout = 60000;
        goToStorageTimeout = 60000;
        // abortTimeout and updateStateWithSensorsTimeout belong to the superclass, which already
        // sets them to 1000; they are set again here next to this class's short timeouts.
        abortTimeout = 1000;
        quickStopTimeout = 1000;
        updateStateWithSensorsTimeout = 1000;
        updateCarrierPositionTimeout = 1000;
    }

    @Override
    public void onReply(CommandReply reply) {
        // A reply that does not match the pending state request is ignored, and the matching
        // reply's payload is cast to LoaderConfig, so it must be one.
        if (reply.getCorrelId().equals(stateCorrelId)) {
            LoaderConfig config = (LoaderConfig) reply.getReply();
            log.debug("--- Got a reply from subs");
            ((LoaderTopPanel) topPanel).initializeGui(config);
            // From here on, onDataArrival forwards samples to the panel instead of requesting
            // state.
            initialized = true;
        }
    }

    @Override
    public void onDataArrival(String source, long timestamp, String dataType, Object data) {
        // Samples from subsystems other than the one this console controls are dropped before any
        // other check.
        if (!source.equals(destination)) {
            return;
        }
        if (initialized) {

            // Each data type name selects both the panel update and the status class its payload
            // is cast to; carrierController and hooksController both carry EPOS controller status
            // but feed different panels.
            switch (dataType) {
                case "loaderClamp":
                    log.debug(getName() + " read data dataType:" + dataType);
                    ((LoaderTopPanel) topPanel).updateClamp((StatusDataPublishedByLoaderClamp) data);
                    lastHeartBeat = timestamp;
                    break;
                case "carrierController":
                    log.debug(getName() + " read data dataType:loaderCarrierController");
                    ((LoaderTopPanel) topPanel).updateCarrierController((StatusDataPublishedByEPOSController) data);
                    lastHeartBeat = timestamp;
                    break;
                case "hooksController":
                    log.debug(getName() + " read data dataType:loaderClampController");
                    ((LoaderTopPanel) topPanel).updateClampController((StatusDataPublishedByEPOSController) data);
                    lastHeartBeat = timestamp;
                    break;
                case "loaderCarrier":
                    log.debug(getName() + " read data dataType:" + dataType);
                    ((LoaderTopPanel) topPanel).updateCarrier((StatusDataPublishedByLoaderCarrier) data);
                    lastHeartBeat = timestamp;
                    break;
                case "loaderGeneral":
                    log.debug(getName() + " read data dataType:" + dataType);
                    ((LoaderTopPanel) topPanel).updateLoaderGeneral((StatusDataPublishedByLoader) data);
                    lastHeartBeat = timestamp;
                    break;
                case "tcpProxy":
                    log.debug(getName() + " read data dataType:" + dataType);
                    ((LoaderTopPanel) topPanel).updateCanOpenHardwarePanel((StatusDataPublishedByHardware) data);
                    lastHeartBeat = timestamp;
                    break;
                default:
                    log.warning(getName() + " An unexpected dataType was read on the status bus:" + dataType);
                    break;
            }


        } else {
            // Before initialization, requests are limited to one per 2000 ms of wall time: after a
            // request at t=10000, a sample at 11500 is skipped and one at 12001 sends a new
            // request whose id replaces stateCorrelId.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastStateRequest > 2000) {
                lastStateRequest = currentTime;
                // Sent without a module name, so sendAsynchronousCommand addresses it to the
                // destination subsystem itself.
                ModuleInvokerCommand cmd = new ModuleInvokerCommand("getFullState");
                sendAsynchronousCommand(cmd);
                stateCorrelId = cmd.getCorrelId();
            }
        }
    }

    /**
     * Sent to the subsystem itself and bounded by goToHandoffTimeout, the same limit used for the
     * carrier's handoff move.
     */
    protected void loadFilter() {
        System.out.println(""+ destination + "loadFilterInCamera with timeout=" + goToHandoffTimeout);
        log.info("Loading filter in camera");
        log.info("/timeout=" + goToHandoffTimeout);
        new CommandSwingWorker("loadFilterInCamera", goToHandoffTimeout).execute();
    }

    /**
     * Bounded by goToStorageTimeout, the limit also used for the carrier's storage move.
     */
    protected void unloadFilter() {
        System.out.println(""+ destination + "unloadFilterFromCamera with timeout=" + goToStorageTimeout);
        log.info("Unloading filter from camera");
        log.info("/timeout=" + goToStorageTimeout);
        new CommandSwingWorker("unloadFilterFromCamera", goToStorageTimeout).execute();
    }

    /**
     * Targets the carrier module with the short 1000 timeout set in the constructor.
     */
    protected void updateCarrierPosition() {
        System.out.println(""+ destination + "updateCarrierPosition with updateCarrierPositionTimeout=" + updateCarrierPositionTimeout);
        log.info("Updating carrier position");
        log.info("/timeout=" + updateCarrierPositionTimeout);
        new CommandSwingWorker("updatePosition", updateCarrierPositionTimeout, carrierModuleName).execute();
    }

    /**
     * The three hook commands go to the subsystem itself, not to the clamp module.
     */
    protected void openHooks() {
        log.info("Opening Hooks");
        log.info("/timeout=" + openHooksTimeout);
        new CommandSwingWorker("openHooks", openHooksTimeout).execute();
    }

    protected void closeHooks() {
        log.info("Closing Hooks");
        System.out.println("/timeout=" + closeHooksTimeout);
        new CommandSwingWorker("closeHooks", closeHooksTimeout).execute();
    }

    protected void clampHooks() {
        log.info("Clamping Hooks");
        log.info("/timeout=" + clampHooksTimeout);
        new CommandSwingWorker("clampHooks", clampHooksTimeout).execute();
    }

    /**
     * Homing and closing target the clamp module; the close action sends goToClampedPosition and
     * shares clampHooksTimeout with clampHooks.
     */
    protected void goToHomePosition() {
        log.info("Clamp going to Home Position");
        log.info("/timeout=" + homingHooksTimeout);
        new CommandSwingWorker("goToHomePosition", homingHooksTimeout, clampModuleName).execute();
    }

    protected void goToClosePosition() {
        log.info("Going to Close Position");
        log.info("/timeout=" + clampHooksTimeout);
        new CommandSwingWorker("goToClampedPosition", clampHooksTimeout, clampModuleName).execute();
    }

    /**
     * Both carrier moves address destination/carrier with their own timeouts.
     */
    protected void goToHandOff() {
        log.info("Carrier going to Handoff Position");
        log.info("/timeout=" + goToHandoffTimeout);
        new CommandSwingWorker("goToHandOff", goToHandoffTimeout, carrierModuleName).execute();
    }

    protected void goToStorage() {
        System.out.println(""+ destination + "goToStorage with goToStorageTimeout=" + goToStorageTimeout);
        log.info("Carrier going to Storage Position");
        log.info("/timeout=" + goToStorageTimeout);
        new CommandSwingWorker("goToStorage", goToStorageTimeout, carrierModuleName).execute();

    }

    /**
     * Runs the loader console against the testbenchLPSC subsystem; initGui is called after the
     * frame is shown, so status listening begins once the pane built in the constructor is on
     * screen.
     */
    public static void main(String[] args) {
        LoaderGUISubsystem loader = new LoaderGUISubsystem("LoaderGUIModule", AgentInfo.AgentType.CONSOLE, "testbenchLPSC");
        JFrame frame = new JFrame("Loader View GUI");
        frame.setContentPane(loader.getGuiLayout());
        frame.pack();
        frame.setVisible(true);
        loader.initGui();
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }
}
