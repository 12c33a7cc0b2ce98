/*
 * Registers the plugin in the studio lookup during init; only postInit builds the teststand
 * control GUI on the environment's messaging access, opens its layout as a page and initializes
 * it.
 */
package org.galvirio.ccs.subsystem.teststand.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystem.teststand.ui.TSGUI;

/**
 * The teststand control plugin
 */
public class TSJasPlugin extends Plugin {

    /**
     * Stays null until postInit runs.
     */
    TSGUI gui;
    FreeHEPLookup lookup;

    @Override
    protected void init() {
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        gui = new TSGUI(Agent.getEnvironmentMessagingAccess());
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "teststand GUI", null);
        gui.initGui();
    }

}
