/*
 * Runs the power management client: it builds the panel, listens for status from the power
 * management module and sends that module commands. Statuses from the module refresh the table and
 * controls and mark a heartbeat. Until a full-state reply arrives, incoming statuses trigger
 * getFullState requests, at most one per two seconds. The reply whose correlation id matches the
 * newest request fills the table and controls and sets initialized. That flag stops further
 * requests and arms a watchdog that disables the controls when no status has come for over ten
 * seconds. Limit edits, tick period and save requests go out as named module commands to the same
 * destination.
 */
package org.galvirio.ccs.subsystems.powermanage.ui;

import java.io.PrintWriter;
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
import org.galvirio.ccs.subsystems.powermanage.data.PMFullState;
import org.galvirio.ccs.subsystems.powermanage.status.PMStateStatus;

/**
 * The GUI subsystem for the Power Management software.
 *
 */
public class PMGUISubsystem extends Subsystem {

    /**
     * This is both the destination of every command sent and the origin a status must have to be
     * handled.
     */
    private static final String powermanage_dest = "ccs-powermanage";
    private PrintWriter out = new PrintWriter(System.out, true);
    private PMAssembly assembly;
    private PMTrendingTable table;
    private PMControlPanel controls;
    /**
     * Time in milliseconds of the last status from the module. It is zero until one arrives, which
     * the watchdog tolerates because it also checks initialized.
     */
    private long lastHeartBeat = 0;
    /**
     * Time of the last getFullState request, used to space requests at least 2000 ms apart.
     */
    private long lastStateRequest = 0;
    private boolean initialized = false;
    /**
     * Correlation id of the newest getFullState request. It is null before the first request, so
     * no reply can match until then.
     */
    String stateCorrelId;

    public PMGUISubsystem() {
        assembly = new PMAssembly(this);
        table = assembly.getTrendingTable();
        controls = assembly.getControlPanel();
    }

    public void initGui() {
        setName("PMGUIModule");
        setListenToStatus(true);
        setStatusBroadcastPeriod(0);
        start();
        // Disable the controls when no status has arrived for more than 10 seconds
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Whole seconds since the last heartbeat: delta > 10 means at least 11 s, so with
                // checks every 5000 ms the controls are disabled between about 11 and 16 s after
                // the last status.
                long delta = (System.currentTimeMillis() - lastHeartBeat) / 1000;
                if (initialized && delta > 10) {
                    controls.disableSystem();
                }
            }
        },
                new java.util.Date(),
                5000);
    }

    public JComponent getGuiLayout() {
        return assembly;
    }

    public void resetGui() {
    }

    /**
     * Standalone launch: the JNDI and CORBA properties send naming lookups to a server on
     * localhost port 3700, then the panel is shown and the subsystem started.
     */
    public static void main(String[] args) {
        System.setProperty("java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "com.sun.enterprise.naming");
        System.setProperty("java.naming.factory.state", "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl");
        System.setProperty("org.omg.CORBA.ORBInitialHost", "localhost");
        System.setProperty("org.omg.CORBA.ORBInitialPort", "3700");
        PMGUISubsystem t = new PMGUISubsystem();
        JFrame frame = new JFrame("PowerManage Subsystem");
        frame.setContentPane(t.getGuiLayout());
        frame.pack();
        frame.setVisible(true);
        t.initGui();
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void onReply(CommandReply s) {
        if (s.getCorrelId().equals(stateCorrelId)) {
            // A reply that matches the getFullState id is taken to carry a PMFullState.
            PMFullState r = (PMFullState) s.getReply();
            log.debug("PMGui received PMFullState reply", new String[0]);
            table.updateTableModel(r);
            controls.updateControlPanel(r.getPMState());
            initialized = true;
        }
    }

    public void onStatus(BusMessage s) {
        if (!s.getOrigin().equals(powermanage_dest)) {
            return;
        }
        // Any message from the module counts as a heartbeat, even a type not handled below.
        lastHeartBeat = System.currentTimeMillis();
        if (s instanceof TrendingStatus) {
            log.debug("PMGui received TrendingStatus message", new String[0]);
            table.updateTableValue((TrendingStatus) s);
        } else if (s instanceof MetadataStatus) {
            log.debug("PMGui received MetadataStatus message", new String[0]);
            table.updateTableValue((MetadataStatus) s);
        } else if (s instanceof PMStateStatus) {
            log.debug("PMGui received PMStateStatus message", new String[0]);
            // A state status goes to both views: the table for value colours and changed-limit
            // marks, the control panel for its controls.
            table.updateTableValue(((PMStateStatus) s).getPMState());
            controls.updateControlPanel(((PMStateStatus) s).getPMState());
        }
        // Full-state requests are driven by incoming statuses, so none is sent while the module is
        // silent. Once initialized is true, no more are sent.
        if (!initialized) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastStateRequest > 2000) {
                lastStateRequest = currentTime;
                ModuleInvokerCommand cmd = new ModuleInvokerCommand("getFullState", new Object[]{});
                // A later request overwrites this id, so only the reply to the newest request is
                // accepted. It is kept before sending, as the reply may come first.
                cmd.setCorrelId(UUID.randomUUID().toString());
                stateCorrelId = cmd.getCorrelId();
                sendCommand(cmd);
            }
        }
    }

    /**
     * The table row index and the new limit become the two arguments, and the flags pick one of
     * four commands. For example, isFLimit false with isULimit true gives setUWarnLimit(index,
     * value).
     */
    public void submitLimit(int index, double value, boolean isFLimit, boolean isULimit) {
        Integer arg1 = new Integer(index);
        Double arg2 = new Double(value);
        String command = isFLimit
                ? (isULimit ? "setUFaultLimit" : "setOFaultLimit")
                : (isULimit ? "setUWarnLimit" : "setOWarnLimit");
        sendCommand(new ModuleInvokerCommand(command, new Object[]{arg1, arg2}));
    }

    public void setTickMillis(int value) {
        sendCommand(new ModuleInvokerCommand("setTickMillis", new Object[]{value}));
    }

    public void saveConfiguration() {
        sendCommand(new ModuleInvokerCommand("saveConfiguration", new Object[]{}));
    }

    /**
     * Every outgoing command is addressed to the power management module here.
     */
    private void sendCommand(ModuleInvokerCommand cmd) {
        cmd.setDestination(powermanage_dest);
        updateCurrentSubsystem();
        fac.sendCommand(cmd);
    }
}
