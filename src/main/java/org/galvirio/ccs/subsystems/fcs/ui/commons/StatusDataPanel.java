package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * A table of the status data an agent publishes: a row for each property of each datum, under
 * the key it was published with; a number, a text or a datum without properties gets one row,
 * its text.
 */
public class StatusDataPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final Map<String, List<Object[]>> rowsByKey = new LinkedHashMap<>();
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"Data", "Property", "Value"}, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public StatusDataPanel(String title) {
        super(new BorderLayout());
        this.title = title;
        setBorder(Tools.getGeneralPanelTitle(title));
        JTable table = new JTable(model);
        table.setName(title);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(450, 200));
        add(scroll, BorderLayout.CENTER);
    }

    /** Shows the datum published under the key, in place of the one of its class before; on the Swing thread. */
    public void update(String key, Object data) {
        List<Object[]> rows = new ArrayList<>();
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(data.getClass(), Object.class).getPropertyDescriptors()) {
                if (p.getReadMethod() != null && !(data instanceof Number || data instanceof CharSequence)) {
                    rows.add(new Object[]{key, p.getName(), String.valueOf(p.getReadMethod().invoke(data))});
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException x) {
            rows.clear();
        }
        if (rows.isEmpty()) {
            rows.add(new Object[]{key, "", String.valueOf(data)});
        }
        SwingUtilities.invokeLater(() -> {
            rowsByKey.put(key + " " + data.getClass().getName(), rows);
            model.setRowCount(0);
            rowsByKey.values().forEach(r -> r.forEach(model::addRow));
        });
    }

    @Override
    public String toString() {
        return title;
    }
}
