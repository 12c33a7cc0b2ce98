/*
 * Shows two read-only tables of filters: one for the six filter positions in the camera (the
 * autochanger plus five carousel sockets) and one listing every known filter sorted by family. The
 * constructor builds both tables, with the all-filters table still empty. initializeGui then
 * stores the configuration and, on the Swing event thread, fills the all-filters table from each
 * named filter's filterManager configuration. updateFromStatusData queues each status value onto
 * the event thread. There, autochanger status writes row 0 and carousel socket status writes the
 * row equal to its socket ID. Weight lookups read the stored configuration, so initializeGui has
 * to be called before any status update.
 */
package org.galvirio.ccs.subsystems.fcs.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutochangerTwoLatches;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByCarouselSocket;
import org.galvirio.ccs.subsystems.fcs.ui.commons.Tools;

/**
 *
 * View tables of the filters in the GUI: the filters installed in the camera
 * and all the known filters, sorted by filter family.
 * 
 */
public class FiltersViewPanel extends JPanel {

    private static final long serialVersionUID = 2654131875576434802L;

    /**
     * Title shown in the panel border and returned by toString.
     */
    private final String panelTitle = "Filters Overview";

    /**
     * View of all filter with name and ID
     */
    private JTable allFiltersTable;
    /**
     * View of the online filters
     */
    private JTable onlineTable;

    /**
     * Set only by initializeGui, and both runnables read per-filter values from it, so it stays
     * null until that call.
     */
    private ConfigurationInfo configInfo;

    public FiltersViewPanel() {
        initComponents();
    }

    /**
     * Stores the configuration at once but defers table filling to the event thread, where Swing
     * models are meant to be changed. Each name in filterNames needs a filterManager entry with
     * family, filterID and weight values.
     */
    public void initializeGui(ConfigurationInfo configInfo, List<String> filterNames) {
        this.configInfo = configInfo;
        SwingUtilities.invokeLater(new GuiInitialization(filterNames));
    }

    /**
     * Only autochanger or carousel socket status values change the table; any other value is
     * captured and then ignored in run.
     */
    public void updateFromStatusData(KeyValueData kvd) {
        SwingUtilities.invokeLater(new UpdateInstalledFilter(kvd));
    }

    @Override
    public String toString() {
        return panelTitle;
    }

    public void resetPanel() {
        Tools.resetTable(allFiltersTable);
        Tools.resetTable(onlineTable);
    }

    private class GuiInitialization implements Runnable {

        private final List<String> filterNamesList;

        public GuiInitialization(List<String> filterNames) {
            this.filterNamesList = filterNames;
        }

        public void updateAllFilters(DefaultTableModel model) {
            for (String filterName : filterNamesList) {
                // Values are read from the path filterManager/<name>. A missing key yields null,
                // which makes the valueOf or parse calls below throw and stops filling at that
                // filter.
                Map<String, String> config = configInfo.getCurrentValuesFor("filterManager/" + filterName);
                // Order matches the four columns: family name, filter name, integer ID, weight.
                // For example filterID "7" and weight "1.5" become Integer 7 and Double 1.5,
                // matching the column classes, so they render and sort as numbers.
                Object[] filterInformation = {
                    FcsEnumerations.FilterFamily.valueOf(config.get("family")).getFamilyName(),
                    filterName,
                    Integer.parseInt(config.get("filterID")),
                    Double.parseDouble(config.get("weight"))
                };
                model.addRow(filterInformation);
            }
        }

        @Override
        public void run() {
            DefaultTableModel model = (DefaultTableModel) allFiltersTable.getModel();
            updateAllFilters(model);
            // The sorter installed in initAllFiltersTable already has family ascending as its key;
            // sort() applies it after the rows have been appended.
            TableRowSorter<?> sorter = (TableRowSorter<?>) allFiltersTable.getRowSorter();
            sorter.sort();
        }
    }
    
    private class UpdateInstalledFilter implements Runnable {

        /**
         * Status payload taken from the KeyValueData when the update is queued, so run works on
         * the value captured at that moment.
         */
        Object data;
        
        UpdateInstalledFilter(KeyValueData kvd) {
            this.data = kvd.getValue();
        }

        /**
         * Weight is not part of the status data, so it is looked up in the configuration by filter
         * name; configInfo must already be set.
         */
        private Double getWeight(String filterName) {
            Map<String, String> config = configInfo.getCurrentValuesFor("filterManager/" + filterName);
            return Double.parseDouble(config.get("weight"));
        }

