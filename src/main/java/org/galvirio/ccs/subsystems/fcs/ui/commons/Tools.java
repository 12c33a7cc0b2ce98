package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/** What the filter changer's panels share: their colour, spacing, titles and buttons. */
public final class Tools {

    public static final Color NICE_PINK = new Color(255, 153, 204);

    public static final Insets insets_std = new Insets(4, 4, 4, 4);

    private Tools() {
    }

    /** Removes all the rows of a table. */
    public static void resetTable(JTable table) {
        ((DefaultTableModel) table.getModel()).setRowCount(0);
    }

    /** A button that runs the action. */
    public static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** The titled border of a panel. */
    public static TitledBorder getGeneralPanelTitle(String title) {
        return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(NICE_PINK), title);
    }
}
