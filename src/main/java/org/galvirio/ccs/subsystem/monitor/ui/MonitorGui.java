package org.galvirio.ccs.subsystem.monitor.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.KeyValueStatusListener;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.StatusForEnd;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 * A screen of subsystems on the old bus: its {@link Panel} shows them. Each subsystem is added
 * with its name, an id the panel gets back, and the command that gives its full state (or null).
 * {@link #initGui()} joins the bus, asks each subsystem its full state (the reply goes to the
 * panel's {@code updatePanel}), then gives the panel what those subsystems publish
 * ({@code handleStatusData}): an old status under its class name, the data of a newer agent under
 * its key, as the key-value datum (over JMS such data come as trending statuses of value
 * notifications whose data are the key-value data). When a subsystem leaves, the panel's {@code disableSystem} is
 * called; when it comes back (or did not answer), its full state is asked again. {@link #startGui(String, String)}
 * shows the panel in a window.
 */
public class MonitorGui implements CommandSender, StatusListener, KeyValueStatusListener {

    /** The panel of a screen. */
    public abstract static class Panel extends JPanel {

        private static final long serialVersionUID = 1L;

        /** The full state of a subsystem, as its full-state command returned it. */
        public abstract void updatePanel(String name, int id, Object state);

        /** Something a subsystem published at that time (ms), under that key. */
        public abstract void handleStatusData(String name, int id, long time, String key, Object data);

        /** The subsystem left the bus. */
        public abstract void disableSystem(String name, int id);
    }

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.subsystem.monitor.ui");
    private static final long FULL_STATE_TIMEOUT = 10000;

    /** A subsystem shown. */
    private static final class Subsys {

        final int id;
        final String fullStateCmd;
        volatile boolean present;

        Subsys(int id, String fullStateCmd) {
            this.id = id;
            this.fullStateCmd = fullStateCmd;
        }
    }

    protected Panel panel;
    private final Map<String, Subsys> subsystems = new LinkedHashMap<>();
    private String busName;
    private MessagingFactory fac;
    private SynchronousCommandAgent commands;
    private final ExecutorService requests = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "monitor-gui-requests");
        t.setDaemon(true);
        return t;
    });

    /** Adds a subsystem; fullStateCmd is the command that gives its full state, or null. */
    public void addSubsys(String name, int id, String fullStateCmd) {
        subsystems.put(name, new Subsys(id, fullStateCmd));
    }

    /** What the screen shows: its panel. */
    public JComponent getGuiLayout() {
        return panel;
    }

    /** Joins the old bus, asks the subsystems their full states and listens to them. */
    public void initGui() {
        fac = MessagingFactory.getInstance().forSubsystem(busName != null ? busName : Names.almostUniqueAgentName("MonitorGui"));
        commands = new SynchronousCommandAgent(fac);
        fac.addStatusListener(this);
        subsystems.keySet().forEach(this::seen);
    }

    /**
     * Shows the panel in a window titled {@code title}, then starts the screen, joining the old
     * bus under {@code name}.
     */
    public void startGui(String name, String title) {
        busName = name;
        JFrame frame = new JFrame(title);
        frame.setContentPane(getGuiLayout());
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        initGui();
    }

    /** A subsystem is on the bus: its full state is asked, unless it is known to be there. */
    private void seen(String name) {
        Subsys s = subsystems.get(name);
        if (s.present) {
            return;
        }
        s.present = true;
        if (s.fullStateCmd == null) {
            return;
        }
        requests.execute(() -> {
            try {
                Object state = commands.invoke(new ModuleInvokerCommand(name, s.fullStateCmd, new Object[0]), FULL_STATE_TIMEOUT);
                panel.updatePanel(name, s.id, state);
            } catch (TimeoutException x) {
                s.present = false;
            } catch (Exception x) {
                LOG.warn("No full state from " + name + ": " + x);
            }
        });
    }

    @Override
    public void onStatus(BusMessage status) {
        String name = status.getOrigin();
        Subsys s = name == null ? null : subsystems.get(name);
        if (s == null) {
            return;
        }
        if (status instanceof StatusForEnd) {
            s.present = false;
            panel.disableSystem(name, s.id);
        } else if (status instanceof TrendingStatus && ((TrendingStatus) status).getValue() instanceof List
                && ((List<?>) ((TrendingStatus) status).getValue()).stream().allMatch(v -> v instanceof ValueNotification
                && ((ValueNotification) v).getData() instanceof KeyValueData)) {
            for (Object v : (List<?>) ((TrendingStatus) status).getValue()) {
                ValueNotification vn = (ValueNotification) v;
                onKeyValueStatusDecomposition(name, vn.getTimeStamp(), vn.getName(), vn.getData(), 0);
            }
        } else {
            seen(name);
            panel.handleStatusData(name, s.id, status.getTimeStamp(), status.getClass().getSimpleName(), status);
        }
    }

    @Override
    public void onKeyValueStatusDecomposition(String source, long setID, String key, Object value, int i) {
        Subsys s = subsystems.get(source);
        if (s != null) {
            seen(source);
            panel.handleStatusData(source, s.id, setID, key, value);
        }
    }

    /** Sends a command to the destination (a subsystem, or a component of it: name/path). */
    @Override
    public void sendCommand(String destination, ModuleInvokerCommand command) {
        command.setDestination(destination);
        fac.sendCommand(command);
    }
}
