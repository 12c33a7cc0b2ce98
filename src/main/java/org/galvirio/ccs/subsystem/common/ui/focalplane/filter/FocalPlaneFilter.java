package org.galvirio.ccs.subsystem.common.ui.focalplane.filter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.galvirio.ccs.gconsole.base.filter.AbstractChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;

/**
 * Channels filter for a focal plane grouping using (agent) channel path
 * matching. The helper functions return channel paths or corresponding group
 * names for focal plane channels.
 */
public abstract class FocalPlaneFilter extends AbstractChannelsFilter {

    /**
     * The category assigned to focal plane filters.
     */
    public static final String CATEGORY = "FocalPlaneFilter";

    /**
     * Get the origin channels to use in focal plane filters. This returns a
     * single pattern matching any channel below a raft R[0-4][0-4] that is
     * itself directly below an agent name.
     *
     * @return The list of channel patterns.
     */
    public List<String> getOriginChannels() {
        // [^/]+ is the agent, then the raft, then anything else.
        return Collections.singletonList("[^/]+/" + Segment.RAFT + "[0-4]{2}/.+");
    }

    /**
     * Get the corresponding origin channel path for a channel group to use with
     * the gconsole framework. Not supported, so it returns null.
     *
     * @param displayPath The display path (group).
     * @return Null.
     */
    @Override
    public String getOriginPath(String displayPath) {
        // There is no reverse mapping from a group back to a channel path, so this always returns
        // null.
        return null;
    }

    /**
     * Get the corresponding channel group path to use with the gconsole
     * framework. Delegates to {@link #getDisplayPath(String)} with the channel
     * path.
     *
     * @param channel The channel to get the display path for.
     * @return The display path.
     */
    public String getDisplayPath(AgentChannel channel) {
        // Subclasses supply the mapping by overriding the String overload; the default there
        // returns null.
        return getDisplayPath(channel.getPath());
    }

    /**
     * Get the corresponding channel group path to use with the gconsole
     * framework. Not supported here, so it returns null.
     *
     * @param originPath The channel path to get the display path for.
     * @return Null.
     */
    public String getDisplayPath(String originPath) {
        // Default for subclasses that do not map single paths; callers must handle null.
        return null;
    }

    /**
     * Get the group fields produced by this filter. This returns the compact
     * list of fields.
     *
     * @return The compact list of fields.
     */
    public List<String> getGroupFields() {
        // Always asks for the compact list; the non-compact form is never used here.
        return getFields(true);
    }

    /**
     * Get the corresponding channel group paths to use with the gconsole
     * framework.
     *
     * @param channel The channel to get the display paths for.
     * @param groups The raft group names.
     * @return The list of display paths.
     */
    protected List<String> getDisplayPaths(AgentChannel channel, List<String> groups) {
        // An empty prefix yields no paths, rather than paths that start with "/".
        String prefix = Segment.getPathPrefix(channel);
        return prefix.isEmpty() ? Collections.emptyList() :
                groups.stream().map(group -> prefix + "/" + group).collect(Collectors.toList());
    }

    /**
     * Get the corresponding channel group path to use with the gconsole
     * framework.
     *
     * @param channel The channel to get the display path for.
     * @param group The raft group name.
     * @return The display path, or null if the channel has no path prefix.
     */
    protected String getDisplayPath(AgentChannel channel, String group) {
        // As in the list form, an empty prefix gives null, not "/group".
        String prefix = Segment.getPathPrefix(channel);
        return prefix.isEmpty() ? null : prefix + "/" + group;
    }

    /**
     * The abstract focal plane channels filter descriptor.
     */
    public static class Descriptor extends Persistable.Descriptor {

        /**
         * Create a new focal plane filter persistable descriptor.
         */
        public Descriptor() {
            // Every focal plane descriptor gets the shared category, subclass descriptors
            // included.
            setCategory(CATEGORY);
        }

        /**
         * Clone this descriptor.
         *
         * @return The clone.
         */
        @Override
        public Descriptor clone() {
            // The cast relies on the superclass clone keeping the runtime class of this
            // descriptor.
            return (Descriptor) super.clone();
        }

    }

    /**
     * Get the persistence descriptor.
     *
     * @return The persistence descriptor.
     */
    @Override
    public Descriptor getDescriptor() {
        // The cast relies on subclasses storing a FocalPlaneFilter.Descriptor.
        return (Descriptor) super.getDescriptor();
    }

    /**
     * Save the persistable object.
     *
     * @return The persistable descriptor.
     */
    @Override
    public Descriptor save() {
        return (Descriptor) super.save();
    }

}
