package org.galvirio.ccs.subsystem.focalplane.ui.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.gconsole.services.persist.Creator;
import org.galvirio.ccs.subsystem.focalplane.ui.view.FocalPlaneDiagramView;

/** The older template groups filter, as its dialog makes it, groups focal-plane channels for the diagram view. */
public class GroupingTemplateFilterTest {

    @Test
    public void groupsFocalPlaneChannelsForTheDiagramView() {
        GroupingTemplateFilter.Descriptor d = new GroupingTemplateFilter.Descriptor();
        LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<>();
        groups.put("temp", new ArrayList<>(Arrays.asList("R*/Reb*/temp")));
        d.setGroups(groups);
        Creator.Descriptor creator = new Creator.Descriptor();
        creator.setCategory("FocalPlaneFilter");
        creator.setPath(GroupingTemplateFilter.PATH);
        d.setCreator(creator);
        GroupingTemplateFilter filter = new GroupingTemplateFilter(d);
        Assert.assertEquals(Collections.singletonList("R22/Reb1/temp"), filter.getDisplayPaths("focal-plane/R22/Reb1/temp"));
        Assert.assertEquals(Collections.emptyList(), filter.getDisplayPaths("focal-plane/R22/Reb1/volt"));
        new FocalPlaneDiagramView().setFilter(filter);
    }
}
