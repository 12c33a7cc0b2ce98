// Stand-in for the graphical console host (not available here): a monitor view the console can keep.
package org.galvirio.ccs.gconsole.plugins.monitor;

import org.galvirio.ccs.gconsole.base.filter.PersistableAgentChannelsFilter;
import org.galvirio.ccs.gconsole.services.persist.Persistable;

/** A monitor view whose state, filter included, can be saved. */
public interface PersistableMonitorView extends Persistable {

    PersistableAgentChannelsFilter getFilter();
}
