package org.galvirio.ccs.subsystem.common.ui.focalplane.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.persist.Creator;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;

/**
 * &quot;Template Groups&quot; (built-in) channels filter for focal plane
 * channels grouping using (agent) channel path templates. Each group display
 * path is mapped to a list of templates; channels matching a template are
 * shown under the corresponding groups.
 */
public class GroupingTemplateFilter extends FocalPlaneFilter {

    /**
     * The path of this focal plane filter in the actions tree menu.
     */
    public static final String PATH = "Built-In/Template";

    /**
     * The persistence descriptor for this channels filter.
     */
    private final Descriptor descriptor;

    /**
     * Map from each template to the group display paths it belongs to.
     */
    private final HashMap<Template, ArrayList<String>> template2groups = new HashMap<>();

    /**
     * Create a new default instance of the template filter with no groups.
     */
    private GroupingTemplateFilter() {
        descriptor = new Descriptor();
        descriptor.setGroups(new LinkedHashMap<>(0));
    }

    /**
     * Create a new instance of template filter from its descriptor.
     *
     * @param desc The descriptor of the filter instance to create.
     */
    public GroupingTemplateFilter(Descriptor desc) {
        // Cloning keeps this filter from changing the caller's descriptor, and the clone always
        // has a non-null groups map.
        descriptor = desc.clone();
        if (descriptor.getGroups() != null) {
            for (Map.Entry<String, ArrayList<String>> entry : descriptor.getGroups().entrySet()) {
                for (String templateText : entry.getValue()) {
                    Template t;
                    try {
                        // A template that fails to parse is dropped from matching but stays in the
                        // descriptor text, so getAgents still reads it.
                        t = Template.fromString(templateText);
                    } catch (IllegalArgumentException ex) {
                        continue; // skip adding this template
                    }
                    // One template can feed several groups. A template listed twice under the same
                    // group adds that group twice, which gives a duplicate display path.
                    ArrayList<String> groups = template2groups.get(t);
                    if (groups == null) {
                        groups = new ArrayList<>(1);
                        template2groups.put(t, groups);
                    }
                    groups.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Create a new template filter with user&#x2019;s help.
     *
     * @return The fine-tuned instance of the template filter to use.
     * @throws CancellationException If the user canceled the setup.
     */
    @Create(category = CATEGORY, name = "Template Groups", path = PATH,
            description = "Channels filter that maps groups of focal plane channels "
                    + "to display paths based on path templates.")
    public static GroupingTemplateFilter create() {
        // Starts with no groups. The creator's category and path match the @Create annotation
        // above.
        GroupingTemplateFilter filter = new GroupingTemplateFilter();
        Creator.Descriptor creator = new Creator.Descriptor();
        creator.setCategory(CATEGORY);
        creator.setPath(PATH);
        filter.getDescriptor().setCreator(creator);
        filter = filter.edit(null, null);
        // A null result means the user cancelled the dialog.
        if (filter == null) {
            throw new CancellationException();
        }
        return filter;
    }

    /**
     * Get the name associated with the persistable.
     *
     * @return The name associated with the persistable.
     */
    @Override
    public String getName() {
        return getDescriptor().getName();
    }

    /**
     * Get the agents (all possible source agents) referenced in this grouping
     * filter.
     *
     * @return The agents referenced in the templates used by this grouping
     * filter, plus the descriptor agents if some template references no agent;
     * null if some template references no agent and the descriptor has no
     * agents set.
     */
    public List<String> getAgents() {
        boolean hasAgentless = false;
        LinkedHashSet<String> agentSet = new LinkedHashSet<>();
        for (ArrayList<String> templates : getDescriptor().getGroups().values()) {
            for (String templateText : templates) {
                String agent = Template.getAgent(templateText);
                // An empty agent marks a template that matches channels of any agent allowed by
                // the descriptor.
                if (agent.isEmpty()) {
                    hasAgentless = true;
                } else {
                    agentSet.add(agent);
                }
            }
        }
        if (hasAgentless) {
            String[] agents = getDescriptor().getAgents();
            // Null descriptor agents means all agents, so the full list cannot be given.
            if (agents == null) {
                return null;
            }
            // Template agents come first, in first-seen order, followed by descriptor agents;
            // duplicates are removed. For example, template agent [a] and descriptor agents
            // [a, b] give [a, b].
            agentSet.addAll(Arrays.asList(agents));
            return new ArrayList<>(agentSet);
        } else {
            return new ArrayList<>(agentSet);
        }
    }

    /**
     * Get the corresponding origin channel paths for a channel group to use
     * with the gconsole framework (not supported for the template grouping).
     *
     * @param displayPath The display path (group).
     * @return An empty list.
     */
    public List<String> getOriginPaths(String displayPath) {
        return Collections.emptyList();
    }

    /**
     * Get all the corresponding channel group paths to use with the gconsole
     * framework.
     *
     * @param channel The channel to get the display paths for.
     * @return The list of display paths for that channel.
     */
    public List<String> getDisplayPaths(AgentChannel channel) {
        return getDisplayPaths(channel.getPath());
    }

    /**
     * Get the corresponding channel group paths to use with the gconsole
     * framework.
     *
     * @param originPath The channel path to get the display paths for.
     * @return The list of display paths.
     */
    public List<String> getDisplayPaths(String originPath) {
        // Paths that do not form a template match no group.
        Template template = Template.valueOf(originPath);
        if (template == null) {
            return Collections.emptyList();
        }
        ArrayList<String> groups = template2groups.get(template);
        if (groups == null) {
            // template failed, try without the agent (if any)
            String[] agents = getDescriptor().getAgents();
            // The agent-free fallback applies only when all agents are allowed or the path's
            // leading agent is in the descriptor list.
            if (agents == null || Arrays.asList(agents).contains(
                                      originPath.substring(0, originPath.indexOf("/"))))
            {
                template = template.stripAgent();
                groups = template2groups.get(template);
            }
        }
        if (groups == null) {
            return Collections.emptyList();
        }
        String prefix = Segment.getPathPrefix(originPath);
        // Unlike the base helpers, no "/" is inserted and an empty prefix is not treated
        // specially.
        return groups.stream().map(group -> prefix + group).collect(Collectors.toList());
    }

    /**
     * Get the subfield names associated with the groups in this channel
     * grouping filter.
     *
     * @param compact True, if the compact list of subfield names is requested.
     * @return One field per group (the descriptor fields if they match the
     * number of groups, otherwise "AVERAGE_VALUE" for each), or null if not
     * compact.
     */
    @Override
    public List<String> getFields(boolean compact) {
        LinkedHashMap<String, ArrayList<String>> groups = descriptor.getGroups();
        if (compact) {
            String[] fieldNames = descriptor.getFields();
            int n = groups.size();
            // The stored fields are used only when there is exactly one per group. For example, 3
            // groups with 2 stored fields give three "AVERAGE_VALUE" entries.
            if (fieldNames == null || fieldNames.length != n) {
                ArrayList<String> out = new ArrayList<>(n);
                String field = "AVERAGE_VALUE";
                for (int i = 0; i < n; i++) {
                    out.add(field);
                }
                return out;
            } else {
                // Returns a new list, so callers cannot write through to the descriptor array.
                return new ArrayList<>(Arrays.asList(fieldNames));
            }
        } else {
            return null;
        }
    }

    /**
     * Get the persistence descriptor.
     *
     * @return The persistence descriptor.
     */
    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Save the persistable object.
     *
     * @return The persistable descriptor.
     */
    @Override
    public Descriptor save() {
        // Returns a copy, so later edits to this filter do not change what was saved.
        return getDescriptor().clone();
    }

    /**
     * Edit the persistable interactively.
     *
     * @param title The edit dialog title (not used).
     * @param parent The parent component for the dialog.
     * @return The persistable object with updates, or null if the edit was
     * canceled or no persistable was made.
     */
    @Override
    public GroupingTemplateFilter edit(String title, Component parent) {
        // The dialog returns the filter to use, or null on cancel.
        return GroupingTemplateFilterDialog.edit(this, parent);
    }

    /**
     * The &quot;Template Groups&quot; (built-in) filter descriptor.
     */
    public static class Descriptor extends FocalPlaneFilter.Descriptor implements GroupingTemplateFilterDialog.TemplateGroups {

        /**
         * The groups: display path -> templates. The templates are kept as
         * strings here.
         */
        private LinkedHashMap<String, ArrayList<String>> groups;

        /**
         * The agents to choose from.
         */
        private String[] agents;

        /**
         * The fields, one per group.
         */
        private String[] fields;

        /**
         * Get the grouping template filter groups.
         *
         * @return The display path -> templates mapping.
         */
        public LinkedHashMap<String, ArrayList<String>> getGroups() {
            // This returns the live map. template2groups is built only in the constructor, so
            // later changes here affect getAgents and getFields but not display path matching.
            return groups;
        }

        /**
         * Set the grouping template filter groups.
         *
         * @param groups The display path -> templates mapping.
         */
        public void setGroups(LinkedHashMap<String, ArrayList<String>> groups) {
            this.groups = groups;
        }

        /**
         * Get the agents used for templates that reference no agent.
         *
         * @return The agents, or null for all agents.
         */
        public String[] getAgents() {
            return agents;
        }

        /**
         * Set the agents used for templates that reference no agent.
         *
         * @param agents The agents, or null for all agents.
         */
        public void setAgents(String[] agents) {
            // Null means every agent is allowed for agent-free templates.
            this.agents = agents;
        }

        /**
         * The fields are expected in group order, one per group; otherwise getFields ignores them.
         */
        public String[] getFields() {
            return fields;
        }

        public void setFields(String[] fields) {
            this.fields = fields;
        }

        /**
         * Clone this descriptor.
         *
         * @return The clone.
         */
        @Override
        public Descriptor clone() {
            Descriptor clone = (Descriptor) super.clone();
            if (groups == null) {
                // A null groups map becomes empty, so clones never carry null groups.
                clone.groups = new LinkedHashMap<>(0);
            } else {
                // copy the map and the template lists so the clone does not share them with this descriptor
                clone.groups = new LinkedHashMap<>(groups);
                for (Map.Entry<String, ArrayList<String>> entry : clone.groups.entrySet()) {
                    // Each template list is copied as well as the map, so editing a clone's lists
                    // leaves this descriptor unchanged.
                    entry.setValue((ArrayList<String>) entry.getValue().clone());
                }
            }
            return clone;
        }

    }

}
