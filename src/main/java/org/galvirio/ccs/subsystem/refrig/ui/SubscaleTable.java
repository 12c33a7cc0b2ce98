/*
 * Shows live monitoring channels for one or more subsystems as tables, one per subsystem, with two
 * value columns, units, limits, alarm markers and a channel name, placed in tabs or shown alone.
 * setSubsystems must run first: it builds each table's fixed rows from a built-in layout and maps
 * channel names to cells. The public update methods may be called from any thread; they ignore
 * unknown subsystems and queue Runnables onto the Swing event thread. A full state fills the rows,
 * sizes the columns and installs the table, while later value, limit, state and disable updates
 * rewrite single cells. Per-subsystem data lives in SubsysDesc, whose lists and bit sets are
 * indexed by a channel's position in the full state, and each table's tsRowMap links a row to that
 * position so renderers can pick its format and colour.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.gconsole.plugins.trending.TrendingService;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;

/**
 * Component to display the current state of the Subscale Refrigerator
 */
public class SubscaleTable extends JPanel {

    /**
     * Column headers. Their order must match the *_IND constants below, which renderers, click
     * handling and row filling use as column indices.
     */
    static final String[] colNames = {
        "Description",
        "C1 Value",
        "C2 Value",
        "Units",
        "Low Limit",
        "Al.",
        "High Limit",
        "Al.",
        "Name"
    };

    /**
     * Column classes returned by the model's getColumnClass. JTable picks each column's default
     * renderer by class, so the two empty marker classes send the value and alarm columns to their
     * own renderers and Double sends the limit columns to LimitsCellRenderer.
     */
    static final Class[] colTypes = {
        java.lang.String.class,
        TrendingValue.class,
        TrendingValue.class,
        java.lang.String.class,
        java.lang.Double.class,
        AlarmMarker.class,
        java.lang.Double.class,
        AlarmMarker.class,
        java.lang.String.class
    };

    /**
     * colGood, colError and colOffln are chosen by getChannelColor for value cells, and colPopup
     * is the background given to alarm popup labels.
     */
    static final Color colGood = new Color(160, 255, 160);
    static final Color colWarn = new Color(255, 255, 100);
    static final Color colError = new Color(255, 160, 160);
    static final Color colOffln = new Color(160, 200, 255);
    static final Color colPopup = new Color(255, 255, 160);
    static final Font myFont = new Font("Helvetica", Font.PLAIN, 12);
    /**
     * Bold font for section headings in the description column and for limit cells reported as
     * changed.
     */
    static final Font changeFont = new Font("Helvetica", Font.BOLD, 12);

    static final int DESCRIPTION_IND = 0;
    static final int VALUE1_IND = 1;
    static final int VALUE2_IND = 2;
    static final int UNITS_IND = 3;
    static final int LOW_LIMIT_IND = 4;
    static final int LOW_ALARM_IND = 5;
    static final int HIGH_LIMIT_IND = 6;
    static final int HIGH_ALARM_IND = 7;
    static final int NAME_IND = 8;

    /**
     * Holds one scroll pane per subsystem; it is placed in this panel only when more than one
     * subsystem is defined.
     */
    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * Subsystem name to its descriptor; updates for names not in this map are dropped by every
     * public update method.
     */
    private final Map<String, SubsysDesc> subsysMap = new HashMap<>();
    /**
     * Row layout shared by every subsystem table, built once in the constructor by initTableDesc.
     */
    private final List<String[]> tableDesc = new ArrayList<>();
    private final CommandSender sender;

    /**
     * The alarm popup currently showing, if any; the next click on any table hides it.
     */
    private Popup popup;

    private static final long serialVersionUID = 1L;

    /**
     * Creates the component
     *
     * @param sender command sender interface
     */
    public SubscaleTable(final CommandSender sender) {
        this.sender = sender;
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        initTableDesc();
    }

