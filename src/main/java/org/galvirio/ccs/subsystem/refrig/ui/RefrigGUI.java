package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTable;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState0;
import org.galvirio.ccs.subsystem.refrig.status.RefrigStateStatus;

/**
 * A window of a refrigeration test stand on the old bus: the table of the channels of the
 * subsystem {@code dest}, from its full state ({@code getFullState}), and the control panel of the
 * stand ({@code name}: HXTest's own, else the stand panel; a state without load set points is
 * shown with set points 0), which sends its commands to it. The table then follows the values
 * (those of a module, published together), limits and state it publishes; the panel its state.
 * Both are disabled while the subsystem is away.
 */
public class RefrigGUI extends MonitorGui {

    protected final String dest;
    protected MonitorTrendingTable table;
    protected RefrigControlPanel0 controls;

    public RefrigGUI(String name, String dest) {
        this.dest = dest;
        addSubsys(dest, 0, "getFullState");
        // A limit edited in the table goes to the channel of the subsystem.
        table = new MonitorTrendingTable((channel, command) -> sendCommand(dest + "/" + channel, command));
        controls = name.equals("HXTest") ? new HXTestControlPanel(this) : new SubscaleControlPanel0(this);
        controls.setSubsystem(dest);
        panel = new Panel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void updatePanel(String name, int id, Object state) {
                showFullState(((RefrigFullState) state).getMonitorFullState());
                controls.updateControlPanel(RefrigState0.of(((RefrigFullState) state).getRefrigState()));
            }

            @Override
            public void handleStatusData(String name, int id, long time, String key, Object data) {
                if (data instanceof RefrigStateStatus) {
                    showState(((RefrigStateStatus) data).getRefrigState().getMonitorState());
                    controls.updateControlPanel(RefrigState0.of(((RefrigStateStatus) data).getRefrigState()));
                } else if (data instanceof KeyValueDataList) {
                    showValues((KeyValueDataList) data);
                } else if (data instanceof MetadataStatus) {
                    showLimit((MetadataStatus) data);
                }
            }

            @Override
            public void disableSystem(String name, int id) {
                showState(new MonitorState(new BitSet(), new BitSet(), new BitSet(), new BitSet()));
                controls.disableSystem();
            }
        };
        panel.setLayout(new BorderLayout());
        panel.add(table, BorderLayout.CENTER);
        panel.add(controls, BorderLayout.SOUTH);
    }

    protected void showFullState(MonitorFullState state) {
        table.updateTableModel(state);
    }

    /** The values a module of the subsystem publishes together, in channel order. */
    protected void showValues(KeyValueDataList values) {
        List<ValueNotification> v = new ArrayList<>();
        for (KeyValueData d : values) {
            v.add(new ValueNotification(d.getKey(), d.getValue()));
        }
        table.updateTableValue(new TrendingStatus(v));
    }

    protected void showLimit(MetadataStatus limit) {
        table.updateTableValue(limit);
    }

    protected void showState(MonitorState state) {
        table.updateTableValue(state);
    }
}
