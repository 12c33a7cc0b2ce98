/*
 * Builds the point-set configuration GUI in init and opens its layout as a studio page, then adds
 * this plugin to the application's lookup. postInit completes the GUI by calling initGui.
 */
package org.galvirio.ccs.subsystem.metrology.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystem.metrology.ui.PointSetConfigurableSubsystemGUI;

/**
 * PlugIn to provide panels for the Metrology PointSet Configuration.
 */
public class PointSetConfigurablePlugin extends Plugin {
    
    PointSetConfigurableSubsystemGUI gui; 
    FreeHEPLookup lookup;

    @Override
    protected void init() {
        super.postInit();
        gui = new PointSetConfigurableSubsystemGUI(Agent.getEnvironmentMessagingAccess());
        // The page is opened before initGui runs, which happens later in postInit. postInit relies
        // on gui having been set here.
        getApplication().getPageManager().openPage(gui.getGuiLayout(), 
                "Metrology Point List Config GUI", null);  
        Studio application = (Studio) Studio.getApplication();
        lookup = application.getLookup();
        // Adding this plugin to the lookup lets other code in the application find it by type.
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        gui.initGui();
    }
    
}
