package org.galvirio.ccs.subsystem.power.ui.jas;

import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.subsystem.power.ui.RebPowerControlPanel;

/**
 * Offers the REB power matrix ("Reb Power Control") to the power agents with focal-plane data.
 */
@Plugin(name = "Reb Power Control Plugin", description = "Reb Power Control Plugin")
public class RebPowerPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        getConsole().getOptionalPageService().add(new RebPowerControlPanel.OptPage());
    }
}