    /**
     * Each entry becomes one table row, in order. A one-element entry is a section heading whose
     * text fills the description column; a two-element entry gives the channel names for the C1
     * and C2 value columns, and an empty second name leaves the C2 column without a channel.
     */
    private void initTableDesc() {
        tableDesc.add(new String[]{"Compressor"});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"Heat Exchanger"});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"C1.", "C2."});
        tableDesc.add(new String[]{"Cryostat"});
        tableDesc.add(new String[]{"", ""});
        tableDesc.add(new String[]{"", ""});
        tableDesc.add(new String[]{"", ""});
    }

    /**
     * A single click in either alarm column looks the cell's alarm name up in the subsystem's
     * alarmMap and shows that label as a popup at the click's screen position. A double click
     * takes the channel name from the row's Name column and asks the application's trending
     * service to plot it. An empty name, or no application or trending service, ends the handler
     * quietly.
     */
    private void tableMouseClicked(java.awt.event.MouseEvent evt) {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
        // The cast holds because this handler is only installed on TrendingTable instances, by
        // initialize.
        TrendingTable table = (TrendingTable) evt.getSource();
        Point point = evt.getPoint();

        int row = table.rowAtPoint(point);
        if (table.sDesc == null) {
            return;
        }
        if (evt.getClickCount() == 1) {

            int column = table.columnAtPoint(point);

            if (column != LOW_ALARM_IND && column != HIGH_ALARM_IND) {
                return;
            }

            // Alarm cells hold the alarm name copied from the channel, which is the key into
            // alarmMap.
            String name = (String) table.getValueAt(row, column);
            if (name == null || name.length() == 0) {
                return;
            }

            PopupFactory fact = PopupFactory.getSharedInstance();
            popup = fact.getPopup(null, table.sDesc.alarmMap.get(name), evt.getXOnScreen(), evt.getYOnScreen());
            popup.show();

        } else if (evt.getClickCount() == 2) {
            String name = (String) table.getValueAt(row, NAME_IND);
            if (name.length() == 0) {
                return;
            }

            // The trending path is the subsystem name followed by the channel name.
            String[] path = {table.sDesc.name, name};

            Studio studio = (Studio) Studio.getApplication();
            if (studio == null) {
                return;
            }

            TrendingService trending = (TrendingService) studio.getLookup().lookup(TrendingService.class);
            if (trending == null) {
                return;
            }

            trending.show(path);
        }
    }

    /**
     * Defines the subsystems for this component
     *
     * @param sNames An array of subsystem names
     */
    public void setSubsystems(String... sNames) {

        // Each subsystem gets its own table with the same layout rows. A ChanDesc records which
        // cell a named channel will fill; values arrive later from a full-state update.
        for (String sName : sNames) {

            SubsysDesc sDesc = new SubsysDesc();
            sDesc.name = sName;
            sDesc.table = new TrendingTable();
            // initialize also adds this table's scroll pane to the tabs, so every subsystem has a
            // tab even before any data arrives.
            sDesc.table.initialize(sDesc, sName);

            TrendingTableModel model = sDesc.table.model();

            for (String desc[] : tableDesc) {
                if (desc.length == 1) {
                    // Heading rows use nulls in the value and limit columns so the renderers draw
                    // them blank, and -1 in tsRowMap marks them as sections.
                    model.addRow(new Object[]{desc[0], null, null, "", null, "", null, "", ""});
                    sDesc.table.tsRowMap.add(-1);
                } else {
                    ChanDesc cDesc;
                    cDesc = new ChanDesc();
                    // tsRowMap gets exactly one entry per added row, so its size here is the index
                    // of the row about to be added; for the second layout row it is 1.
                    cDesc.tRow = sDesc.table.tsRowMap.size();
                    cDesc.tCol = VALUE1_IND;
                    sDesc.chanMap.put(desc[0], cDesc);
                    if (!desc[1].isEmpty()) {
                        cDesc = new ChanDesc();
                        cDesc.tRow = sDesc.table.tsRowMap.size();
                        cDesc.tCol = VALUE2_IND;
                        sDesc.chanMap.put(desc[1], cDesc);
                    }
                    // Channel rows start with zero placeholders and -1 in tsRowMap; addTrendingRow
                    // replaces both once the channel appears in a full state.
                    model.addRow(new Object[]{"", 0, 0, "", 0, "", 0, "", ""});
                    sDesc.table.tsRowMap.add(-1);
                }
            }

            subsysMap.put(sName, sDesc);
        }
    }

    /**
     * Called when the entire state of a subsystem is updated.
     *
     * @param sName name of the subsystem being updated
     * @param status monitoring state
     */
    public void updateTableModel(String sName, final MonitorFullState status) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }

        // The table model is only touched on the Swing event thread, so the work is queued with
        // invokeLater and the caller returns at once.
        SwingUtilities.invokeLater(new UpdateTrendingTableModel(sDesc, status));
    }

    /**
     * Called when a subsystem value is updated.
     *
     * @param sName name of the subsystem being updated
     * @param cName name of the channel being updated
     * @param value current channel value
     */
    public void updateTableValue(String sName, String cName, final double value) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }

        SwingUtilities.invokeLater(new UpdateTableValue(sDesc, cName, value));
    }

    /**
     * Called when a subsystem limit is updated.
     *
     * @param sName name of the subsystem being updated
     * @param cName name of the channel being updated
     * @param limName name of the limit being updated
     * @param value current limit value
     */
    public void updateTableLimit(String sName, String cName, String limName, String value) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }

        // The limit stays a string here and is parsed later, on the event thread.
        SwingUtilities.invokeLater(new UpdateLimitValue(sDesc, cName, limName, value));
    }

    /**
     * Called when a subsystem state is updated.
     *
     * @param sName name of the subsystem being updated
     * @param status monitoring state
     */
    public void updateTableState(String sName, final MonitorState status) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }

        SwingUtilities.invokeLater(new UpdateState(sDesc, status));
    }

    /**
     * Called when the subsystem becomes unreachable.
     *
     * @param sName name of the subsystem being updated
     */
    public void disableSystem(String sName) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }

        SwingUtilities.invokeLater(new DisableSystem(sDesc));
    }

    /**
     * Stores a new good/online state and repaints only the value cells whose state changed. XOR of
     * the new and stored bits gives the changed bits, and XORing those into the stored set turns
     * it into the new set: stored good {0,2} and new {2,3} give changed {0,3}, and the stored set
     * becomes {2,3}.
     */
    void updateState(SubsysDesc sDesc, final MonitorState s) {

        BitSet updateValue = (BitSet) s.getGoodChans().clone();
        updateValue.xor(sDesc.goodChans);
        sDesc.goodChans.xor(updateValue);
        BitSet updateOnline = (BitSet) s.getOnlineChans().clone();
        updateOnline.xor(sDesc.onlineChans);
        sDesc.onlineChans.xor(updateOnline);

        // Bits index channels by their position in the full state; with no channels recorded there
        // is no cell to refresh.
        if (!sDesc.channels.isEmpty()) {
            updateValue.or(updateOnline);
            for (int sRow = updateValue.nextSetBit(0); sRow >= 0; sRow = updateValue.nextSetBit(sRow + 1)) {
                // Channels that have no place in the layout were stored as null and are skipped.
                ChanDesc cDesc = sDesc.channels.get(sRow);
                if (cDesc != null) {
                    TrendingTable table = sDesc.table;
                    // Writing a cell's own value back fires a cell update, so the cell repaints
                    // and its renderer picks up the new colour from getChannelColor.
                    table.setValueAt(table.getValueAt(cDesc.tRow, cDesc.tCol), cDesc.tRow, cDesc.tCol);
                }
            }
        }
    }

    /**
     * Places one channel from a full state. sRow is the channel's position in the state, matching
     * the bit indices of MonitorState. A C1 channel fills the whole row and links the row to its
     * sRow; a C2 channel only fills the second value, so the row's format, colour, limits and name
     * come from the C1 channel.
     */
    void addTrendingRow(SubsysDesc sDesc, MonitorChan chan) {
        ChanDesc cDesc = sDesc.chanMap.get(chan.getName());

        if (cDesc != null) {
            TrendingTable table = sDesc.table;
            TrendingTableModel model = table.model();
            // Splits at the first backslash and keeps the text after it: "Stage\Inlet temp"
            // becomes "Inlet temp", while a description without a backslash is kept whole.
            String descrip[] = chan.getDescription().split("\\\\", 2);
            if (descrip.length == 2) {
                descrip[0] = descrip[1];
            }
            cDesc.sRow = sDesc.channels.size();
            if (cDesc.tCol == VALUE1_IND) {
                table.tsRowMap.set(cDesc.tRow, cDesc.sRow);
                model.setValueAt("  " + descrip[0], cDesc.tRow, DESCRIPTION_IND);
                model.setValueAt(chan.getValue(), cDesc.tRow, VALUE1_IND);
                model.setValueAt(chan.getUnits(), cDesc.tRow, UNITS_IND);
                model.setValueAt(chan.getLowLimit(), cDesc.tRow, LOW_LIMIT_IND);
                model.setValueAt(chan.getLowAlarm(), cDesc.tRow, LOW_ALARM_IND);
                model.setValueAt(chan.getHighLimit(), cDesc.tRow, HIGH_LIMIT_IND);
                model.setValueAt(chan.getHighAlarm(), cDesc.tRow, HIGH_ALARM_IND);
                model.setValueAt(chan.getName(), cDesc.tRow, NAME_IND);
            } else {
                model.setValueAt(chan.getValue(), cDesc.tRow, VALUE2_IND);
            }
        }

        // Appended even when cDesc is null, so channels, lowLimits, highLimits and formats stay
        // aligned with the state's channel order and with the bit sets.
        sDesc.channels.add(cDesc);
        sDesc.lowLimits.add(chan.getLowLimit());
        sDesc.highLimits.add(chan.getHighLimit());
        sDesc.formats.add(chan.getFormat());
    }

    /**
     * Applies a channel's format string to one double; an empty format, which getFormat returns
     * for rows without a channel, yields an empty string.
     */
    private static String fmt(String format, double value) {
        return String.format(format, value);
    }

    /**
     * One table per subsystem. tsRowMap holds, for each table row, the channel's index in the
     * SubsysDesc lists, or -1 for a heading or a row not yet linked; getFormat, getChannelColor
     * and isNewSection all read it.
     */
    class TrendingTable extends JTable {
        SubsysDesc sDesc;
        boolean indent;
        List<Integer> tsRowMap = new ArrayList<>();
        JScrollPane pane;
        private static final long serialVersionUID = 1L;

        void initialize(SubsysDesc sDesc, String name) {
            this.sDesc = sDesc;
            TrendingTableModel model = new TrendingTableModel(this);
            setModel(model);
            setName(name);

            this.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    SubscaleTable.this.tableMouseClicked(evt);
                }
            });

            pane = new JScrollPane();
            pane.setViewportView(this);
            pane.setName(name);
            // JTabbedPane uses the pane's name, here the subsystem name, as the tab title.
            tabs.add(pane);

            JTableHeader hdr = getTableHeader();
            // Columns cannot be dragged, so view column indices stay equal to the *_IND constants
            // used by the click handler and the renderers.
            hdr.setReorderingAllowed(false);
            hdr.setSize(hdr.getWidth(), hdr.getHeight() + 2);

            setDefaultRenderer(TrendingValue.class, new TrendingTableCellRenderer());
            setDefaultRenderer(Double.class, new LimitsCellRenderer());
            setDefaultRenderer(String.class, new TextCellRenderer());
            setDefaultRenderer(AlarmMarker.class, new AlarmCellRenderer());
            setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            this.setRowSelectionAllowed(false);
            this.setColumnSelectionAllowed(false);
            this.setFont(myFont);
            this.setRowHeight(this.getRowHeight() + 2);
        }

        public TrendingTableModel model() {
            return (TrendingTableModel) super.getModel();
        }

        String getFormat(int tRow) {
            int sRow = tsRowMap.get(tRow);
            return sRow < 0 ? "" : sDesc.formats.get(sRow);
        }

        /**
         * Checked in order: white for rows without a channel, light grey for every channel while
         * the subsystem is disabled, then the offline colour, then good or error from the good
         * bit. Both value cells of a row get this colour.
         */
        Color getChannelColor(int tRow) {
            int sRow = tsRowMap.get(tRow);
            return sRow < 0 ? Color.white : !sDesc.enabled ? Color.LIGHT_GRAY : !sDesc.onlineChans.get(sRow) ? colOffln : sDesc.goodChans.get(sRow) ? colGood : colError;
        }

        boolean hasLowLimitChanged(int tRow) {
            return false;
        }

        boolean hasHighLimitChanged(int tRow) {
            return false;
        }

        /**
         * True for headings and also for channel rows not yet linked to a channel.
         */
        boolean isNewSection(int tRow) {
            return tsRowMap.get(tRow) < 0;
        }
    }

    /**
     * Starts with the column headers and no rows; rows come only from setSubsystems. No cell can
     * be edited by the user, so cells change only through the update Runnables.
     */
    class TrendingTableModel extends DefaultTableModel implements TableModelListener {

        TrendingTable table;
        private static final long serialVersionUID = 1L;

        public TrendingTableModel(TrendingTable table) {
            super(colNames, 0);
            addTableModelListener(this);
            this.table = table;
        }

        @Override
        public Class getColumnClass(int column) {
            return colTypes[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public void tableChanged(TableModelEvent e) {
        }
    }

    /**
     * Per-subsystem data. channels, lowLimits, highLimits, formats and both bit sets are indexed
     * by a channel's position in the last full state; chanMap maps a layout channel name to its
     * cell, and alarmMap maps an alarm name to its popup label. enabled stays false until a full
     * state arrives and is cleared again by DisableSystem.
     */
    static class SubsysDesc {

        String name;
        boolean enabled;
        TrendingTable table;
        Map<String, JLabel> alarmMap = new HashMap<>();
        Map<String, ChanDesc> chanMap = new HashMap<>();
        List<ChanDesc> channels = new ArrayList<>();
        BitSet goodChans = new BitSet();
        BitSet onlineChans = new BitSet();
        List<Double> lowLimits = new ArrayList<>();
        List<Double> highLimits = new ArrayList<>();
        List<String> formats = new ArrayList<>();
    }

    /**
     * sRow is set by addTrendingRow; tRow and tCol are fixed when setSubsystems builds the rows.
     */
    static class ChanDesc {

        int sRow;
        int tRow;
        int tCol;
    }

    /**
     * Empty marker classes used only as column classes in colTypes, so JTable routes value and
     * alarm columns to their own renderers.
     */
    static class TrendingValue {
    }

    static class AlarmMarker {
    }

    class UpdateTableValue implements Runnable {
        SubsysDesc sDesc;
        String cName;
        double value;

        UpdateTableValue(SubsysDesc sDesc, String cName, double value) {
            this.sDesc = sDesc;
            this.cName = cName;
            this.value = value;
        }

        @Override
        public void run() {
            // Unknown channel names are ignored; the write goes through the table and fires an
            // update, so the cell is reformatted and recoloured.
            ChanDesc cDesc = sDesc.chanMap.get(cName);
            if (cDesc == null) {
                return;
            }
            sDesc.table.setValueAt(value, cDesc.tRow, cDesc.tCol);
        }
    }

    class UpdateLimitValue implements Runnable {
        SubsysDesc sDesc;
        String cName;
        String limName;
        String value;

        UpdateLimitValue(SubsysDesc sDesc, String cName, String limName, String value) {
            this.sDesc = sDesc;
            this.cName = cName;
            this.limName = limName;
            this.value = value;
        }

        @Override
        public void run() {
            ChanDesc cDesc = sDesc.chanMap.get(cName);
            if (cDesc == null) {
                return;
            }
            // Double.valueOf throws NumberFormatException for a non-numeric string, which then
            // leaves run on the event thread.
            double limit = Double.valueOf(value);
            // Only "alarmHigh" updates the high limit; any other limit name updates the low limit.
            // The value is kept both in the per-channel list and in the cell.
            if (limName.equals("alarmHigh")) {
                sDesc.highLimits.set(cDesc.sRow, limit);
                sDesc.table.setValueAt(limit, cDesc.tRow, HIGH_LIMIT_IND);
            } else {
                sDesc.lowLimits.set(cDesc.sRow, limit);
                sDesc.table.setValueAt(limit, cDesc.tRow, LOW_LIMIT_IND);
            }
        }
    }

    class UpdateState implements Runnable {
        SubsysDesc sDesc;
        MonitorState s;

        UpdateState(SubsysDesc sDesc, final MonitorState s) {
            this.sDesc = sDesc;
            this.s = s;
        }

        @Override
        public void run() {
            updateState(sDesc, s);
        }
    }

    class UpdateTrendingTableModel implements Runnable {
        SubsysDesc sDesc;
        MonitorFullState s;

        UpdateTrendingTableModel(SubsysDesc sDesc, final MonitorFullState s) {
            this.sDesc = sDesc;
            this.s = s;
        }

        @Override
        public void run() {
            // A full state rebuilds the subsystem from scratch. The row map and all per-channel
            // state are cleared before the channels are added again, and the subsystem is marked
            // enabled.
            TrendingTableModel model = sDesc.table.model();
            for (int r = 0; r < model.getRowCount(); r++) {
                sDesc.table.tsRowMap.set(r, -1);
            }
            sDesc.enabled = true;
            sDesc.alarmMap.clear();
            sDesc.channels.clear();
            sDesc.goodChans.clear();
            sDesc.onlineChans.clear();
            sDesc.lowLimits.clear();
            sDesc.highLimits.clear();
            sDesc.formats.clear();
            // Each alarm gets a bordered label in the popup colour, which the click handler shows
            // when its alarm cell is clicked.
            Map<String, String> alarms = s.getAlarms();
            for (String name : alarms.keySet()) {
                JLabel label = new JLabel(alarms.get(name));
                label.setBorder(javax.swing.border.LineBorder.createBlackLineBorder());
                label.setBackground(colPopup);
                label.setFont(myFont);
                sDesc.alarmMap.put(name, label);
            }
            // The order of channels here sets each channel's sRow, matching the bit indices of the
            // state.
            for (MonitorChan chan : s.getChannels()) {
                addTrendingRow(sDesc, chan);
            }
            // Each column's width is the larger of the header's preferred width and the widest
            // rendered cell, plus 4 pixels, used as both preferred and minimum width.
            for (int c = 0; c < sDesc.table.getColumnCount(); c++) {
                TableColumnModel colModel = sDesc.table.getColumnModel();
                TableColumn col = colModel.getColumn(c);

                TableCellRenderer rndr = sDesc.table.getTableHeader().getDefaultRenderer();
                Component comp = rndr.getTableCellRendererComponent(sDesc.table, col.getHeaderValue(), false, false, 0, 0);
                int width = comp.getPreferredSize().width;

                // The renderer is chosen by column class, so the one taken for row 0 serves the
                // whole column.
                rndr = sDesc.table.getCellRenderer(0, c);
                Class colClass = sDesc.table.getColumnClass(c);
                if (colClass.equals(java.lang.String.class) || colClass.equals(AlarmMarker.class)) {
                    // Test each value in the column because a string may be wider.
                    for (int r = 0; r < sDesc.table.model().getRowCount(); r++) {
                        Object value = sDesc.table.getValueAt(r, c);
                        comp = rndr.getTableCellRendererComponent(sDesc.table, value, false, false, r, c);
                        width = Math.max(width, comp.getPreferredSize().width);
                    }
                } else {
                    // Numeric columns are sized using a sample value in each row's format.
                    for (int r = 0; r < sDesc.table.model().getRowCount(); r++) {
                        // -999.99 is a sample wide number; each row's format turns it into the
                        // text whose width is measured, and rows without a channel render empty.
                        comp = rndr.getTableCellRendererComponent(sDesc.table, -999.99, false, false, r, c);
                        width = Math.max(width, comp.getPreferredSize().width);
                    }
                }
                col.setPreferredWidth(width + 4);
                col.setMinWidth(width + 4);
                // goodChans and onlineChans were cleared above, so the first call treats every set
                // bit as changed and refreshes those cells; calls in later iterations find no
                // difference and refresh nothing.
                updateState(sDesc, s.getMonitorState());
                // The window only grows: each side becomes the larger of its current size and the
                // table pane's preferred size.
                Container anc = getTopLevelAncestor();
                if (anc instanceof Window) {
                    Dimension td = sDesc.table.pane.getPreferredSize();
                    Dimension wd = anc.getSize();
                    wd.width = Math.max(wd.width, td.width);
                    wd.height = Math.max(wd.height, td.height);
                    anc.setSize(wd);
                }

            }
            // Clearing first keeps exactly one view in the panel even when full states repeat.
            removeAll();
            // if only one table add directly, othws add tabs
            if (subsysMap.size() == 1) {
                // Adding the pane here removes it from the tab pane, since a Swing component has a
                // single parent.
                add(sDesc.table.pane);
            } else {
                add(tabs);
            }
        }
    }

    class DisableSystem implements Runnable {
        SubsysDesc sDesc;

        DisableSystem(SubsysDesc sDesc) {
            this.sDesc = sDesc;
        }

        @Override
        public void run() {
            // Rewrites both value cells of every row with their own values, which fires updates so
            // each channel cell repaints light grey; the next full state sets enabled back to
            // true.
            sDesc.enabled = false;
            for (int row = 0; row < sDesc.table.model().getRowCount(); row++) {
                sDesc.table.setValueAt(sDesc.table.getValueAt(row, VALUE1_IND), row, VALUE1_IND);
                sDesc.table.setValueAt(sDesc.table.getValueAt(row, VALUE2_IND), row, VALUE2_IND);
            }
        }
    }

    class LimitsCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Null appears in heading rows and shows as an empty cell.
            if (value == null) {
                return super.getTableCellRendererComponent(table, "", false, false, row, column);
            } else {
                TrendingTable tTable = (TrendingTable) table;
                // Limits use the row channel's format, the same one its values use.
                String text = fmt(tTable.getFormat(row), (double) value);
                Component c = super.getTableCellRendererComponent(table, text, false, hasFocus, row, column);
                if ((column == LOW_LIMIT_IND && tTable.hasLowLimitChanged(row))
                        || (column == HIGH_LIMIT_IND && tTable.hasHighLimitChanged(row))) {
                    c.setFont(changeFont);
                    c.setForeground(Color.blue);
                } else {
                    c.setForeground(Color.black);
                }
                ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
                return c;
            }
        }
    }

    class TrendingTableCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            Component c;
            // Heading rows hold null and are drawn blank on white; other cells get the row's
            // format and channel colour.
            if (value == null) {
                c = super.getTableCellRendererComponent(table, "", false, false, row, column);
                c.setBackground(Color.white);
            } else {
                TrendingTable tTable = (TrendingTable) table;
                String text = fmt(tTable.getFormat(row), (double) value);
                c = super.getTableCellRendererComponent(table, text, false, false, row, column);
                c.setBackground(tTable.getChannelColor(row));
                ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
            }
            return c;
        }
    }

    class AlarmCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cell holds an alarm name, but only a check mark is drawn; the name itself is
            // read by the click handler to find the popup.
            String text = (String) value;
            text = text == null || text.length() == 0 ? "" : "  \u2713";
            return super.getTableCellRendererComponent(table, text, false, false, row, column);
        }
    }

    class TextCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Two leading spaces pad every text cell, and rows for which isNewSection holds get a
            // bold description.
            Component c = super.getTableCellRendererComponent(table, "  " + (String) value, false, false, row, column);
            TrendingTable tTable = (TrendingTable) table;
            if (column == DESCRIPTION_IND && tTable.isNewSection(row)) {
                c.setFont(changeFont);
            }
            return c;
        }
    }
}
