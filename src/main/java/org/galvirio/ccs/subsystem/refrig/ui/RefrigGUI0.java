package org.galvirio.ccs.subsystem.refrig.ui;

import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;

/**
 * The older window of a refrigeration test stand: as {@link RefrigGUI}, with the older table
 * ({@link SubscaleTable}, its rows laid out for the Subscale stand) and the stand panel.
 */
public class RefrigGUI0 extends RefrigGUI {

    private final SubscaleTable table0;

    public RefrigGUI0(String name, String dest) {
        super(name, dest);
        table0 = new SubscaleTable(this);
        table0.setSubsystems(dest);
        panel.remove(table);
        panel.add(table0, java.awt.BorderLayout.CENTER);
    }

    @Override
    protected void showFullState(MonitorFullState state) {
        table0.updateTableModel(dest, state);
    }

    @Override
    protected void showValues(KeyValueDataList values) {
        for (KeyValueData d : values) {
            if (d.getValue() instanceof Number) {
                table0.updateTableValue(dest, d.getKey(), ((Number) d.getValue()).doubleValue());
            }
        }
    }

    @Override
    protected void showLimit(MetadataStatus limit) {
        table0.updateTableLimit(dest, limit.getDataName(), limit.getMetadataName(), limit.getMetadataValue());
    }

    @Override
    protected void showState(MonitorState state) {
        table0.updateTableState(dest, state);
    }
}
