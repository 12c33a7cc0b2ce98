/*
 * Shows one row per power channel with its description, value, units, four editable limits and
 * name, and turns incoming updates into table changes. The public update methods queue Runnables
 * on the Swing event thread, and those Runnables then change the TrendingTableModel. A full state
 * either rebuilds the rows or updates them in place. The model keeps its own copy of each limit,
 * plus int bit masks of the system state and of changed limits indexed by row, which the cell
 * renderers read to colour values green or red and to bold changed limits. When a user edits a
 * limit cell, the model's own listener compares the cell with the stored copy and sends a
 * differing value to the subsystem.
 */
package org.galvirio.ccs.subsystems.powermanage.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.galvirio.ccs.bus.MetadataStatus;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.subsystems.powermanage.data.PMChannel;
import org.galvirio.ccs.subsystems.powermanage.data.PMFullState;
import org.galvirio.ccs.subsystems.powermanage.data.PMState;

public class PMTrendingTable extends JPanel {

    /**
     * The three column arrays are parallel and indexed by the *_IND constants below, so reordering
     * a column means changing all of them.
     */
    static final String colNames[] = {"Description", "Value", "Units", "Under Fault Limit", "Over Fault Limit", "Under Warn Limit", "Over Warn Limit", "Name"};
    /**
     * The column class picks the renderer: TrendingValue for the value, Double for the limits and
     * String for the text columns.
     */
    static final Class colTypes[] = {String.class, TrendingValue.class, String.class, Double.class, Double.class, Double.class, Double.class, String.class};
    /**
     * Only the four limit columns accept edits.
     */
    static final boolean colCanEdit[] = {false, false, false, true, true, true, true, false};
    static final Color myRed = new Color(255, 160, 160);
    static final Color myGreen = new Color(160, 255, 160);
    static final Font myFont = new Font("Helvetica", Font.PLAIN, 12);
    static final Font changeFont = new Font("Helvetica", Font.BOLD, 12);
    static final int DESCRIPTION_IND = 0;
    static final int VALUE_IND = 1;
    static final int UNITS_IND = 2;
    static final int U_FAULT_LIMIT_IND = 3;
    static final int O_FAULT_LIMIT_IND = 4;
    static final int U_WARN_LIMIT_IND = 5;
    static final int O_WARN_LIMIT_IND = 6;
    static final int NAME_IND = 7;
    PMGUISubsystem pmGui;

    /**
     * Marker type only, so the Value column can get a renderer of its own.
     */
    class TrendingValue {
    }

    public PMTrendingTable(PMGUISubsystem pmGui) {
        initComponents();
        JTableHeader hdr = jTable1.getTableHeader();
        hdr.setReorderingAllowed(false);
        hdr.setSize(hdr.getWidth(), hdr.getHeight() + 2);

        jTable1.setDefaultRenderer(TrendingValue.class, new TrendingTableCellRenderer());
        jTable1.setDefaultRenderer(Double.class, new LimitsCellRenderer());
        jTable1.setDefaultRenderer(String.class, new TextCellRenderer());
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable1.setRowSelectionAllowed(false);
        jTable1.setColumnSelectionAllowed(false);
        jTable1.setFont(myFont);
        jTable1.setRowHeight(jTable1.getRowHeight() + 2);
        this.pmGui = pmGui;
    }

    PMGUISubsystem getPMGui() {
        return pmGui;
    }

    class TrendingTableModel extends DefaultTableModel implements TableModelListener {

        /**
         * Copies of each row's limits, kept apart from the cells so that an edit can be compared
         * with the last value received. Each list index matches a table row.
         */
        ArrayList<Double> uFaultLimits = new ArrayList();
        ArrayList<Double> oFaultLimits = new ArrayList();
        ArrayList<Double> uWarnLimits = new ArrayList();
        ArrayList<Double> oWarnLimits = new ArrayList();
        /**
         * Bit i set means row i is within its limits. For example, 0b101 = 5 marks rows 0 and 2.
         */
        int systemState;
        /**
         * In these four masks, bit i set marks that row's limit as changed, which is shown in
         * bold.
         */
        int uFLimitChange;
        int oFLimitChange;
        int uWLimitChange;
        int oWLimitChange;

        public TrendingTableModel() {
            super(colNames, 0);
            // The model listens to itself so that user edits of limit cells are turned into
            // commands.
            addTableModelListener(this);
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            return colTypes[columnIndex];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return colCanEdit[columnIndex];
        }

