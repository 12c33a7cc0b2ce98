// Stand-in for the graphical console host (not available here): the plain monitor view, a table per group of channels.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import java.awt.BorderLayout;

/**
 * Shows the display channels in tables of name, value and units: one tab for each first element
 * of the display paths when there are several (the values at the top first, the states and the
 * configuration last), else one table.
 */
public class TabbedView extends AbstractMonitorView {

    private static final MonitorField[] FIELDS = {MonitorField.NAME, MonitorField.VALUE, MonitorField.UNITS};
    private final JPanel panel = new JPanel(new BorderLayout());
    private final List<Model> models = new ArrayList<>();

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    protected void resetChannels() {
        Map<String, List<DisplayChannel>> tabs = new LinkedHashMap<>();
        for (DisplayChannel dc : data.values()) {
            String p = dc.getPath();
            int i = p.indexOf('/');
            tabs.computeIfAbsent(i < 0 ? "" : p.substring(0, i), k -> new ArrayList<>()).add(dc);
        }
        // The published values first: those at the top, then the groups; states and configuration last.
        Map<String, List<DisplayChannel>> ordered = new LinkedHashMap<>();
        if (tabs.containsKey("")) {
            ordered.put("", tabs.remove(""));
        }
        List<DisplayChannel> states = tabs.remove("states");
        List<DisplayChannel> conf = tabs.remove("configuration");
        ordered.putAll(tabs);
        if (states != null) {
            ordered.put("states", states);
        }
        if (conf != null) {
            ordered.put("configuration", conf);
        }
        // A tab the user chose (other than the first) stays chosen.
        String selected = null;
        if (panel.getComponentCount() > 0 && panel.getComponent(0) instanceof JTabbedPane) {
            JTabbedPane old = (JTabbedPane) panel.getComponent(0);
            selected = old.getSelectedIndex() > 0 ? old.getTitleAt(old.getSelectedIndex()) : null;
        }
        models.clear();
        panel.removeAll();
        if (ordered.size() <= 1) {
            panel.add(table(new ArrayList<>(data.values())), BorderLayout.CENTER);
        } else {
            JTabbedPane tp = new JTabbedPane();
            ordered.forEach((name, l) -> tp.addTab(name.isEmpty() ? "values" : name, table(l)));
            int i = selected == null ? -1 : tp.indexOfTab(selected);
            if (i >= 0) {
                tp.setSelectedIndex(i);
            }
            panel.add(tp, BorderLayout.CENTER);
        }
        panel.revalidate();
        panel.repaint();
    }

    @Override
    protected void update() {
        models.forEach(Model::fireTableDataChanged);
    }

    private JComponent table(List<DisplayChannel> rows) {
        Model m = new Model(rows);
        models.add(m);
        JTable t = new JTable(m);
        t.setDefaultRenderer(FormattedValue.class, new MonitorTableCellRenderer());
        return new JScrollPane(t);
    }

    private static final class Model extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private final List<DisplayChannel> rows;

        Model(List<DisplayChannel> rows) {
            this.rows = rows;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return FIELDS.length;
        }

        @Override
        public String getColumnName(int c) {
            return FIELDS[c].getTitle();
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return FormattedValue.class;
        }

        @Override
        public Object getValueAt(int r, int c) {
            return MonitorFormat.DEFAULT.format(FIELDS[c], rows.get(r));
        }
    }
}
