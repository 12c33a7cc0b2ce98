// Stand-in for the graphical console host (not available here): chooses and names the channels a view shows.
package org.galvirio.ccs.gconsole.base.filter;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * Says which channels a monitor view takes (by agent and by origin path) and under which display
 * paths it shows them.
 */
public interface AgentChannelsFilter {

    /** The agents whose channels are taken; null for all. */
    default List<String> getAgents() {
        return null;
    }

    /**
     * The origin channels taken: each entry is a path prefix or a regular expression over full
     * paths; null for all.
     */
    default List<String> getOriginChannels() {
        return null;
    }

    /** The display path of an origin path; null to leave the channel out. */
    default String getDisplayPath(String originPath) {
        return originPath;
    }

    default String getDisplayPath(AgentChannel channel) {
        return getDisplayPath(channel.getPath());
    }

    /** The display paths of a channel: one channel may be shown under several. */
    default List<String> getDisplayPaths(AgentChannel channel) {
        String p = getDisplayPath(channel);
        return p == null ? Collections.emptyList() : Collections.singletonList(p);
    }

    /** The origin path of a display path; null if there is none. */
    default String getOriginPath(String displayPath) {
        return displayPath;
    }

    /** The fields (columns) the filter asks for; null to leave it to the view. */
    default List<String> getFields(boolean compact) {
        return null;
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Whether this filter takes the channel: its agent is listed and its path matches. */
    default boolean accept(AgentChannel channel) {
        List<String> agents = getAgents();
        if (agents != null && !agents.contains(channel.getAgentName())) {
            return false;
        }
        List<String> origins = getOriginChannels();
        if (origins == null) {
            return true;
        }
        String path = channel.getPath();
        for (String o : origins) {
            if (path.startsWith(o) || Pattern.matches(o, path)) {
                return true;
            }
        }
        return false;
    }
}