        /**
         * Runs on every model event, including those fired by the model's own setValueAt calls.
         */
        public void tableChanged(TableModelEvent e) {
            int column = e.getColumn();
            // Row inserts and whole-row updates carry TableModelEvent.ALL_COLUMNS, so they return
            // here along with edits to read-only columns.
            if (column != U_FAULT_LIMIT_IND && column != O_FAULT_LIMIT_IND
                    && column != U_WARN_LIMIT_IND && column != O_WARN_LIMIT_IND) {
                return;
            }
            int row = e.getFirstRow();
            boolean isFLimit = column == U_FAULT_LIMIT_IND || column == O_FAULT_LIMIT_IND;
            boolean isULimit = column == U_FAULT_LIMIT_IND || column == U_WARN_LIMIT_IND;
            // A limit cell holds a Double here. An edit that yields null restores the previous limit.
            Object cell = getValueAt(row, column);
            double oldValue = isFLimit
                    ? (isULimit ? getUFaultLimit(row) : getOFaultLimit(row))
                    : (isULimit ? getUWarnLimit(row) : getOWarnLimit(row));
            if (cell == null) {
                // This setValueAt fires another event, which finds equal values and so sends
                // nothing.
                setValueAt(oldValue, row, column);
                return;
            }
            double newValue = (Double) cell;
            // Programmatic limit updates set the list before the cell, so they match here and are
            // not echoed back; only a user edit differs. For example, stored 5.0 edited to 6.0
            // sends submitLimit(row, 6.0, ...), while the list stays at 5.0 until the module
            // reports a new limit.
            if (newValue != oldValue) {
                pmGui.submitLimit(row, newValue, isFLimit, isULimit);
            }
        }

        void addTrendingRow(PMChannel chan) {
            // The lists are grown before addRow so their indexes match the new row. The insert
            // event itself is ignored by tableChanged.
            uFaultLimits.add(chan.getUFaultLimit());
            oFaultLimits.add(chan.getOFaultLimit());
            uWarnLimits.add(chan.getUWarnLimit());
            oWarnLimits.add(chan.getOWarnLimit());
            addRow(new Object[]{
                chan.getDescription(),
                chan.getValue(),
                chan.getUnits(),
                chan.getUFaultLimit(),
                chan.getOFaultLimit(),
                chan.getUWarnLimit(),
                chan.getOWarnLimit(),
                chan.getName()
            });
        }

        /**
         * Limits go through the setters so the copies and the cells stay in step.
         */
        void updateTrendingRow(int row, PMChannel chan) {
            setValueAt(chan.getDescription(), row, DESCRIPTION_IND);
            setValueAt(chan.getValue(), row, VALUE_IND);
            setUFaultLimit(row, chan.getUFaultLimit());
            setOFaultLimit(row, chan.getOFaultLimit());
            setUWarnLimit(row, chan.getUWarnLimit());
            setOWarnLimit(row, chan.getOWarnLimit());
            setValueAt(chan.getUnits(), row, UNITS_IND);
            setValueAt(chan.getName(), row, NAME_IND);
        }

        void updateValues(TrendingStatus s) {
            // The status payload is taken as a list of notifications in row order, plus one extra
            // entry at the end holding the system state, so 3 rows expect at least 4 entries.
            List<ValueNotification> values = (List<ValueNotification>) s.getValue();
            // The last value carries the system state bit mask
            systemState = (Integer) values.get(values.size() - 1).getData();
            // Each setValueAt repaints its value cell, which picks up the mask just stored.
            // Entries beyond the row count, other than the last, are not shown.
            for (int row = 0; row < getRowCount(); row++) {
                setValueAt(values.get(row).getData(), row, VALUE_IND);
            }
        }

        void updateLimits(MetadataStatus s) {
            // The row is matched by its Name cell, not by index. The metadata name picks the limit
            // by whether it contains "Fault" and "Under"; for example, a name with both sets the
            // under-fault limit.
            String name = s.getDataName();
            boolean fault = s.getMetadataName().contains("Fault");
            boolean under = s.getMetadataName().contains("Under");
            // Double.valueOf throws NumberFormatException if the metadata value is not a number.
            double limit = Double.valueOf(s.getMetadataValue());
            for (int i = 0; i < getRowCount(); i++) {
                if (name.equals((String) getValueAt(i, NAME_IND))) {
                    if (fault) {
                        if (under) {
                            setUFaultLimit(i, limit);
                        } else {
                            setOFaultLimit(i, limit);
                        }
                    } else {
                        if (under) {
                            setUWarnLimit(i, limit);
                        } else {
                            setOWarnLimit(i, limit);
                        }
                    }
                    // Only the first row with that name is updated.
                    break;
                }
            }
        }

