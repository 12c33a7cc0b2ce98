/*
 * Maps focal plane channels to group display paths by matching each channel path against named
 * templates. The descriptor holds an ordered map from group name to template names, plus an
 * optional agent list and per-group fields. The public constructor inverts that map into a
 * template-to-groups index used for lookups. A path is reduced to segment indices and a Template,
 * looked up (with an agent-less fallback), and each matching group name is prefixed with the
 * segment path prefix. Editing goes through a dialog, and saving returns a clone of the
 * descriptor.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.base.filter.AbstractChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.persist.Creator;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;
import org.galvirio.ccs.subsystem.common.ui.focalplane.filter.GroupingTemplateFilterDialog;
import org.galvirio.ccs.subsystem.common.ui.focalplane.filter.Template;

public class GroupingTemplateFilter extends AbstractChannelsFilter {

    public static final String PATH = "Groups/Template Groups";

    private final Descriptor descriptor;
    /**
     * Inverse of the descriptor's groups, filled only in the public constructor; later changes to
     * the descriptor's groups are not reflected here.
     */
    private final HashMap<Template, ArrayList<String>> template2groups = new HashMap<>();

    /**
     * Used by create; starts with an empty groups map so getFields and getAgents have a map to
     * iterate, and leaves the template index empty.
     */
    private GroupingTemplateFilter() {
        descriptor = new Descriptor();
        descriptor.setGroups(new LinkedHashMap<>(0));
    }

    public GroupingTemplateFilter(Descriptor desc) {
        // The clone gives this filter its own groups map and lists, so later edits to the caller's
        // descriptor do not change this filter's groups.
        descriptor = desc.clone();
        if (descriptor.getGroups() != null) {
            for (Map.Entry<String, ArrayList<String>> e : descriptor.getGroups().entrySet()) {
                for (String templateName : e.getValue()) {
                    try {
                        // Names rejected by valueOf go to the catch below. A template listed under
                        // groups A and B ends up mapped to [A, B], in descriptor order.
                        Template t = Template.valueOf(templateName);
                        ArrayList<String> groups = template2groups.get(t);
                        if (groups == null) {
                            groups = new ArrayList<>(1);
                            template2groups.put(t, groups);
                        }
                        groups.add(e.getKey());

                    } catch (IllegalArgumentException ex) {
                        // unknown template names are ignored
                    }
                }
            }
        }
    }

    @Create(category = "FocalPlaneFilter", name = "Template Groups", 
            path=PATH, 
            description = "Channels filter that maps groups of focal plane channels to display paths.")
    public static GroupingTemplateFilter create() {
        GroupingTemplateFilter f = new GroupingTemplateFilter();
        Creator.Descriptor cd = new Creator.Descriptor();
        cd.setCategory("FocalPlaneFilter");
        cd.setPath(PATH);
        f.getDescriptor().setCreator(cd);
        // The new filter is handed straight to the editing dialog, and whatever the dialog returns
        // is the created filter.
        return f.edit(null, null);
    }

    @Override
    public String getName() {
        return getDescriptor().getName();
    }

    public List<String> getAgents() {
        // A template with an empty agent matches channels of any agent in the descriptor's list.
        // The list is then merged in, and a null list yields a null result, just as a null list
        // accepts every agent in the lookup fallback.
        boolean hasAgentless = false;
        LinkedHashSet<String> agentSet = new LinkedHashSet<>();
        for (ArrayList<String> templates : getDescriptor().getGroups().values()) {
            for (String templateName : templates) {
                String agent = Template.getAgent(templateName);
                if (agent.isEmpty()) {
                    hasAgentless = true;
                } else {
                    agentSet.add(agent);
                }
            }
        }
        if (hasAgentless) {
            String[] agents = getDescriptor().getAgents();
            if (agents == null) {
                return null;
            }
            agentSet.addAll(Arrays.asList(agents));
        }
        return new ArrayList<>(agentSet);
    }

    public List<String> getOriginPaths(String displayPath) {
        return Collections.emptyList();
    }

    public String getOriginPath(String displayPath) {
        return displayPath;
    }

    /**
     * Returns the channel's own path unchanged when it falls in at least one group, otherwise
     * null; the grouped paths come from getDisplayPaths.
     */
    public String getDisplayPath(AgentChannel channel) {
        return getDisplayPaths(channel).isEmpty()
                ? null : channel.getPath();
    }

    public String getDisplayPath(String originPath) {
        return null;
    }

    public List<String> getDisplayPaths(AgentChannel channel) {
        int[] indices = Segment.getIndices(channel);
        return getDisplayPaths(channel.getPath(), indices);
    }

    public List<String> getDisplayPaths(String originPath) {
        int[] indices = Segment.getIndices(originPath);
        return getDisplayPaths(originPath, indices);
    }

    /**
     * Compact mode gives the group names in descriptor order. Otherwise there is one field per
     * group: stored fields are used only when their count equals the group count. For example, 3
     * groups with 2 stored fields gives "AVERAGE_VALUE" three times.
     */
    public List<String> getFields(boolean compact) {
        LinkedHashMap<String, ArrayList<String>> groups = descriptor.getGroups();
        if (compact) {
            return new ArrayList<>(groups.keySet());
        } else {
            String[] fieldArray = descriptor.getFields();
            int n = groups.size();
            if (fieldArray != null && fieldArray.length == n) {
                return new ArrayList<>(Arrays.asList(fieldArray));
            } else {
                ArrayList<String> out = new ArrayList<>(n);
                String field = "AVERAGE_VALUE";
                for (int i = 0; i < n; i++) {
                    out.add(field);
                }
                return out;
            }
        }
    }

    private List<String> getDisplayPaths(String originPath, int[] indices) {
        // Null indices mean the path was not resolved into segment indices, so no group can apply.
        if (indices == null) {
            return Collections.emptyList();
        }
        Template template = Template.valueOf(originPath, indices);
        if (template == null) {
            return Collections.emptyList();
        }
        ArrayList<String> groups = template2groups.get(template);
        if (groups == null) {
            // fall back to the agent-less template if the channel's agent is accepted
            String[] agents = getDescriptor().getAgents();
            // The agent is taken as the text before the first slash. An agent-specific template is
            // tried first, so its groups take precedence over agent-less ones.
            if (agents == null || Arrays.asList(agents).contains(originPath.substring(0, originPath.indexOf("/")))) {
                template = template.stripAgent();
                groups = template2groups.get(template);
            }
        }
        if (groups == null) {
            return Collections.emptyList();
        }

        // Each group name is appended to the shared prefix, e.g. groups [X, Y] with prefix P give
        // [PX, PY].
        String prefix = Segment.getPathPrefix(indices);
        return groups.stream().map((String s) -> prefix + s).collect(Collectors.toList());
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Descriptor save() {
        return getDescriptor().clone();
    }

    @Override
    public GroupingTemplateFilter edit(String title, Component parent) {
        return GroupingTemplateFilterDialog.edit(this, parent);
    }

    /**
     * Persisted state of the filter, also passed to the editing dialog as its TemplateGroups view.
     */
    static public class Descriptor extends Persistable.Descriptor implements GroupingTemplateFilterDialog.TemplateGroups {

        private LinkedHashMap<String, ArrayList<String>> groups;
        private String[] agents;
        private String[] fields;

        public LinkedHashMap<String, ArrayList<String>> getGroups() {
            return groups;
        }

        public void setGroups(LinkedHashMap<String, ArrayList<String>> groups) {
            this.groups = groups;
        }

        public String[] getAgents() {
            return agents;
        }

        public void setAgents(String[] agents) {
            this.agents = agents;
        }

        public String[] getFields() {
            return fields;
        }

        public void setFields(String[] fields) {
            this.fields = fields;
        }

        @Override
        public Descriptor clone() {
            // A null groups map becomes an empty one, so a cloned descriptor always has a non-null
            // groups map.
            Descriptor clone = (Descriptor) super.clone();
            if (groups == null) {
                clone.groups = new LinkedHashMap<>(0);
            } else {
                clone.groups = new LinkedHashMap<>(groups);
                for (Map.Entry<String, ArrayList<String>> e : clone.groups.entrySet()) {
                    // Each list is copied as well, so adding or removing templates in the clone's
                    // groups leaves the original lists unchanged.
                    e.setValue((ArrayList<String>) e.getValue().clone());
                }
            }
            return clone;
        }

    }
}
