package org.galvirio.ccs.subsystem.refrig.ui;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTable;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

/**
 * The table of a refrigeration stand's channels, laid out from its full state, then following its
 * trending values, limits and state. A limit edited is sent by the window.
 */
public class RefrigTrendingTable extends MonitorTrendingTable {

    private static final long serialVersionUID = 1L;

    public RefrigTrendingTable(RefrigGUISubsystem gui) {
        super((channel, command) -> gui.submitLimit(channel, ((Number) command.getArguments()[1]).doubleValue(),
                "limitLo".equals(command.getArguments()[0])));
    }

    public void updateTableModel(RefrigFullState fullState) {
        updateTableModel(fullState.getMonitorFullState());
    }

    public void updateTableValue(RefrigState state) {
        updateTableValue(state.getMonitorState());
    }

    /**
     * The values in row order; a module's values published together (as over JMS: one value, the
     * list of the module's values) are taken from their list.
     */
    @Override
    public void updateTableValue(TrendingStatus status) {
        List<ValueNotification> values = new ArrayList<>();
        for (Object o : (List<?>) status.getValue()) {
            ValueNotification v = (ValueNotification) o;
            if (v.getData() instanceof KeyValueDataList) {
                for (KeyValueData d : (KeyValueDataList) v.getData()) {
                    values.add(new ValueNotification(d.getKey(), d.getValue()));
                }
            } else {
                values.add(v);
            }
        }
        super.updateTableValue(new TrendingStatus(values));
    }
}