        void updateState(PMState s) {
            systemState = s.getSystemState();
            uFLimitChange = s.getUFLimitChange();
            oFLimitChange = s.getOFLimitChange();
            uWLimitChange = s.getUWLimitChange();
            oWLimitChange = s.getOWLimitChange();
            // Repaints the value colours and the changed-limit marks.
            fireTableRowsUpdated(0, getRowCount() - 1);
        }

        boolean isValueWithinLimits(int row) {
            // Tests bit number row of the mask; for example, row 3 checks 1 << 3 = 8. An int shift
            // gives distinct bits only for rows 0 to 31.
            if ((systemState & (1 << row)) != 0) {
                return true;
            } else {
                return false;
            }
        }

        void setUFaultLimit(int row, double value) {
            uFaultLimits.set(row, value);
            setValueAt(value, row, U_FAULT_LIMIT_IND);
        }

        void setOFaultLimit(int row, double value) {
            oFaultLimits.set(row, value);
            setValueAt(value, row, O_FAULT_LIMIT_IND);
        }

        void setUWarnLimit(int row, double value) {
            uWarnLimits.set(row, value);
            setValueAt(value, row, U_WARN_LIMIT_IND);
        }

        void setOWarnLimit(int row, double value) {
            oWarnLimits.set(row, value);
            setValueAt(value, row, O_WARN_LIMIT_IND);
        }

        double getUFaultLimit(int row) {
            return uFaultLimits.get(row);
        }

        double getOFaultLimit(int row) {
            return oFaultLimits.get(row);
        }

        double getUWarnLimit(int row) {
            return uWarnLimits.get(row);
        }

        double getOWarnLimit(int row) {
            return oWarnLimits.get(row);
        }

        boolean hasUFLimitChanged(int row) {
            // Same bit test as isValueWithinLimits, here on the under-fault change mask; the next
            // three methods do the same for the other limits.
            if ((uFLimitChange & (1 << row)) != 0) {
                return true;
            } else {
                return false;
            }
        }

        boolean hasOFLimitChanged(int row) {
            if ((oFLimitChange & (1 << row)) != 0) {
                return true;
            } else {
                return false;
            }
        }

        boolean hasUWLimitChanged(int row) {
            if ((uWLimitChange & (1 << row)) != 0) {
                return true;
            } else {
                return false;
            }
        }

        boolean hasOWLimitChanged(int row) {
            if ((oWLimitChange & (1 << row)) != 0) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Renders the Value column: the number with two decimals, right-aligned, on green when the
     * row's state bit is set and red otherwise.
     */
    class TrendingTableCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The value is formatted before the default renderer sets its text, so 3.14159 shows
            // as "3.14  ".
            Component c = super.getTableCellRendererComponent(table, fmt((Double) value), isSelected, hasFocus, row, column);
            TrendingTableModel model = (TrendingTableModel) table.getModel();
            if (column == VALUE_IND) {
                c.setBackground(model.isValueWithinLimits(row) ? myGreen : myRed);
            } else {
                // The renderer instance is shared and keeps the last background it was given, so
                // other columns reset it to white.
                c.setBackground(Color.white);
            }
            ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
            return c;
        }
    }

