/*
 * Shows a subsystem's monitored channels as a table of description, value, units, low and high
 * limits and name, and turns an edit of a limit cell into a change command sent through the given
 * CommandSender. Updates may arrive on any thread through the four public update methods, and each
 * one queues a Runnable with SwingUtilities.invokeLater so that the model is changed on the Swing
 * event thread. A full state rebuilds the model. After that, values are matched to rows by
 * position, limits by channel name, and status bit sets by row index. The model keeps its own
 * stored limits, so an edited cell shows the old limit until the subsystem reports the new one.
 */
package org.galvirio.ccs.subsystem.monitor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;

public class MonitorTrendingTable extends JPanel {

    /**
     * Column order here must match the *_IND constants below and the order of the values built in
     * addTrendingRow.
     */
    static final String[] colNames = {"Description", "Value", "Units", "Low Limit", "High Limit", "Name"};
    /**
     * JTable picks a renderer by these classes. TrendingValue holds no data and only routes the
     * Value column to TrendingTableCellRenderer; that column's cells still hold Doubles, which the
     * renderer casts.
     */
    static final Class[] colTypes = {String.class, TrendingValue.class, String.class, Double.class, Double.class, String.class};
    /**
     * Only the two limit columns can be edited, and their edits are intercepted in
     * TrendingTableModel.tableChanged.
     */
    static final boolean[] colCanEdit = {false, false, false, true, true, false};
    
    /**
     * Value cell backgrounds: green for an online channel within limits, red for an online channel
     * outside them, blue for an offline channel.
     */
    static final Color colGood = new Color(160, 255, 160);
    static final Color colError = new Color(255, 160, 160);
    static final Color colOffln = new Color(160, 160, 255);
    
    static final Font myFont = new Font("Helvetica", Font.PLAIN, 12);
    /**
     * Bold type with blue text marks a limit whose change flag is set in the latest MonitorState.
     */
    static final Font changeFont = new Font("Helvetica", Font.BOLD, 12);
    
    static final int DESCRIPTION_IND = 0;
    static final int VALUE_IND = 1;
    static final int UNITS_IND = 2;
    static final int LOW_LIMIT_IND = 3;
    static final int HIGH_LIMIT_IND = 4;
    static final int NAME_IND = 5;
    
    /**
     * Receives the limit change commands built in submitLimit; it is only used when a limit cell
     * is edited, after construction has finished.
     */
    CommandSender sender;
    
    /** Creates new form MonitorTrendingTable */
    public MonitorTrendingTable(CommandSender sender) {
        initComponents();
        JTableHeader header = jTable1.getTableHeader();
        header.setReorderingAllowed(false);
        header.setSize(header.getWidth(), header.getHeight() + 2);
        // Renderers are registered by column class, so each one covers every column whose colTypes
        // entry matches.
        jTable1.setDefaultRenderer(TrendingValue.class, new TrendingTableCellRenderer());
        jTable1.setDefaultRenderer(Double.class, new LimitsCellRenderer());
        jTable1.setDefaultRenderer(String.class, new TextCellRenderer());
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        jTable1.setRowSelectionAllowed(false);
        jTable1.setColumnSelectionAllowed(false);
        jTable1.setFont(myFont);
        jTable1.setRowHeight(jTable1.getRowHeight() + 2);
        this.sender = sender;
    }