        private void updateAutochangerInfo(DefaultTableModel model, StatusDataPublishedByAutochangerTwoLatches s) {
            String filterName = s.getFilterName();
            // Row 0 is the autochanger row; columns 1 to 4 are name, ID, weight and availability.
            model.setValueAt(filterName, 0, 1);
            model.setValueAt(s.getFilterId(), 0, 2);
            model.setValueAt(getWeight(filterName), 0, 3);
            model.setValueAt(s.isAvailable(), 0, 4);
        }
        
        private void updateCarouselInfo(DefaultTableModel model, StatusDataPublishedByCarouselSocket s) {
            // The socket ID is used directly as the row index, matching the "Socket 1" to "Socket
            // 5" labels in rows 1 to 5; an ID outside 0 to 5 falls outside the six-row model.
            int socketId = s.getSocketID();
            int filterId = s.getFilterID();
            String filterName = s.getFilterName();
            // A filter ID of 0 or less is treated as an empty socket: name "-", ID 0 and weight
            // 0.0, with no configuration lookup. For example ID 0 on socket 3 writes "-", 0, 0.0
            // into row 3. Availability is written in both cases.
            model.setValueAt((filterId > 0) ? filterName : "-", socketId, 1);
            model.setValueAt((filterId > 0) ? filterId : 0, socketId, 2);
            model.setValueAt((filterId > 0) ? getWeight(filterName) : 0., socketId, 3);
            model.setValueAt(s.isAvailable(), socketId, 4);
        }

        @Override
        public void run() {
            DefaultTableModel model = (DefaultTableModel) onlineTable.getModel();
            if (data instanceof StatusDataPublishedByAutochangerTwoLatches) {
                updateAutochangerInfo(model, (StatusDataPublishedByAutochangerTwoLatches) data);
            } else if (data instanceof StatusDataPublishedByCarouselSocket) {
                updateCarouselInfo(model, (StatusDataPublishedByCarouselSocket) data);
            }
        }

    }

    /**
     * The online table sits at the top of an inner BorderLayout panel and the all-filters table at
     * its bottom, each inside its own titled scroll pane.
     */
    private void initComponents() {
        setBorder(Tools.getGeneralPanelTitle(panelTitle));
        initOnlineFiltersTable();
        JScrollPane scrollPane1 = new JScrollPane(onlineTable);
        scrollPane1.setBorder(BorderFactory.createTitledBorder("Filters installed in the camera"));
        scrollPane1.setPreferredSize(new Dimension(400, 150));
        
        initAllFiltersTable();
        JScrollPane scrollPane2 = new JScrollPane(allFiltersTable);
        scrollPane2.setBorder(BorderFactory.createTitledBorder("View of all filters"));
        scrollPane2.setPreferredSize(new Dimension(400, 500));
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane1, BorderLayout.NORTH);
        add(panel);
        panel.add(scrollPane2, BorderLayout.SOUTH);
    }

    private void initOnlineFiltersTable() {
        onlineTable = new JTable();
        // Six rows are created up front (autochanger plus five sockets), so status updates only
        // overwrite cells and never add rows.
        onlineTable.setModel(new DefaultTableModel(
                new String[]{
                    "Slot", "Name", "ID", "Weight (kg)", "Available"
                }, 6
        ) {
            private static final long serialVersionUID = 1L;
            // Column classes let JTable pick per-type renderers, e.g. a check box for the Boolean
            // Available column and right-aligned numbers for ID and weight.
            private final Class<?>[] types = new Class<?>[]{
                String.class, String.class, Integer.class, Double.class, Boolean.class
            };
            // All cells are read-only; in this class values come only from status updates.
            private final boolean[] canEdit = new boolean[]{
                false, false, false, false, false
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Slot labels in column 0 are written only here; status updates write columns 1 to 4.
        onlineTable.setValueAt("Autochanger", 0, 0);
        for(int i=1; i < 6; i++) {
            onlineTable.setValueAt("Socket " + i, i, 0);
        }
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Right-aligns the filter names in column 1 so they line up with the numeric columns.
        onlineTable.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
    }

    private void initAllFiltersTable() {
        allFiltersTable = new JTable();
        // Starts with no rows; GuiInitialization appends one row per filter name.
        allFiltersTable.setModel(new DefaultTableModel(
                new String[]{
                    "Filter family", "Name", "ID", "Weight (kg)"
                }, 0
        ) {
            private static final long serialVersionUID = 1L;
            private final Class<?>[] types = new Class<?>[]{
                String.class, String.class, Integer.class, Double.class
            };
            private final boolean[] canEdit = new boolean[]{
                false, false, false, false
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        allFiltersTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        allFiltersTable.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
        // Sorting on column 0 ascending groups filters by family name; since that column's class
        // is String, the sorter compares with a collator.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>((DefaultTableModel)allFiltersTable.getModel());
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        allFiltersTable.setRowSorter(sorter);
    }


}
