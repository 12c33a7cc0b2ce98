/*
 * Shows monitoring channels of a focal plane as a grid table that drills down from rafts to their
 * CCDs or REBs, and from a CCD to its amplifiers, with one cell per segment. The persisted
 * Descriptor holds the chosen channel group, the field title and the current segment, and each
 * rebuild of the table model reads it. replaceModel detaches every channel from the old cells,
 * then a new Model sorts the matching entries of the inherited data map into cells and registers
 * each cell as that channel's target. Channel updates blank a cell's cached value, and getValueAt
 * formats it again lazily when the table repaints after update. Double-clicking a cell stores a
 * deeper segment and rebuilds the model.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.view;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.base.filter.PersistableAgentChannelsFilter;
import org.galvirio.ccs.gconsole.plugins.monitor.AbstractMonitorView3;
import org.galvirio.ccs.gconsole.plugins.monitor.DisplayChannel;
import org.galvirio.ccs.gconsole.plugins.monitor.FormattedValue;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorCell;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorField;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorFormat;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorTableCellRenderer;
import org.galvirio.ccs.gconsole.plugins.monitor.PersistableMonitorView;
import org.galvirio.ccs.gconsole.plugins.monitor.Updatable;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.gconsole.util.ThreadUtil;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;
import org.galvirio.ccs.utilities.ccd.CCDGeometry;

public class FocalPlaneDiagramView extends AbstractMonitorView3 implements PersistableMonitorView {

    /**
     * Builds the panel only on the first call and returns the same scroll pane afterwards;
     * resetChannels runs last because it needs both combo boxes and the table to exist.
     */
    public JComponent getPanel() {
        if (scrollPane == null) {
            rootPanel = new JPanel(new BorderLayout());
            scrollPane = new JScrollPane(rootPanel);
            // Controls
            Box h = Box.createHorizontalBox();
            rootPanel.add(h, BorderLayout.NORTH);
            h.add(Box.createRigidArea(Const.HDIM));
            // Back
            backButton = new JButton("Back");
            h.add(backButton);
            backButton.addActionListener(e -> {
                System.out.println("FIXME");
            });
            h.add(Box.createRigidArea(Const.HDIM));
            // Channel selector
            h.add(new JLabel("Display channel: "));
            groupCombo = new JComboBox<>();
            groupCombo.setPrototypeDisplayValue("123456789012345678901234567890"); // Not bigger
            // Selecting a group saves it in the descriptor and, when per-group fields were loaded,
            // switches to the field paired with that group by index, so filterFields must stay the
            // same length as groups.
            groupCombo.addActionListener(e -> {
                int i = groupCombo.getSelectedIndex();
                // With armed false, the selection is ignored here and resetChannels applies it.
                // The field listener below is suppressed as well.
                if (armed && i >= 0) {
                    descriptor.setGroup(groups.get(i));
                    if (filterFields != null) {
                        field = filterFields.get(i);
                        // The field combo is set with armed off so its own listener does not drop
                        // filterFields or overwrite the stored field title.
                        armed = false;
                        fieldCombo.setSelectedItem(field);
                        armed = true;
                    }
                    // A new group changes which paths match, so the cells are rebuilt rather than
                    // only reformatted.
                    replaceModel();
                }
            });
            h.add(groupCombo);
            h.add(Box.createRigidArea(Const.HDIM));
            // Field selector
            h.add(new JLabel("Display field: "));
            fieldCombo = new JComboBox<>(AVAILABLE_FIELDS);
            fieldCombo.setToolTipText("What to display for this channel");
            // A field chosen by hand replaces the per-group fields and is stored by title;
            // clearing the cached values makes each cell format again with the new field on the
            // next repaint, without rebuilding the cells.
            fieldCombo.addActionListener(e -> {
                if (armed) {
                    field = (MonitorField) fieldCombo.getSelectedItem();
                    filterFields = null;
                    descriptor.setField(field.getTitle());
                    table.getModel().clear();
                }
            });
            h.add(fieldCombo);
            h.add(Box.createRigidArea(Const.HDIM));
            // Filler at right
            h.add(Box.createHorizontalGlue());
            // Set up the table of segements
            table = new Table();
            rootPanel.add(table, BorderLayout.CENTER);
            resetChannels();
        }
        return scrollPane;
    }

    @Override
    public PersistableAgentChannelsFilter getFilter() {
        return filter;
    }

    /**
     * Accepts only a persistable filter whose category is FocalPlaneFilter and throws
     * IllegalArgumentException for anything else, null included, leaving the current filter
     * unchanged.
     */
    public void setFilter(AgentChannelsFilter filter) {
        if (filter instanceof PersistableAgentChannelsFilter) {
            PersistableAgentChannelsFilter f = (PersistableAgentChannelsFilter) filter;
            if ("FocalPlaneFilter".equals(f.getCategory())) {
                this.filter = f;
                return;
            }
        }
        throw new IllegalArgumentException("FocalPlaneDiagramView only accepts filters from FocalPlaneFilter category.");
    }

    @Override
    public void install() {
        // start is queued before the superclass installs, so the filter check runs later; a view
        // installed before setFilter fails there with IllegalStateException.
        ThreadUtil.invokeLater(this::start);
        super.install();
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // stop is queued after the superclass uninstalls; it detaches channels from the cells and
        // drops the table, after which update does nothing.
        ThreadUtil.invokeLater(this::stop);
    }

    private void start() {
        if (filter == null) {
            throw new IllegalStateException("Trying to initialize SummaryTableView without a filter.");
        }
    }

    private void stop() {
        if (table != null) {
            table.getModel().destroy();
            table = null;
        }
    }

    /**
     * Rebuilds the group list, the selected field and the set of segment levels present in the
     * data, then the model; armed stays false throughout so the combo listeners ignore the
     * selections made here.
     */
    protected void resetChannels() {
        armed = false;
        // Set up drop-down of channels
        groups = getGroups();
        groupCombo.setModel(new DefaultComboBoxModel<>(groups.toArray(new String[0])));
        if (groups.isEmpty()) {
            groupCombo.setEnabled(false); // No channels to select from
        } else {
            groupCombo.setEnabled(true);
            // A stored group that is no longer in the list leaves no selection, so the first group
            // is chosen and saved instead.
            groupCombo.setSelectedItem(descriptor.getGroup());
            if (groupCombo.getSelectedIndex() == -1) {
                groupCombo.setSelectedIndex(0);
                descriptor.setGroup(groups.get(0));
            }
        }
        // Set up drop-down of fields
        String selectedField = descriptor.getField();
        // With no stored field title, per-group fields are used only if there is exactly one per
        // group, matched by index; otherwise the default field applies to every group.
        if (selectedField == null) {
            filterFields = getGroupFields();
            if (filterFields == null || filterFields.size() != groups.size()) {
                filterFields = null;
                field = DEFAULT_FIELD;
            } else if (groupCombo.getSelectedIndex() >= 0) {
                field = filterFields.get(groupCombo.getSelectedIndex());
            }
        } else {
            field = stringToField(selectedField);
        }
        fieldCombo.setSelectedItem(field);
        // See which segment levels are relevant
        hasSegment.clear();
        for (String path : data.keySet()) {
            int[] indices = Segment.getIndices(path);
            if (indices[0] != -1) {
                hasSegment.add(Segment.RAFT);
            }
            if (indices[2] != -1 && indices[3] == -1) {
                hasSegment.add(Segment.REB);
            }
            if (indices[3] != -1) {
                hasSegment.add(Segment.CCD);
            }
            if (indices[4] != -1) {
                hasSegment.add(Segment.AMP);
            }
        }
        replaceModel();
        armed = true;
    }

    /**
     * Only notifies the table; cells whose value was blanked by a channel update are formatted
     * again inside getValueAt during the repaint.
     */
    protected void update() {
        if (table != null) {
            table.getModel().fireTableDataChanged();
        }
    }

    /**
     * The old model is destroyed first so its cells stop being channel targets before the new
     * Model points the same channels at new cells.
     */
    private void replaceModel() {
        table.getModel().destroy();
        Model model = new Model();
        table.setModel(model);
    }

    private final class Table extends JTable {

        Table() {
            // Starting with an empty model gives the first replaceModel a model to destroy.
            super(new Model(true));
            setDefaultRenderer(FormattedValue.class, new MonitorTableCellRenderer());
            setRowSelectionAllowed(true);
            setColumnSelectionAllowed(false);
            setShowGrid(true);
            // Set up event handling
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    mouseClick(e);
                }
            });
        }

        @Override
        public Model getModel() {
            return (Model) super.getModel();
        }

        /**
         * A double-click writes the clicked row and column into the segment slots the current
         * level uses, then rebuilds; at AMP level nothing changes. For example, at raft level with
         * no segment stored, row 1, column 2 stores code 9921, and the rebuilt model shows that
         * raft's REBs if any path has a REB level, else its CCDs.
         */
        private void mouseClick(MouseEvent e) {
            int nClick = e.getClickCount();
            Point point = e.getPoint();
            Table table = (Table) e.getSource();
            int row = table.rowAtPoint(point);
            int column = table.columnAtPoint(point);
            // Change focus to this segment in double-click
            if (nClick == 2) {
                int[] indices = decodeSegment(descriptor.getSegment());
                switch (level) {
                    case RAFT:
                        indices[0] = row;
                        indices[1] = column;
                        break;
                    // With the fourth slot unset, the rebuilt model clears the third slot again
                    // and shows the raft's 3 by 3 CCD grid.
                    case REB:
                        indices[2] = row;
                        break;
                    case CCD:
                        indices[2] = row;
                        indices[3] = column;
                        break;
                    default:
                        return;
                }
                descriptor.setSegment(encodeSegment(indices));
                replaceModel(); // Will reset level
            }
        }
    }

    /**
     * Holds the grid of cells for one level; the no-argument constructor also sets the outer
     * level, which mouseClick reads to interpret clicks.
     */
    private class Model extends AbstractTableModel {

        // Display level
        int nRows;
        int nColumns;
        Cell[][] cells;

        /**
         * Builds a zero-sized grid.
         */
        Model(boolean empty) {
            nRows = 0;
            nColumns = 0;
            cells = new Cell[0][0];  // Must not be null
        }

        /**
         * Chooses the level from the decoded segment: no raft means the 5 by 5 raft grid, a raft
         * alone means its REB column when REBs exist, a raft with both CCD slots means that CCD's
         * amplifier grid, and anything else means the raft's 3 by 3 CCD grid.
         */
        Model() {
            int[] indices = decodeSegment(descriptor.getSegment());
            if (indices[0] == -1) {
                // The entire focal plane: 5 x 5 rafts (R00 to R44)
                nRows = 5;
                nColumns = 5;
                level = Segment.RAFT;
            } else if (indices[2] == -1 && hasSegment.contains(Segment.REB)) {
                // REBs within a raft
                nRows = 3;
                nColumns = 1;
                level = Segment.REB;
            } else if (indices[2] != -1 && indices[3] != -1) {
                // Amplifiers within a CCD
                nRows = CCDGeometry.SEGMENTS_Y;
                nColumns = CCDGeometry.SEGMENTS_X;
                level = Segment.AMP;
            } else {
                // The CCDs within a raft
                nRows = 3;
                nColumns = 3;
                level = Segment.CCD;
                // Clearing the third slot widens the prefix to the whole raft, so every CCD in it
                // can match.
                indices[2] = -1;
            }
            String prefix = Segment.getPathPrefix(indices);
            cells = new Cell[nRows][nColumns];
            for (int row = 0; row < nRows; row++) {
                for (int col = 0; col < nColumns; col++) {
                    cells[row][col] = new Cell();
                }
            }
            for (Map.Entry<String, DisplayChannel> e : data.entrySet()) {
                String path = e.getKey();
                // Only channels under the segment's path prefix whose path ends in the selected
                // group are placed.
                if (!path.startsWith(prefix) || !path.endsWith("/" + descriptor.getGroup())) {
                    continue;
                }
                int[] ii = Segment.getIndices(path);
                if (ii == null) {
                    continue;
                }
                // Indices outside the grid throw ArrayIndexOutOfBoundsException, which is caught
                // so that channel is left out of the table.
                try {
                    Cell cell = null;
                    switch (level) {
                        case RAFT:
                            cell = cells[ii[0]][ii[1]];
                            break;
                        case REB:
                            cell = cells[ii[2]][0];
                            break;
                        case CCD:
                            cell = cells[ii[2]][ii[3]];
                            break;
                        case AMP:
                            cell = cells[ii[4]][ii[5]];
                            break;
                        default:
                            break;
                    }
                    DisplayChannel dc = e.getValue();
                    cell.getChannels().add(dc);
                    // Registering the cell as target is what destroy later undoes with
                    // setTarget(null).
                    dc.setTarget(cell);
                } catch (ArrayIndexOutOfBoundsException t) {
                }
            }
            for (int row = 0; row < nRows; row++) {
                for (int col = 0; col < nColumns; col++) {
                    // The channel lists do not grow after construction, so spare capacity is
                    // released.
                    cells[row][col].getChannels().trimToSize();
                }
            }
        }

        @Override
        public int getRowCount() {
            return nRows;
        }

        @Override
        public int getColumnCount() {
            return nColumns;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A null value means the cell has not been formatted since it was created, cleared or
            // updated; MonitorFormat.DEFAULT fills it in before it is read.
            MonitorCell cell = cells[rowIndex][columnIndex];
            FormattedValue fv = cell.getFormattedValue();
            if (fv == null) {
                MonitorFormat.DEFAULT.format(cell);
                fv = cell.getFormattedValue();
            }
            return fv;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return FormattedValue.class;
        }

        /**
         * Unhooks every channel of this grid from its cell; the grid itself stays readable.
         */
        void destroy() {
            for (int row = 0; row < nRows; row++) {
                for (int col = 0; col < nColumns; col++) {
                    Cell cell = cells[row][col];
                    for (DisplayChannel dc : cell.getChannels()) {
                        dc.setTarget(null);
                    }
                }
            }
        }

        /**
         * Blanks every cell's value and repaints, so each is formatted again with the current
         * field.
         */
        void clear() {
            for (int row = 0; row < nRows; row++) {
                for (int col = 0; col < nColumns; col++) {
                    cells[row][col].setFormattedValue(null);
                }
            }
            fireTableDataChanged();
        }
    }   // end-of-Model

    /**
     * Holds the channels placed into it and caches their formatted value; getField reads the
     * view's current field, so a field change reaches cells without rebuilding them.
     */
    private class Cell implements MonitorCell, Updatable {

        private final ArrayList<DisplayChannel> channels;
        private FormattedValue formattedValue;

        Cell(ArrayList<DisplayChannel> channels) {
            this.channels = channels;
        }

        Cell() {
            this.channels = new ArrayList<>();
        }

        @Override
        public ArrayList<DisplayChannel> getChannels() {
            return channels;
        }

        public MonitorField getField() {
            return field;
        }

        @Override
        public FormattedValue getFormattedValue() {
            return formattedValue;
        }

        public void setFormattedValue(FormattedValue formattedValue) {
            this.formattedValue = formattedValue;
        }

        /**
         * Any channel's update invalidates the cached value, whichever channel it came from.
         */
        public void update(DisplayChannel channelHandle) {
            formattedValue = null; // Will be re-evaluated on the spot
        }

    }

    /**
     * Persisted view state: group is the selected channel group, field the title of a field chosen
     * by hand or null, and segment the encoded drill-down position, null for the whole focal
     * plane.
     */
    public static class Descriptor extends Persistable.Descriptor {

        private String group;
        private String field;
        private Integer segment;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public Integer getSegment() {
            return segment;
        }

        public void setSegment(Integer segment) {
            this.segment = segment;
        }
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    private static final MonitorField DEFAULT_FIELD = MonitorField.AVERAGE_VALUE;
    private static final MonitorField[] AVAILABLE_FIELDS = new MonitorField[]{MonitorField.AVERAGE_VALUE, MonitorField.MAX_VALUE, MonitorField.MIN_VALUE};
    private final Descriptor descriptor = new Descriptor();
    private MonitorField field = MonitorField.AVERAGE_VALUE;
    /**
     * Per-group fields matched to groups by index, or null when one field applies to all groups.
     */
    private ArrayList<MonitorField> filterFields;
    private ArrayList<String> groups;
    private final EnumSet<Segment> hasSegment = EnumSet.noneOf(Segment.class);
    // Data
    private volatile PersistableAgentChannelsFilter filter;
    // Display
    private JScrollPane scrollPane;
    private JPanel rootPanel;
    private JButton backButton;
    private JComboBox<String> groupCombo;
    private JComboBox<MonitorField> fieldCombo;
    private Table table;
    /**
     * Off while the view changes combo selections itself, so the listeners skip them.
     */
    private boolean armed = true;
    /**
     * Written by each Model built with the no-argument constructor.
     */
    private Segment level = Segment.RAFT; // Current display level

    // A segment can be defined with up to four integers, expressed as a base-10 number with
    // missing elements expressed as digits with value 9.
    private Integer encodeSegment(int[] indices) {
        // Slot i becomes decimal digit i from the right, so each index must be 0 to 8 to survive a
        // round trip. For example {1, 2, -1, -1} gives 1 + 20 + 900 + 9000 = 9921.
        int out = 0;
        int shift = 0;
        for (int i = 0; i < 4; i++) {
            int k = indices[i];
            if (k == -1) {
                k = 9;
            }
            out += k * (int) Math.pow(10, shift++);
        }
        // 9999 means no slot is set and is returned as null, the same as a fresh descriptor.
        return out == 9999 ? null : out;
    }

    /**
     * Reads digits from the right back into the first four slots, a 9 leaving its slot at -1; the
     * last two slots stay -1. For example 9921 decodes to {1, 2, -1, -1, -1, -1}, and null to all
     * -1.
     */
    private int[] decodeSegment(Integer code) {
        int[] out = new int[]{-1, -1, -1, -1, -1, -1};
        if (code == null) {
            return out;
        }
        for (int i = 0; i < 4; i++) {
            int k = code % 10;
            if (k != 9) {
                out[i] = k;
            }
            code = code / 10;
        }
        return out;
    }
}