    class LimitsCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, fmt((Double) value), isSelected, hasFocus, row, column);
            TrendingTableModel model = (TrendingTableModel) table.getModel();
            // Foreground and font are set on every call because one renderer instance is reused
            // for all limit cells.
            c.setForeground(Color.black);
            // The column picks the change mask, and any column other than the first three limit
            // columns reads the over-warn mask.
            boolean changed = column == U_FAULT_LIMIT_IND ? model.hasUFLimitChanged(row)
                    : column == O_FAULT_LIMIT_IND ? model.hasOFLimitChanged(row)
                    : column == U_WARN_LIMIT_IND ? model.hasUWLimitChanged(row) : model.hasOWLimitChanged(row);
            c.setFont(changed ? changeFont : myFont);
            return c;
        }
    }

    class TextCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Two leading spaces pad text away from the cell's left edge.
            return super.getTableCellRendererComponent(table, "  " + (String) value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Wraps the table in a scroll pane with an empty model; rows arrive later from a full-state
     * update.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS));

        jTable1.setModel(new TrendingTableModel());
        jScrollPane1.setViewportView(jTable1);

        add(jScrollPane1);
    }

    /**
     * Each update method only queues work, so the model changes made by these calls happen on the
     * Swing event thread, in the order they were posted.
     */
    public void updateTableModel(PMFullState s) {
        SwingUtilities.invokeLater(new UpdateTrendingTableModel(s));
    }

    public void updateTableValue(TrendingStatus s) {
        SwingUtilities.invokeLater(new UpdateTrendingTableValues(s));
    }

    public void updateTableValue(MetadataStatus s) {
        SwingUtilities.invokeLater(new UpdateTrendingTableLimits(s));
    }

    public void updateTableValue(PMState s) {
        SwingUtilities.invokeLater(new UpdateTrendingTableState(s));
    }

    class UpdateTrendingTableValues implements Runnable {

        TrendingStatus s;

        UpdateTrendingTableValues(TrendingStatus s) {
            this.s = s;
        }

        /**
         * The model is read when the Runnable runs, so it acts on whichever model the table holds
         * at that moment.
         */
        public void run() {
            ((TrendingTableModel) jTable1.getModel()).updateValues(s);
        }
    }

    class UpdateTrendingTableLimits implements Runnable {

        MetadataStatus s;

        UpdateTrendingTableLimits(MetadataStatus s) {
            this.s = s;
        }

        public void run() {
            ((TrendingTableModel) jTable1.getModel()).updateLimits(s);
        }
    }

    class UpdateTrendingTableState implements Runnable {

        PMState s;

        UpdateTrendingTableState(PMState s) {
            this.s = s;
        }

        public void run() {
            ((TrendingTableModel) jTable1.getModel()).updateState(s);
        }
    }

    class UpdateTrendingTableModel implements Runnable {

        PMFullState s;

        UpdateTrendingTableModel(PMFullState s) {
            this.s = s;
        }

        @Override
        public void run() {
            ArrayList<PMChannel> channelsArray = s.getChannelArray();
            TrendingTableModel model = (TrendingTableModel) jTable1.getModel();
            int nRows = model.getRowCount();
            // A full state with a different channel count replaces the model with an empty one
            // (for example, 8 rows and 10 channels). Equal counts update the rows in place, and an
            // empty table is filled fresh.
            if (nRows != 0 && channelsArray.size() != nRows) {
                model = new TrendingTableModel();
                jTable1.setModel(model);
                nRows = 0;
            }
            // The state masks are set before rows are added or updated, so the cells render with
            // them.
            model.updateState(s.getPMState());
            if (nRows != 0) {
                for (int r = 0; r < nRows; r++) {
                    // An in-place update matches channel r to row r.
                    model.updateTrendingRow(r, channelsArray.get(r));
                }
            } else {
                for (PMChannel chan : channelsArray) {
                    model.addTrendingRow(chan);
                }
                // Column widths are sized only when rows are freshly added.
                for (int c = 0; c < jTable1.getColumnCount(); c++) {
                    TableColumnModel colModel = jTable1.getColumnModel();
                    TableColumn col = colModel.getColumn(c);
                    TableCellRenderer rndr = jTable1.getTableHeader().getDefaultRenderer();
                    // Each width starts from the rendered header text.
                    Component comp = rndr.getTableCellRendererComponent(jTable1, col.getHeaderValue(), false, false, 0, 0);
                    int width = comp.getPreferredSize().width;
                    rndr = jTable1.getCellRenderer(0, c);
                    Class colClass = jTable1.getColumnClass(c);
                    // Text columns take the widest cell. Number columns are sized from the sample
                    // -999.99, which renders as "-999.99  ".
                    if (colClass.equals(String.class)) {
                        for (int r = 0; r < jTable1.getRowCount(); r++) {
                            Object value = jTable1.getValueAt(r, c);
                            comp = rndr.getTableCellRendererComponent(jTable1, value, false, false, r, c);
                            width = Math.max(width, comp.getPreferredSize().width);
                        }
                    } else {
                        if (colClass.equals(Double.class)) {
                            comp = rndr.getTableCellRendererComponent(jTable1, -999.99, false, false, 0, c);
                        } else {
                            comp = rndr.getTableCellRendererComponent(jTable1, -999.99, false, false, 0, c);
                        }
                        width = Math.max(width, comp.getPreferredSize().width);
                    }
                    // Adds 4 pixels of margin to the widest width found.
                    col.setPreferredWidth(width + 4);
                }
            }
        }
    }
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;

    /**
     * Two decimals plus two trailing spaces, so 3.14159 gives "3.14  ". The padding keeps
     * right-aligned numbers off the cell edge.
     */
    private static String fmt(double val) {
        return String.format("%.2f  ", val);
    };
};
