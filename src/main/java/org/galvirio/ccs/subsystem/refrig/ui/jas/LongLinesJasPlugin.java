package org.galvirio.ccs.subsystem.refrig.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.subsystem.refrig.ui.RefrigGUI;

/**
 * Opens the Long Lines GUI as a JAS page.
 */
public class LongLinesJasPlugin extends Plugin {

    RefrigGUI gui;
    FreeHEPLookup lookup;

    /**
     * Creates the GUI page and registers this plugin in the lookup.
     */
    protected void init() throws Exception {
        super.postInit();

        //Create the GUI (initialisation deferred to postInit)
        gui = new RefrigGUI("LongLines", "ccs-refrig-longlines");
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "Long Lines GUI", null);
    
        Studio studio = (Studio)Studio.getApplication();
            this.lookup = studio.getLookup();
            lookup.add(this);
    }

    @Override
    protected void postInit() {
        gui.initGui();
    }
}
