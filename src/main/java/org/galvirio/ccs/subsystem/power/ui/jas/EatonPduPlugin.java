/*
 * Display plugin that gives BasicPlugin the agent name "eatonPduAgent" and null, and adds no
 * behaviour of its own.
 */
package org.galvirio.ccs.subsystem.power.ui.jas;

import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.subsystem.common.ui.jas.BasicPlugin;

/**
 * This class defines a simple agent display.
 *
 */
@Plugin(name = "Eaton PDU Plugin", description = "Eaton PDU Plugin")
public class EatonPduPlugin extends BasicPlugin {

    public EatonPduPlugin() {
        super("eatonPduAgent", null);
    }
}
