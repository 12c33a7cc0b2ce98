package org.galvirio.ccs.subsystem.demo.gui.configurationview;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;

/**
 * The parameters of one component: name, current value, configured value and category; a
 * parameter changed but not saved (dirty) is shown in blue. The user edits the current value; an
 * edit is kept, by parameter name, until an update of that parameter arrives or it is taken to be
 * submitted.
 */
public class ConfigurationParameterTable extends JTable {

    private static final long serialVersionUID = 1L;
    private static final String[] COLUMNS = {"Parameter", "Current", "Configured", "Category"};
    private final List<ConfigurationParameterInfo> rows = new ArrayList<>();
    private final Map<String, String> editedValues = new HashMap<>();
    private final AbstractTableModel model = new AbstractTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int c) {
            return COLUMNS[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            ConfigurationParameterInfo p = rows.get(r);
            switch (c) {
                case 0:
                    return p.getParameterName();
                case 1:
                    return editedValues.getOrDefault(p.getParameterName(), p.getCurrentValue());
                case 2:
                    return p.getConfiguredValue();
                default:
                    return p.getCategoryName();
            }
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            return c == 1;
        }

        @Override
        public void setValueAt(Object value, int r, int c) {
            editedValues.put(rows.get(r).getParameterName(), value.toString());
            fireTableCellUpdated(r, c);
        }
    };

    public ConfigurationParameterTable() {
        setModel(model);
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
                Component comp = super.getTableCellRendererComponent(t, v, sel, focus, r, c);
                comp.setForeground(rows.get(r).isDirty() ? Color.BLUE : Color.BLACK);
                return comp;
            }
        });
    }

    /** Shows these parameters. */
    public void initialize(List<ConfigurationParameterInfo> parameters) {
        rows.clear();
        rows.addAll(parameters);
        model.fireTableDataChanged();
    }

    /** Replaces the rows of the parameters given by their new state; others stay. */
    public void updateValues(List<ConfigurationParameterInfo> parameters) {
        for (ConfigurationParameterInfo p : parameters) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getParameterName().equals(p.getParameterName())) {
                    rows.set(i, p);
                    editedValues.remove(p.getParameterName());
                }
            }
        }
        model.fireTableDataChanged();
    }

    /** The values edited by the user, by parameter name; the table forgets them. */
    public Map<String, String> takeEditedValues() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        Map<String, String> edits = new HashMap<>(editedValues);
        editedValues.clear();
        model.fireTableDataChanged();
        return edits;
    }
}
