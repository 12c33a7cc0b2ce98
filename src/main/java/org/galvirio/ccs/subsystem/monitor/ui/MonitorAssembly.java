package org.galvirio.ccs.subsystem.monitor.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;

/**
 * The monitor tables of one or more subsystems (a tab each when there are several): each
 * table is laid out from its subsystem's full state, then follows its trending values, channel
 * states and limits. Limit edits are sent with the command sender. The values a monitor of the
 * newer generation publishes (a list of numbers by channel path) are shown a row each, a row being
 * added when a channel first comes.
 */
public class MonitorAssembly extends JPanel {

    private static final long serialVersionUID = 1L;
    private final CommandSender sender;
    private final Map<String, MonitorTrendingTable> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, Double>> values = new LinkedHashMap<>();

    public MonitorAssembly(CommandSender sender) {
        super(new BorderLayout());
        this.sender = sender;
    }

    /** Makes one table per subsystem name. */
    public void setSubsystems(String... names) {
        tables.clear();
        for (String n : names) {
            tables.put(n, new MonitorTrendingTable(sender));
        }
        SwingUtilities.invokeLater(() -> {
            removeAll();
            if (tables.size() == 1) {
                add(tables.values().iterator().next(), BorderLayout.CENTER);
            } else {
                JTabbedPane tabs = new JTabbedPane();
                tables.forEach(tabs::addTab);
                add(tabs, BorderLayout.CENTER);
            }
            revalidate();
        });
    }

    /** Lays out the subsystem's table from its full state (a {@link MonitorFullState}). */
    public void updateTableModel(String name, Object fullState) {
        MonitorTrendingTable t = tables.get(name);
        if (t != null && fullState instanceof MonitorFullState) {
            t.updateTableModel((MonitorFullState) fullState);
        }
    }

    /**
     * Gives a status of the subsystem to its table: trending values, channel states or limits,
     * bare or as the value of a key-value datum, or a newer monitor's values; others are ignored.
     */
    public void handleData(String name, String key, Object data) {
        MonitorTrendingTable t = tables.get(name);
        Object d = data instanceof KeyValueData ? ((KeyValueData) data).getValue() : data;
        if (t == null) {
            return;
        }
        if (d instanceof TrendingStatus) {
            t.updateTableValue((TrendingStatus) d);
        } else if (d instanceof MonitorState) {
            t.updateTableValue((MonitorState) d);
        } else if (d instanceof MetadataStatus) {
            t.updateTableValue((MetadataStatus) d);
        } else if (data instanceof KeyValueDataList) {
            showValues(name, t, (KeyValueDataList) data);
        }
    }

    private synchronized void showValues(String name, MonitorTrendingTable t, KeyValueDataList list) {
        Map<String, Double> shown = values.computeIfAbsent(name, n -> new LinkedHashMap<>());
        int rows = shown.size();
        for (KeyValueData kv : list) {
            if (kv.getValue() instanceof Number) {
                shown.put(kv.getKey(), ((Number) kv.getValue()).doubleValue());
            }
        }
        BitSet good = new BitSet();
        BitSet online = new BitSet();
        List<ValueNotification> notes = new ArrayList<>();
        for (Map.Entry<String, Double> e : shown.entrySet()) {
            online.set(notes.size());
            good.set(notes.size(), !e.getValue().isNaN());
            notes.add(new ValueNotification(e.getKey(), e.getValue()));
        }
        MonitorState state = new MonitorState(good, online, new BitSet(), new BitSet());
        if (shown.size() != rows) {
            MonitorFullState layout = new MonitorFullState();
            shown.forEach((key, value) -> layout.addChannel(new MonitorChan(key, key, "", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, value)));
            layout.setMonitorState(state);
            t.updateTableModel(layout);
        }
        t.updateTableValue(new TrendingStatus(notes));
        t.updateTableValue(state);
    }

    /** Shows all the subsystem's channels off line. */
    public void disableSystem(String name) {
        MonitorTrendingTable t = tables.get(name);
        if (t != null) {
            t.updateTableValue(new MonitorState(new BitSet(), new BitSet(), new BitSet(), new BitSet()));
        }
    }
}
