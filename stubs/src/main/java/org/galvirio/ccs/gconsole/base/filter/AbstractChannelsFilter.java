// Stand-in for the graphical console host (not available here): base of the channels filters.
package org.galvirio.ccs.gconsole.base.filter;

import org.galvirio.ccs.gconsole.services.persist.Persistable;

/** A persistable channels filter; the descriptor is made on first use. */
public abstract class AbstractChannelsFilter implements PersistableAgentChannelsFilter {

    private Persistable.Descriptor descriptor;

    @Override
    public Persistable.Descriptor getDescriptor() {
        if (descriptor == null) {
            descriptor = new Persistable.Descriptor();
        }
        return descriptor;
    }

    @Override
    public Persistable.Descriptor save() {
        return getDescriptor().clone();
    }

    @Override
    public String getName() {
        String n = getDescriptor().getName();
        return n == null ? getClass().getSimpleName() : n;
    }
}
