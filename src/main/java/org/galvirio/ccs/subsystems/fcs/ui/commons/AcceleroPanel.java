/*
 * Shows accelerometer readings in two read-only tables. The first holds angular velocity and
 * acceleration per axis; the second holds gravity, elevation, azimut and airmass. The constructor
 * builds both tables with rows of zeros. updateAccelero then queues an UpdateAccelero on the Swing
 * event thread, which formats each reading to two decimals and overwrites fixed cells. resetPanel
 * restores the default rows, and main shows the panel alone in a frame.
 */
package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAccelerometer;

public class AcceleroPanel extends JPanel {

    private static final Logger FCSLOG = Logger.getLogger(AcceleroPanel.class.getName());

    /**
     * Accelerometer data table
     */
    private JTable accelTable;

    /**
     * Airmass data table
     */
    private JTable airmassTable;

    /**
     * Accelerometer data scroll panel
     */
    private JScrollPane jScrollPane;

    /**
     * At least one integer digit and exactly two decimals, e.g. 0.5 becomes "0.50" and 12.3456
     * becomes "12.35".
     */
    private final DecimalFormat formatter = new DecimalFormat("#####0.00");

    /**
     * Airmass data scroll panel
     */
    private JScrollPane jScrollPane2;

    public AcceleroPanel() {
        initComponents();
    }

    /**
     * Captures one accelerometer sample; run writes table models, so it is queued to the event
     * thread rather than called directly.
     */
    private class UpdateAccelero implements Runnable {

        private StatusDataPublishedByAccelerometer s;

        public UpdateAccelero(StatusDataPublishedByAccelerometer s) {
            this.s = s;
        }

        @Override
        public void run() {
            DefaultTableModel accelTableModel = (DefaultTableModel) accelTable.getModel();
            // Row 0 holds angular velocity and row 1 acceleration; columns 1 to 3 are X, Y, Z and
            // column 0 keeps the row label. These rows exist only because setDefaultAcceleroValues
            // added them.
            accelTable.setValueAt(formatter.format(s.getAngularVelocityX()), 0, 1);
            accelTable.setValueAt(formatter.format(s.getAngularVelocityY()), 0, 2);
            accelTable.setValueAt(formatter.format(s.getAngularVelocityZ()), 0, 3);
            accelTable.setValueAt(formatter.format(s.getAccelerationX()), 1, 1);
            accelTable.setValueAt(formatter.format(s.getAccelerationY()), 1, 2);
            accelTable.setValueAt(formatter.format(s.getAccelerationZ()), 1, 3);
            // Notifies listeners that the whole table may have changed once all six cell writes
            // are done.
            accelTableModel.fireTableDataChanged();
            DefaultTableModel airmassTableModel = (DefaultTableModel) airmassTable.getModel();
            // Raw values are logged at FINER before formatting; each supplier builds its text only
            // when FINER is enabled.
            FCSLOG.finer(() -> "accelero  gravity = " + s.getGravity());
            FCSLOG.finer(() -> "accelero elevation = " + s.getElevation());
            FCSLOG.finer(() -> "accelero azimut = " + s.getAzimut());
            FCSLOG.finer(() -> "accelero airmass = " + s.getAirmass());
            // The airmass table has a single row, with one formatted reading per column.
            airmassTable.setValueAt(formatter.format(s.getGravity()), 0, 0);
            airmassTable.setValueAt(formatter.format(s.getElevation()), 0, 1);
            airmassTable.setValueAt(formatter.format(s.getAzimut()), 0, 2);
            airmassTable.setValueAt(formatter.format(s.getAirmass()), 0, 3);
            airmassTableModel.fireTableDataChanged();
        }
    }

    /**
     * Can be called from any thread; the table work runs later on the event thread.
     */
    public void updateAccelero(StatusDataPublishedByAccelerometer s) {
        SwingUtilities.invokeLater(new UpdateAccelero(s));
    }

