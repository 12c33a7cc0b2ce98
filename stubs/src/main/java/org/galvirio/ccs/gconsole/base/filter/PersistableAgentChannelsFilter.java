// Stand-in for the graphical console host (not available here): a channels filter the console can keep.
package org.galvirio.ccs.gconsole.base.filter;

import org.galvirio.ccs.gconsole.services.persist.Persistable;

/** A channels filter with a descriptor: its category tells which views take it. */
public interface PersistableAgentChannelsFilter extends AgentChannelsFilter, Persistable {

    @Override
    default String getName() {
        return Persistable.super.getName();
    }
}
