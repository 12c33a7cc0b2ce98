/*
 * Shows and edits the periods of an agent's monitoring tasks, keeping one text field per task
 * name. initPanel rebuilds the rows from a map of periods in milliseconds, and updatePanel
 * refreshes the shown values. An entered value goes to the node as a command, and its field stays
 * disabled until the next update.
 */
package org.galvirio.ccs.subsystem.common.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * The periods of an agent's monitoring tasks, one line each (task name, period in seconds); a
 * period entered is sent in milliseconds as {@code setTaskPeriod <task> <ms>} to the node.
 */
public class MonitorTaskPanel extends JPanel implements UiUtilities.ActionHandler {

    private static final long serialVersionUID = 1L;
    private final CommandSender sender;
    private final String node;
    private final UiUtilities uiUtils = new UiUtilities(this);
    /**
     * Maps each task name to its field in row order; the same name is given to each field, so
     * handleTextFieldX can find the field.
     */
    private final Map<String, TextFieldX> fields = new LinkedHashMap<>();

    public MonitorTaskPanel(String title, CommandSender sender, String node) {
        super(new GridBagLayout());
        this.sender = sender;
        this.node = node;
        // Takes only the titled border of a bordered panel, so this panel keeps its own
        // GridBagLayout.
        TitledBorder border = (TitledBorder) UiUtilities.newBorderedPanel(title).getBorder();
        setBorder(border);
    }

    /** Lays out one line per task: task name to period in milliseconds. */
    public void initPanel(Map<String, Integer> tasks) {
        // Clearing the rows and the map first means a second call replaces the lines instead of
        // adding to them.
        removeAll();
        fields.clear();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        for (String task : tasks.keySet()) {
            c.gridx = 0;
            add(UiUtilities.newLabel(task + ":", 0), c);
            c.gridx = 1;
            // The sample sets the field width and one shown decimal.
            TextFieldX f = uiUtils.newTextFieldX("00000.0", task, TextFieldX.TYPE_DOUBLE);
            fields.put(task, f);
            add(f, c);
            c.gridx = 2;
            add(UiUtilities.newLabel("sec", 0), c);
            c.gridy++;
        }
        updatePanel(tasks);
        revalidate();
    }

    public void updatePanel(Map<String, Integer> tasks) {
        tasks.forEach((task, period) -> {
            TextFieldX f = fields.get(task);
            if (f != null) {
                // Milliseconds become seconds, so 2500 shows as 2.5. Tasks without a field are
                // skipped, and passing true enables the field again.
                f.update(period / 1000.0, true);
            }
        });
    }

    public void disablePanel() {
        fields.values().forEach(TextFieldX::setDisabled);
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        // Seconds are sent as milliseconds, truncated by the cast, so 1.2345 becomes 1234.
        fields.get(name).setEnabled(false);
        sender.sendCommand(node, "setTaskPeriod", name, (int) (1000 * (Double) value));
    }
}
