// Stand-in for the graphical console host (not available here): draws formatted values in tables.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Renders a {@link FormattedValue}: its text, colours, alignment and tool tip. */
public class MonitorTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof FormattedValue) {
            FormattedValue fv = (FormattedValue) value;
            c.setText(fv.getText() == null ? "" : fv.getText());
            if (!isSelected) {
                c.setForeground(fv.getFgColor() == null ? table.getForeground() : fv.getFgColor());
                c.setBackground(fv.getBgColor() == null ? table.getBackground() : fv.getBgColor());
            }
            c.setHorizontalAlignment(fv.getHorizontalAlignment());
            c.setToolTipText(fv.getToolTip());
        }
        return c;
    }
}
