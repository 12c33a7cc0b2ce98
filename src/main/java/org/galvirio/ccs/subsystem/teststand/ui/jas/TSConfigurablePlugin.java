/*
 * Builds the teststand configuration GUI on the environment's messaging access, opens its layout
 * as an application page and registers the plugin in the studio lookup during init; postInit then
 * initializes that GUI.
 */
package org.galvirio.ccs.subsystem.teststand.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystem.teststand.ui.TSConfigurableSubsystemGUI;

/**
 * The teststand capable subsystem plugin for configuration
 */
public class TSConfigurablePlugin extends Plugin {

    TSConfigurableSubsystemGUI gui;
    FreeHEPLookup lookup;

    @Override
    protected void init() {
        super.postInit();
        gui = new TSConfigurableSubsystemGUI(Agent.getEnvironmentMessagingAccess());
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "teststand Config GUI", null);
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        // Depends on gui created in init, and runs after its page is already open.
        gui.initGui();

    }

}
