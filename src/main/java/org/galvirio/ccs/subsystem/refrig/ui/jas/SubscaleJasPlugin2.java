package org.galvirio.ccs.subsystem.refrig.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.subsystem.refrig.ui.RefrigGUI0;

/**
 * Opens the Subscale GUI (RefrigGUI0 variant) as a JAS page.
 */
public class SubscaleJasPlugin2 extends Plugin {

    RefrigGUI0 gui;
    FreeHEPLookup lookup;

    /**
     * Creates the GUI page and registers this plugin in the lookup.
     */
    protected void init() throws Exception {
        super.postInit();

        //Create the GUI (initialisation deferred to postInit)
        gui = new RefrigGUI0("Subscale", "ccs-refrig-subscale");
        
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "Subscale GUI", null);
    
        
        Studio studio = (Studio)Studio.getApplication();
            this.lookup = studio.getLookup();
            lookup.add(this);
    }

    @Override
    protected void postInit() {
        gui.initGui();
    }
}
