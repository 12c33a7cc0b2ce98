/*
 * Connects a Swing view of the refrigeration subsystem to the message bus. Status messages whose
 * origin is "ccs-refrig" feed a trending table and a control panel, and user actions become
 * commands sent back to that destination. The view starts disabled. While it is disabled, incoming
 * statuses trigger a throttled getFullState request, and the matching reply fills the table and
 * panel and enables the view. Once enabled, trending, metadata and state statuses update the view
 * piece by piece, until a timer finds the statuses have stopped. The timer thread and the status
 * handler share lastHeartBeat and enabled.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.status.RefrigStateStatus;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.tracers.Names;

public class RefrigGUISubsystem extends Subsystem {

    private final static String refrig_dest = "ccs-refrig";
    private PrintWriter out = new PrintWriter(System.out, true);
    private RefrigAssembly assembly;
    private RefrigTrendingTable table;
    private RefrigControlPanelOld panel;
    /**
     * Written by the status handler and read by the timer thread, hence volatile; it stays 0 until
     * the first status from the refrigeration subsystem arrives.
     */
    private volatile long lastHeartBeat = 0;
    /**
     * Time of the last getFullState request; it starts at 0, so the first qualifying status always
     * sends one.
     */
    private long lastStateRequest = 0;
    /**
     * True only between a matching full-state reply and the timer's silence check switching it
     * off.
     */
    private volatile boolean enabled = false;
    /**
     * Correlation id of the outstanding getFullState request; it is null until the first request,
     * so no reply matches before then.
     */
    String stateCorrelId;

    public RefrigGUISubsystem() {
        assembly = new RefrigAssembly(this);
        table = assembly.getTrendingTable();
        panel = assembly.getControlPanel();
    }

    public void initGui() {
        Logger.configure();
        setName(Names.almostUniqueAgentName("RefrigGUI"));
        setListenToStatus(true);
        setStatusBroadcastPeriod(0);
        start();
        // java.util.Timer uses a non-daemon thread, which keeps the JVM alive. The first run is
        // immediate but does nothing, because enabled is still false.
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Silence check: elapsed seconds since the last status from the refrigeration
                // subsystem arrived, by the local clock. Because the task runs every 5 s, the panel
                // is disabled 10 to 15 s after the last status, e.g. at 12 s.
                long delta = (System.currentTimeMillis() - lastHeartBeat) / 1000;
                if (enabled && delta > 10) {
                    enabled = false;
                    panel.disableSystem();
                }
            }
        }, new Date(), 5000);
    }

    public JComponent getGuiLayout() {
        return assembly;
    }

    public void resetGui() {
    }

    public static void main(String[] args) throws ClassNotFoundException {
        final RefrigGUISubsystem gui = new RefrigGUISubsystem();
        JFrame frame = new JFrame("Refrigeration Subsystem");
        frame.setContentPane(gui.getGuiLayout());
        frame.pack();
        frame.setVisible(true);
        gui.initGui();
        // Exit-on-close also ends the otherwise lingering timer thread.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void onReply(CommandReply reply) {

        if (reply.getCorrelId().equals(stateCorrelId)) {
            RefrigFullState fullState = (RefrigFullState) reply.getReply();
            log.debug("RefrigGui received RefrigFullStateStatus reply");
            // Table and panel are both rebuilt from the one full state before enabling, so later
            // incremental statuses apply to a filled view.
            table.updateTableModel(fullState);
            panel.updateControlPanel(fullState.getRefrigState());
            panel.updateTime();
            enabled = true;
        }
    }

    public void onStatus(BusMessage status) {
        if (!status.getOrigin().equals(refrig_dest)) {
            return;
        }
        lastHeartBeat = System.currentTimeMillis();
        // While disabled, only a state request may be sent; the status itself is dropped by the
        // return below.
        if (!enabled) {
            long currentTime = System.currentTimeMillis();
            // Requests at most one every 2 s: statuses at 0, 1.5 and 2.5 s send requests at 0 and
            // 2.5 s only, since 1500 ≤ 2000.
            if (currentTime - lastStateRequest > 2000) {
                lastStateRequest = currentTime;
                ModuleInvokerCommand cmd = new ModuleInvokerCommand("getFullState");
                // Only the most recent request's correlation id is kept, so replies to earlier
                // requests are ignored by onReply. It is kept before sending, as the reply may
                // come first.
                cmd.setCorrelId(UUID.randomUUID().toString());
                stateCorrelId = cmd.getCorrelId();
                sendCommand(cmd);
            }
            return;
        }
        if (status instanceof TrendingStatus) {
            log.debug("RefrigGui received TrendingStatus message");
            table.updateTableValue((TrendingStatus) status);
            panel.updateTime();
        } else if (status instanceof MetadataStatus) {
            log.debug("RefrigGui received MetadataStatus message");
            table.updateTableValue((MetadataStatus) status);
        } else if (status instanceof RefrigStateStatus) {
            log.debug("RefrigGui received RefrigStateStatus message");
            table.updateTableValue(((RefrigStateStatus) status).getRefrigState());
            panel.updateControlPanel(((RefrigStateStatus) status).getRefrigState());
        }
    }

    public void submitLimit(String name, double value, boolean isLowLimit) {
        // Sends a "change" to a named component, e.g. name "X" with a low limit goes to
        // "ccs-refrig/X" with parameter limitLo.
        String param = isLowLimit ? "limitLo" : "limitHi";
        sendCommand(name, new ModuleInvokerCommand("change", param, value));
    }

    public void setMainPowerStatus(boolean on) {
        // The flag is sent as 1 or 0, as in setLoadTripStatus.
        sendCommand(new ModuleInvokerCommand("setMainPowerEnable", on ? 1 : 0));
    }

    public void setLoadTripStatus(boolean on) {
        sendCommand(new ModuleInvokerCommand("setLoadTripEnable", on ? 1 : 0));
    }

    public void setTickMillis(int value) {
        sendCommand(new ModuleInvokerCommand("setTickMillis", value));
    }

    public void saveConfiguration() {
        sendCommand(new ModuleInvokerCommand("saveConfiguration"));
    }

    /**
     * Addresses the subsystem itself; the overload below appends "/" and a component name.
     */
    private void sendCommand(ModuleInvokerCommand cmd) {
        cmd.setDestination(refrig_dest);
        updateCurrentSubsystem();
        fac.sendCommand(cmd);
    }

    private void sendCommand(String target, ModuleInvokerCommand cmd) {
        cmd.setDestination(refrig_dest + "/" + target);
        updateCurrentSubsystem();
        fac.sendCommand(cmd);
    }
}