    private void initComponents() {

        jScrollPane = new JScrollPane();
        accelTable = new JTable();

        accelTable.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "", "X AXE", "Y AXE", "Z AXE"
                }
        ) {

            private static final long serialVersionUID = -6158042587124966771L;
            private final Class<?>[] types = new Class[]{
                String.class, Integer.class, Integer.class, Integer.class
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
        accelTable.setName("accelTable");
        // Adds the two labelled rows right after the model is set, so later updates have cells to
        // write.
        setDefaultAcceleroValues();
        // The loop bound is the row count, 2 here, and only column 0 gets a preferred width of 150
        // to fit the row labels.
        int rowNB = (accelTable.getModel()).getRowCount();
        for (int i = 0; i < rowNB; i++) {
            TableColumn column = accelTable.getColumnModel().getColumn(i);
            if (i == 0) {
                column.setPreferredWidth(150);
            }
        }
        jScrollPane.setPreferredSize(new Dimension(500, 60));
        jScrollPane.setViewportView(accelTable);
        // Must run before jScrollPane2 is added below, since this call is what creates that scroll
        // pane.
        initAirmassTable();

        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Tools.NICE_PINK), "Back Flange Accelerometer"));
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // Both scroll panes sit in grid column 0, the accelerometer table in row 0 and the airmass
        // table in row 1.
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;

        gbc.insets = Tools.insets_std;

        gbc.gridx = 0;
        gbc.gridy = 0;
        add(jScrollPane, gbc);
        gbc.gridy++;
        add(jScrollPane2, gbc);

    }

    /**
     * Builds the airmass table with one zero row and wraps it in jScrollPane2; adding that scroll
     * pane to the panel is left to the caller.
     */
    public void initAirmassTable() {

        jScrollPane2 = new JScrollPane();
        airmassTable = new JTable();

        airmassTable.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "Gravity", "Elevation", "Azimut", "Airmass"
                }
        ) {

            private final Class<?>[] types = new Class[]{
                Integer.class, Integer.class, Integer.class, Integer.class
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
        airmassTable.setName("airmassTable");
        setDefaultAirmassValues();
        // Row count is 1 here, so the loop only widens column 0, Gravity.
        int rowNB = (airmassTable.getModel()).getRowCount();
        for (int i = 0; i < rowNB; i++) {
            TableColumn column = airmassTable.getColumnModel().getColumn(i);
            if (i == 0) {
                column.setPreferredWidth(150);
            }
        }
        jScrollPane2.setPreferredSize(new Dimension(500, 60));
        jScrollPane2.setViewportView(airmassTable);

    }

    private void setDefaultAirmassValues() {
        DefaultTableModel airmassTableModel = (DefaultTableModel) airmassTable.getModel();
        // One row of zeros for the four columns; the first update replaces them with formatted
        // strings.
        Object[] row1 = new Object[]{0, 0, 0, 0};
        airmassTableModel.addRow(row1);
        airmassTableModel.fireTableDataChanged();
    }

    private void setDefaultAcceleroValues() {
        DefaultTableModel accelTableModel = (DefaultTableModel) accelTable.getModel();
        // Column 0 holds the fixed row label; the three zeros are placeholders for X, Y and Z.
        Object[] row1 = new Object[]{"ANGULAR VELOCITY", 0, 0, 0};
        accelTableModel.addRow(row1);
        Object[] row2 = new Object[]{"ACCELERATION (g0)", 0, 0, 0};
        accelTableModel.addRow(row2);
        accelTableModel.fireTableDataChanged();
    }

    /**
     * Each table is reset and then gets its default rows back, because UpdateAccelero writes to
     * fixed row indexes.
     */
    public void resetPanel() {
        Tools.resetTable(accelTable);
        setDefaultAcceleroValues();
        Tools.resetTable(airmassTable);
        setDefaultAirmassValues();
    }

    /**
     * @param argv the command line arguments
     */
    public static void main(String argv[]) {

        // Stand-alone view of the panel showing its default zero values; closing the frame exits
        // the JVM.
        AcceleroPanel p = new AcceleroPanel();
        JFrame frame = new JFrame("Accelero Values");
        frame.setContentPane(p);
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    }

}
