/*
 * Shows the Subscale refrigeration subsystem's trending table and control panel in a Swing window,
 * driven by bus messages whose origin is the refrigeration destination. Each such status refreshes
 * a heartbeat time. While the display is not enabled, statuses only trigger a getFullState
 * request, and the matching reply fills the table and panel and sets enabled. Once enabled, later
 * trending, metadata, monitor-state and refrig-state messages update the display piece by piece. A
 * timer clears enabled after about ten seconds without a status, so the next status asks for the
 * full state again. The constructor must run before initGui, which starts the bus mechanics and
 * the timer.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.status.MonitorStateStatus;
import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTable;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.status.RefrigStateStatus;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 * A trending gui for the Subscale test stand, displaying the monitor trending
 * table together with refrigeration specific controls.
 *
 */
public class SubscaleGUI extends Subsystem implements CommandSender {

    /**
     * Used both as the origin that status messages must match and as the base destination for
     * every command sent.
     */
    private static final String refrig_dest = "ccs-refrig-subscale";
    private PrintWriter out = new PrintWriter(System.out, true);
    private SubscaleAssembly assembly;
    private MonitorTrendingTable table;
    private SubscaleControlPanel panel;
    /**
     * Written on the bus thread and read by the timer thread, hence volatile.
     */
    private volatile long lastHeartBeat = 0;
    private volatile long lastStateRequest = 0;
    /**
     * Only onReply sets this true and only the timer clears it, so the incremental updates in
     * onStatus wait for a full state.
     */
    private volatile boolean enabled = false;
    private final Object enabledLock = new Object();
    /**
     * Only the reply carrying the most recent request's id is accepted, so a reply to an older,
     * superseded request is dropped.
     */
    volatile String stateCorrelId;

    /**
     * Create the GUI
     */
    public SubscaleGUI() {

        //create the Subscale assembly from the monitor gui table and the Subscale control panel
        assembly = new SubscaleAssembly(this);
        table = assembly.getTrendingTable();
        panel = assembly.getControlPanel();

    }

    /**
     * Start the subsystem and the heart beat check.
     */
    public void initGui() {

        Logger.configure();

        // Subsystem mechanics
        setName(Names.almostUniqueAgentName("RefrigSubscaleGUI"));
        setListenToStatus(true);
        setStatusBroadcastPeriod(0);

        start();

        //timer to check heart beat
        Timer timer = new Timer();
        // Runs once at once and then every 5000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (enabledLock) {
                    // Integer division truncates, so 10.9 s of silence gives 10 and does not
                    // disable; with the 5 s period, a lapse can take about 11 to 16 s to be
                    // noticed.
                    long delta = (System.currentTimeMillis() - lastHeartBeat) / 1000;
                    if (enabled && delta > 10) {
                        enabled = false;
                        panel.disableSystem();
                    }
                }
            }
        }, new Date(), 5000l);

    }

    public JComponent getGuiLayout() {
        return assembly;
    }

    public void resetGui() {
    }

    /**
     * Run the GUI.
     *
     * @param args not used
     */
    public static void main(String[] args) throws ClassNotFoundException {
        SubscaleGUI subscale = new SubscaleGUI();

        JFrame frame = new JFrame("Refrigeration Subscale Test");
        frame.setContentPane(subscale.getGuiLayout());
        frame.pack();
        frame.setVisible(true);

        subscale.initGui();

        // The Timer thread is not a daemon, so exiting the JVM on close is what stops it.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    }

    /**
     * Force the output writer to be non-standard, for example, output to a
     * GUI-based display panel.
     *
     * @param out the new PrintWriter.
     */
    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void onReply(CommandReply reply) {
        // The cast requires the reply to be a RefrigFullState.
        if (reply.getCorrelId().equals(stateCorrelId)) {
            RefrigFullState fullState = (RefrigFullState) reply.getReply();
            log.debug("SubScaleGui received RefrigFullState reply");

            MonitorFullState monitorFullState = fullState.getMonitorFullState();
            table.updateTableModel(monitorFullState);
            panel.updateControlPanel(fullState.getRefrigState(), monitorFullState.getMonitorState());

            //update time stamp
            panel.updateTime();

            //still alive
            synchronized (enabledLock) {
                enabled = true;
            }

        }

    }

    public void onStatus(BusMessage status) {

        // Messages from any other origin are ignored and do not count as a heartbeat.
        if (!status.getOrigin().equals(refrig_dest)) {
            return;
        }
        lastHeartBeat = System.currentTimeMillis();

        if (!enabled) {
            long currentTime = System.currentTimeMillis();
            // At most one request per 2000 ms: with statuses at 0, 1 and 2.5 s after a request,
            // only the 2.5 s one sends again, replacing the awaited id.
            if (currentTime - lastStateRequest > 2000) {
                lastStateRequest = currentTime;
                log.debug("SubscaleGui sending getFullState command");
                ModuleInvokerCommand cmd = new ModuleInvokerCommand("getFullState");
                // Remembered before sending so onReply can recognise the matching reply, which may
                // come first.
                cmd.setCorrelId(UUID.randomUUID().toString());
                stateCorrelId = cmd.getCorrelId();
                sendCommand(null, cmd);
            }
            // The status that prompted the request is not applied; the display waits for the full
            // state.
            return;
        }

        if (status instanceof TrendingStatus) {

            log.debug("SubScaleGui received TrendingStatus message");
            table.updateTableValue((TrendingStatus) status);

            //update time stamp
            panel.updateTime();

        } else if (status instanceof MetadataStatus) {

            log.debug("SubScaleGui received MetadataStatus message");
            table.updateTableValue((MetadataStatus) status);

        } else if (status instanceof MonitorStateStatus) {

            log.debug("SubScaleGui received MonitorStateStatus message");
            MonitorState monitorState = ((MonitorStateStatus) status).getMonitorState();
            table.updateTableValue(monitorState);
            panel.updateControlPanel(null, monitorState);

        } else if (status instanceof RefrigStateStatus) {

            log.debug("SubScaleGui received RefrigStateStatus message");
            panel.updateControlPanel(((RefrigStateStatus) status).getRefrigState(), null);

        }

    }

    @Override
    public void sendCommand(String target, ModuleInvokerCommand cmd) {
        // For example, target "valve" gives "ccs-refrig-subscale/valve".
        String dest = (target == null) ? refrig_dest : refrig_dest + "/" + target;
        cmd.setDestination(dest);
        updateCurrentSubsystem();
        fac.sendCommand(cmd);
    }

}
