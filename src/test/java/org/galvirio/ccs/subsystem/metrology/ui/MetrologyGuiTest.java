/*
 * Drives the graphical console's metrology pages and a FreeHEP point-list page against a metrology
 * simulator booted once for all tests. Pages are opened through the console's menu. Fields are
 * located by the label that precedes them, values are entered on the Swing event thread, and the
 * test polls until the agent's configuration or scan output reflects them. The control page moves
 * the gantry and runs a surface scan into a file named by a system property. The configuration
 * page changes a cycle count. The point-list page sends edited table rows as point coordinates.
 */
package org.galvirio.ccs.subsystem.metrology.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.shown;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.metrology.ui.jas.PointSetConfigurablePlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The metrology pages of the graphical console and the FreeHEP point-list page, on the metrology
 * stand-in agent (under Xvfb): what is entered reaches the agent, and the pages show its state.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class MetrologyGuiTest extends CcsTestCaseTemplate {

    /**
     * Per-class lifecycle lets these instance fields and the non-static setup and teardown methods
     * be shared by every test.
     */
    private Console console;
    private Subsystem metrology;

    @BeforeAll
    public void boot() throws Exception {
        console = Console.start();
        // Boots the simulator under the name "metrology", which is the name in the page titles and
        // menu entries used below.
        metrology = BootUtils.getSubsystemFromFile("SimMetrology", null, "metrology");
        metrology.startAgent();
    }

    @AfterAll
    public void stop() {
        // Clears the scan-file property one test sets, so it does not leak into later runs in the
        // same JVM.
        System.clearProperty("org.galvirio.ccs.metrology.scanfile");
        console.shutdown();
        metrology.shutdownAgent();
    }

    @Test
    public void controlPageMovesTheGantryAndScans() throws Exception {
        Path dir = Files.createTempDirectory("metrology");
        // ${TIMESTAMP} sits in the file name, and lines() reads whichever single file appears in
        // the directory.
        System.setProperty("org.galvirio.ccs.metrology.scanfile", dir + "/scan_${TIMESTAMP}.csv");
        JComponent page = open("Controls", "Metrology GUI (metrology)");
        // Labels are matched exactly, so "X (mm)" finds the readback field and not the one after
        // "Set X (mm)".
        JFormattedTextField setX = fieldAfter(page, "Set X (mm)"), x = fieldAfter(page, "X (mm)");
        // postActionEvent on the event thread acts like pressing Enter, which commits the value.
        SwingUtilities.invokeAndWait(() -> {
            setX.setValue(12.5);
            setX.postActionEvent();
        });
        // The readback field is read on the event thread and polled until the gantry reports 12.5.
        waitFor(() -> "12.5".equals(onEdt(x::getText)));

        // Sets the positioner speed on the agent directly before the scan.
        metrology.change("Positioner", "speed", "500");
        SwingUtilities.invokeAndWait(() -> find(page, JButton.class).stream()
                .filter(b -> b.getText().equals("PERFORM SURFACE SCAN")).findFirst().get().doClick());
        // The test waits until the scan file holds 10 lines, then checks the values on the last
        // one.
        waitFor(() -> lines(dir).size() == 10);
        assertEquals("10.0000,10.0000,0.0000,0.0000,0.0000,0.0000", lines(dir).get(9));
    }

    /** The lines of the one scan file of the directory, none before it is complete. */
    private static List<String> lines(Path dir) {
        // Reads only the first file listed, so the directory must hold one scan file. Any
        // IOException yields an empty list, so the caller's waitFor simply retries.
        try (Stream<Path> files = Files.list(dir)) {
            return files.findFirst().map(f -> {
                try {
                    return Files.readAllLines(f);
                } catch (IOException x) {
                    return List.<String>of();
                }
            }).orElse(List.of());
        } catch (IOException x) {
            return List.of();
        }
    }

    @Test
    public void configurationPageChangesAParameter() throws Exception {
        JComponent page = open("Configuration", "Metrology Config (metrology)");
        // The configuration fields may appear after the page opens, so the test polls on the event
        // thread until the field exists.
        waitFor(() -> onEdt(() -> fieldAfter(page, "Measurer/cycles") != null));
        SwingUtilities.invokeAndWait(() -> {
            JTextField cycles = fieldAfter(page, "Measurer/cycles");
            cycles.setText("7");
            cycles.postActionEvent();
        });
        // Configuration values come back as strings, hence "7".
        waitFor(() -> "7".equals(metrology.getConfigurationInfo().getCurrentValuesFor("Measurer").get("cycles")));
    }

    @Test
    public void pointListPageSendsThePoints() throws Exception {
        // Starts the FreeHEP application with the point-list plugin, which must add the last page.
        Studio.getApplication().start(List.of(new PointSetConfigurablePlugin()));
        List<String> titles = Studio.getApplication().getPageManager().getPageTitles();
        assertEquals("Metrology Point List Config GUI", titles.get(titles.size() - 1));
        // The table must already show its rows, with Point0 in the first cell, before it is
        // edited.
        JTable table = shown(JTable.class, t -> t.getRowCount() > 0 && "Point0".equals(t.getValueAt(0, 0)));
        // The Send button is looked up in the table's window on the event thread.
        JButton send = onEdt(() -> find(SwingUtilities.getWindowAncestor(table), JButton.class).stream().filter(b -> "Send".equals(b.getText())).findFirst().get());
        waitFor(() -> onEdt(send::isEnabled));
        SwingUtilities.invokeAndWait(() -> {
            // Row 0 and row 2 get both coordinates, row 3 only X, and row 1 is left alone.
            table.setValueAt("1.5", 0, 1);
            table.setValueAt("2", 0, 2);
            table.setValueAt("-3", 2, 1);
            table.setValueAt("4", 2, 2);
            table.setValueAt("9", 3, 1);
            send.doClick();
        });
        // Only rows 0 and 2 reach the agent, with values written as doubles, e.g. "2" becomes 2.0;
        // row 3, given X alone, is not sent.
        waitFor(() -> "[1.5,-3.0]".equals(metrology.getConfigurationInfo().getCurrentValuesFor("Positioner").get("pointsX")));
        assertEquals("[2.0,4.0]", metrology.getConfigurationInfo().getCurrentValuesFor("Positioner").get("pointsY"));
    }

    /** Opens the metrology page from the console's "Pages" menu. */
    private JComponent open(String group, String name) throws Exception {
        // The page path mirrors the menu chain below, minus the leading "Pages".
        String path = "CCS Subsystems/Metrology/" + group + "/" + name;
        // The menu entry is polled on the event thread until it exists, then clicked, then the
        // test waits for the console to register the page.
        waitFor(() -> onEdt(() -> find(console.getFrame().getJMenuBar(), "Pages", "CCS Subsystems", "Metrology", group, name) != null));
        SwingUtilities.invokeAndWait(() -> find(console.getFrame().getJMenuBar(), "Pages", "CCS Subsystems", "Metrology", group, name).doClick());
        waitFor(() -> onEdt(() -> console.getPage(path) != null));
        return onEdt(() -> console.getPage(path));
    }

    /** The text field next after the label of this text, in the order the page holds them. */
    @SuppressWarnings("unchecked")
    private static <T extends JTextField> T fieldAfter(Container c, String label) {
        // Searches every component of the container in the order find returns them. From the
        // matching label onward, the first text field is returned, or null if no label matches or
        // no field follows it. The cast is unchecked, so a field of the wrong subtype fails with
        // ClassCastException at the caller's assignment.
        List<Component> all = find(c, Component.class);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText())) {
                for (Component k : all.subList(i, all.size())) {
                    if (k instanceof JTextField) {
                        return (T) k;
                    }
                }
            }
        }
        return null;
    }
}
