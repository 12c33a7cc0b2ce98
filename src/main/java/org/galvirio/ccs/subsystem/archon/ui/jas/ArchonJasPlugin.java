/*
 * Registers the plugin in the studio lookup during init, then in postInit builds the Archon GUI on
 * the environment messaging access and opens its layout as a page before initializing it.
 */
package org.galvirio.ccs.subsystem.archon.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystem.archon.ui.ArchonGUI;

/**
 * JAS Plugin for the Archon GUI.
 */
public class ArchonJasPlugin extends Plugin {

    ArchonGUI gui;
    FreeHEPLookup lookup;

    @Override
    protected void init() {
        Studio application = (Studio) Studio.getApplication();
        lookup = application.getLookup();
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        gui = new ArchonGUI(Agent.getEnvironmentMessagingAccess());
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "archon GUI", null);
        // The GUI is initialized only after its layout has been handed to the page manager.
        gui.initGui();
    }
}
