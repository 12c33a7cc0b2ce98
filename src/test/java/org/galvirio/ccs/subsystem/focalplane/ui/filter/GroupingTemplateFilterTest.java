/*
 * Builds GroupingTemplateFilter objects from descriptors laid out the way its dialog lays them
 * out, with one template per group. The first test checks how channel paths map to display paths
 * and that the diagram view accepts the filter. The second test installs a FocalPlaneDiagramView
 * against the RebPs agent, switches groups in its combo box, and sends a command that changes a
 * published value.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.filter;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.persist.Creator;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.focalplane.ui.view.FocalPlaneDiagramView;

/** The older template groups filter, as its dialog makes it, groups focal-plane channels for the diagram view. */
public class GroupingTemplateFilterTest extends CcsTestCaseTemplate {

    @Test
    public void groupsFocalPlaneChannelsForTheDiagramView() {
        GroupingTemplateFilter filter = filter("temp", "R*/Reb*/temp");
        Assert.assertEquals(Collections.singletonList("R22/Reb1/temp"), filter.getDisplayPaths("focal-plane/R22/Reb1/temp"));
        Assert.assertEquals(Collections.emptyList(), filter.getDisplayPaths("focal-plane/R22/Reb1/volt"));
        // Setting the filter on a fresh view must not throw.
        new FocalPlaneDiagramView().setFilter(filter);
    }

    /** R22 shows the average of the chosen group's channels of the REB supply stand-in, as they are published. */
    @Test
    public void diagramShowsTheChosenGroup() throws Exception {
        Console console = Console.start();
        Subsystem rebps = BootUtils.getSubsystemFromFile("RebPs");
        rebps.startAgent();
        FocalPlaneDiagramView view = new FocalPlaneDiagramView();
        try {
            view.setFilter(filter("hv", "R*/Reb*/hvbias/VbefSwch", "cur", "R*/Reb*/hvbias/IbefSwch"));
            // The panel is built on the Swing thread before install, and the first combo box and
            // table inside it are the ones driven below.
            JComponent panel = onEdt(view::getPanel);
            view.install();
            JComboBox<?> groups = find(panel, JComboBox.class).get(0);
            JTable table = find(panel, JTable.class).get(0);
            // Two items, one per group, show that the filter's groups have reached the combo box.
            waitFor(() -> onEdt(groups::getItemCount) == 2);
            // Switching back and forth twice checks that the cell follows every change of group,
            // not only the first: hv shows 50 and cur shows 0.
            for (String[] choice : new String[][]{{"hv", "50"}, {"cur", "0"}, {"hv", "50"}, {"cur", "0"}}) {
                onEdt(() -> { groups.setSelectedItem(choice[0]); return null; });
                waitFor(choice[0] + " shows " + choice[1], () -> choice[1].equals(onEdt(() -> table.getValueAt(2, 2).toString())));
            }
            console.getCommandService().send("rebps/R22/Reb1 hvBiasOn");
            // After hvBiasOn is sent to R22/Reb1, the cur cell must change from 0 to 1.667e-06.
            waitFor("cur follows Reb1's new current", () -> "1.667e-06".equals(onEdt(() -> table.getValueAt(2, 2).toString())));
        } finally {
            // The view is uninstalled before the console and agent stop, whatever the outcome.
            view.uninstall();
            console.shutdown();
            rebps.shutdownAgent();
        }
    }

    /** The filter of those groups (name, template...), as the dialog makes it. */
    private static GroupingTemplateFilter filter(String... groupsAndTemplates) {
        GroupingTemplateFilter.Descriptor d = new GroupingTemplateFilter.Descriptor();
        LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<>();
        // Arguments are read as name, template pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the groups in the order given.
        for (int i = 0; i < groupsAndTemplates.length; i += 2) {
            groups.put(groupsAndTemplates[i], new ArrayList<>(Arrays.asList(groupsAndTemplates[i + 1])));
        }
        d.setGroups(groups);
        Creator.Descriptor creator = new Creator.Descriptor();
        creator.setCategory("FocalPlaneFilter");
        creator.setPath(GroupingTemplateFilter.PATH);
        d.setCreator(creator);
        return new GroupingTemplateFilter(d);
    }
}
