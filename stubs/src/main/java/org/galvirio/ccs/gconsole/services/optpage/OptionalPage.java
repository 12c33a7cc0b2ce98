// Stand-in for the graphical console host (not available here): a page offered for agents of some kind.
package org.galvirio.ccs.gconsole.services.optpage;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A page the console offers for each agent it applies to, once that agent is on the bus. The
 * page path ({@code "A/B/Title"}) places it in the console's "Pages" menu.
 */
public interface OptionalPage {

    /** Whether the page opens as soon as a matching agent appears. */
    boolean isAutoOpen();

    /** The page path for this agent; null if the page does not apply to it. */
    String getPage(AgentInfo agent);

    /**
     * The page's component for this agent; existingComponent is the one shown under the same
     * path, if any (the agent came back). Null to show nothing.
     */
    JComponent open(AgentInfo agent, JComponent existingComponent);

    /** The page under that path is now shown. */
    default void opened(String path) {
    }

    /** The page under that path was closed by the user. */
    default void closed(String path) {
    }

    static OptionalPageService getService() {
        return org.galvirio.ccs.gconsole.base.Console.getConsole().getOptionalPageService();
    }
}