    /**
     * Indents text by two spaces; the cell value must be a String or the cast fails.
     */
    class TextCellRenderer extends DefaultTableCellRenderer {
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return (super.getTableCellRendererComponent(table, "  " + ((String) value), isSelected, hasFocus, row, column));
        }
    }
    
    class LimitsCellRenderer extends DefaultTableCellRenderer {
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, fmt((Double) value), isSelected, hasFocus, row, column);
            TrendingTableModel model = (TrendingTableModel) table.getModel();
            if (column == LOW_LIMIT_IND && model.hasLowLimitChanged(row) ||
                    column == HIGH_LIMIT_IND && model.hasHighLimitChanged(row)) {
                c.setFont(changeFont);
                // DefaultTableCellRenderer.setForeground also saves the color as its unselected
                // foreground, and one component paints every cell, so black must be set again
                // below or the blue would carry over to later cells. The font needs no reset
                // because the superclass call applies the table's font each time.
                c.setForeground(Color.blue);
            } else {
                c.setForeground(Color.black);
            }
            ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
            return c;
        }
    }
    
    class TrendingTableCellRenderer extends DefaultTableCellRenderer {
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, fmt((Double) value), isSelected, hasFocus, row, column);
            TrendingTableModel model = (TrendingTableModel) table.getModel();
            if (column == VALUE_IND) {
                int state = model.getChannelState(row);
                // Maps getChannelState to a color: 1 gives colGood, 0 gives colError, and -1 gives
                // colOffln. For example, an online row that is not good has state 0 and turns red.
                c.setBackground(state > 0 ? colGood : (state == 0 ? colError : colOffln));
            } else
                c.setBackground(Color.white);
            ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
            return c;
        }
    }
    
    /**
     * Two decimals plus two trailing spaces that keep right-aligned numbers off the cell edge; for
     * example, 3.14159 gives "3.14  ".
     */
    private static String fmt(double val) {
        return String.format("%.2f  ", val);
    }
    
    /**
     * Beside the visible cells, keeps per-row stored limits, a name-to-row map and four bit sets
     * indexed by row. It listens to its own events so that limit edits can be caught.
     */
    class TrendingTableModel extends DefaultTableModel implements TableModelListener {
        
        List<Double> lowLimits = new ArrayList<>();
        List<Double> highLimits = new ArrayList<>();
        /**
         * Maps a channel name to its row index; it is filled only as rows are appended.
         */
        Map<String, Integer> chanMap = new HashMap<>();
        BitSet goodChans = new BitSet();
        BitSet onlineChans = new BitSet();
        BitSet lowLimitChange = new BitSet();
        BitSet highLimitChange = new BitSet();

        public TrendingTableModel() {
            super(colNames, 0);
            addTableModelListener(this);
        }
        
        public Class getColumnClass(int columnIndex) {
            return colTypes[columnIndex];
        }
        
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return colCanEdit[columnIndex];
        }
        
        /**
         * Every setValueAt fires this method too. Only events on a single limit column matter;
         * addRow events carry column -1 and are ignored. For example, with a stored low limit of
         * 5.0 the user types 7.0: the cell goes back to 5.0 and a limitLo change with 7.0 is sent.
         * The revert fires this method again, but the cell now equals the stored value, so nothing
         * more is sent.
         */
        public void tableChanged(TableModelEvent e) {
            int column = e.getColumn();
            if (column == LOW_LIMIT_IND || column == HIGH_LIMIT_IND) {
                int row = e.getFirstRow();
                boolean isLow = column == LOW_LIMIT_IND;
                Object cell = getValueAt(row, column);
                double oldValue = (isLow ? getLowLimit(row) : getHighLimit(row));
                // An emptied cell holds null and goes back to the stored limit.
                if (cell == null) {
                    setValueAt(oldValue, row, column);
                    return;
                }
                double newValue = (Double) cell;
                if (newValue != oldValue) {
                    setValueAt(oldValue, row, column);
                    submitLimit((String) getValueAt(row, NAME_IND), newValue, isLow);
                }
            }
        }
        
        void addTrendingRow(MonitorChan chan) {
            // The new row's index is the list size before appending, which keeps chanMap, both
            // limit lists and the table rows aligned.
            chanMap.put(chan.getName(), lowLimits.size());
            lowLimits.add(chan.getLowLimit());
            highLimits.add(chan.getHighLimit());
            addRow(new Object[]{chan.getDescription(), chan.getValue(), chan.getUnits(),
                        chan.getLowLimit(), chan.getHighLimit(), chan.getName()});
        }
        
        /**
         * Works by position: notification i goes to row i. The list must therefore follow row
         * order and hold at least getRowCount entries, or get throws IndexOutOfBoundsException.
         */
        void updateValues(TrendingStatus s) {
            List<ValueNotification> notifications = (List) s.getValue();
            for (int row = 0; row < getRowCount(); row++) {
                setValueAt(notifications.get(row).getData(), row, VALUE_IND);
            }
        }
        
        void updateState(MonitorState s) {
            // The good and online sets are replaced, not merged; the renderer reads them at the
            // next repaint.
            goodChans = s.getGoodChans();
            onlineChans = s.getOnlineChans();
            getRowCount();
            // Worked example: old flags {1,3} and new flags {3,4} give update {1,4}.
            // lowLimitChange becomes {3,4}, and rows 1 and 4 are rewritten.
            BitSet update = (BitSet) s.getLowLimitChange().clone();
            update.xor(lowLimitChange);                     // rows whose change flag differs
            lowLimitChange.xor(update);                     // record the new change flags
            for (int row = update.nextSetBit(0); row >= 0;
                    row = update.nextSetBit(row + 1)) {
                // Writing back the stored limit leaves the number unchanged but fires an update,
                // so the row repaints with or without the changed font. tableChanged sees no
                // difference and sends nothing. Flagged indices must be existing rows.
                setValueAt(getLowLimit(row), row, LOW_LIMIT_IND);
            }
            update = (BitSet) s.getHighLimitChange().clone();
            update.xor(highLimitChange);                     // rows whose change flag differs
            highLimitChange.xor(update);                     // record the new change flags
            for (int row = update.nextSetBit(0); row >= 0;
                    row = update.nextSetBit(row + 1)) {
                setValueAt(getHighLimit(row), row, HIGH_LIMIT_IND);
            }
        }
        
        void updateLimit(MetadataStatus s) {
            // Any metadata name other than "alarmHigh" is treated as the low limit.
            boolean high = s.getMetadataName().equals("alarmHigh");
            double limit = Double.valueOf(s.getMetadataValue());
            // Unboxing throws NullPointerException when the data name is not a channel in this
            // table, and Double.valueOf above throws NumberFormatException for a non-numeric
            // value.
            int row = chanMap.get(s.getDataName());
            // Both setters store the limit before writing the cell, so the tableChanged that
            // follows finds the two equal and sends no command.
            if (high) {
                setHighLimit(row, limit);
            } else {
                setLowLimit(row, limit);
            }
        }
        
        boolean isValueWithinLimits(int row) {
            return goodChans.get(row);
        }
        
        int getChannelState(int row) {
            // Returns 1 for online and good, 0 for online but not good, and -1 for offline
            // whatever the good flag says. Rows beyond a bit set's length read as false.
            return onlineChans.get(row) ? (goodChans.get(row) ? 1 : 0) : -1;
        }
        
        void setLowLimit(int row, double value) {
            lowLimits.set(row, value);
            setValueAt(value, row, LOW_LIMIT_IND);
        }
        
        void setHighLimit(int row, double value) {
            highLimits.set(row, value);
            setValueAt(value, row, HIGH_LIMIT_IND);
        }
        
        double getLowLimit(int row) {
            return lowLimits.get(row);
        }
        
        double getHighLimit(int row) {
            return highLimits.get(row);
        }
        
        boolean hasLowLimitChanged(int row) {
            return lowLimitChange.get(row);
        }
        
        boolean hasHighLimitChanged(int row) {
            return highLimitChange.get(row);
        }
        
        void submitLimit(String name, double value, boolean isLowLimit) {
            String param = (isLowLimit ? "limitLo" : "limitHi");
            // The channel name is the destination; the command carries "change" with the parameter
            // name and the new value.
            sender.sendCommand(name, new ModuleInvokerCommand(null, "change", new Object[]{param, value}));
        }
    }
    
    /**
     * Empty marker type used only as a column class for renderer lookup.
     */
    class TrendingValue {
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
                        
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        // An empty TrendingTableModel is installed at once, so the renderers' casts of
        // table.getModel() hold before any full state arrives.
        jTable1.setModel(new TrendingTableModel());
        jScrollPane1.setViewportView(jTable1);

        add(jScrollPane1);
    }                       
    
    // Variables declaration - do not modify                     
    private JScrollPane jScrollPane1;
    private JTable jTable1;

    public void updateTableModel(MonitorFullState status) {
        // invokeLater runs tasks in the order they are posted, so updates posted after a full
        // state apply to the rebuilt model.
        SwingUtilities.invokeLater(new UpdateTrendingTableModel(status));
    }

    public void updateTableValue(MonitorState status) {
        SwingUtilities.invokeLater(new UpdateTrendingTableState(status));
    }
    
    public void updateTableValue(TrendingStatus status) {
        SwingUtilities.invokeLater(new UpdateTrendingTable(status));
    }

    public void updateTableValue(MetadataStatus status) {
        SwingUtilities.invokeLater(new UpdateTrendingTableLimits(status));
    }
    
    class UpdateTrendingTable implements Runnable {

        TrendingStatus s;

        UpdateTrendingTable(TrendingStatus s) {
            this.s = s;
        }

        public void run() {
            ((TrendingTableModel) jTable1.getModel()).updateValues(s);
        }
    }

    class UpdateTrendingTableState implements Runnable {

        MonitorState s;
        
        UpdateTrendingTableState(MonitorState s) {
            this.s = s;
        }

        public void run() {
            ((TrendingTableModel) jTable1.getModel()).updateState(s);
        }
    }

    class UpdateTrendingTableLimits implements Runnable {

        MetadataStatus s;
        
        UpdateTrendingTableLimits(MetadataStatus s) {
            this.s = s;
        }

        public void run() {
             ((TrendingTableModel) jTable1.getModel()).updateLimit(s);
        }
    }

    class UpdateTrendingTableModel implements Runnable {

        MonitorFullState s;
        
        UpdateTrendingTableModel(MonitorFullState s) {
            this.s = s;
        }

        /**
         * Replaces the model rather than clearing it, which drops every stored limit, flag and
         * name mapping. Rows are added before updateState so that its flagged rows exist.
         */
        public void run() {
            List<MonitorChan> channels = s.getChannels();
            TrendingTableModel model = new TrendingTableModel();
            // With JTable's default autoCreateColumnsFromModel, setModel rebuilds the columns, so
            // widths can only be set after this call.
            jTable1.setModel(model);
            for (MonitorChan chan : channels) {
                model.addTrendingRow(chan);
            }
            model.updateState(s.getMonitorState());

            // size each column to fit its header and contents
            for (int c = 0; c < jTable1.getColumnCount(); c++) {
                TableColumnModel colModel = jTable1.getColumnModel();
                TableColumn col = colModel.getColumn(c);
                TableCellRenderer renderer = jTable1.getTableHeader().getDefaultRenderer();
                Component comp = renderer.getTableCellRendererComponent(jTable1, col.getHeaderValue(), false, false, 0, 0);
                // The starting width is the header label's preferred width.
                int width = comp.getPreferredSize().width;
                
                // The renderer is looked up by column class, so it works even when the table has
                // no rows.
                renderer = jTable1.getCellRenderer(0, c);
                Class colClass = jTable1.getColumnClass(c);
                if (colClass.equals(String.class)) {
                    for (int r = 0; r < jTable1.getRowCount(); r++) {
                        Object value = jTable1.getValueAt(r, c);
                        comp = renderer.getTableCellRendererComponent(jTable1, value, false, false,r,c);
                        width = Math.max(width, comp.getPreferredSize().width);
                    }
                } else {
                        // Numeric columns measure one sample, -999.99 formatted as "-999.99  ",
                        // instead of scanning every row.
                        comp = renderer.getTableCellRendererComponent(jTable1,  -999.99, false, false,0,c);
                        width = Math.max(width, comp.getPreferredSize().width);                    
                }
                // Adds four pixels of slack beyond the widest measured component.
                col.setPreferredWidth(width + 4);
            }
        }
    }
}
