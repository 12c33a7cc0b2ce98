/*
 * Builds a power control GUI for "ccs-vstpower", opens its layout as the "VST Power" page and adds
 * this plugin to the studio lookup in init, then finishes GUI setup in postInit.
 */
package org.galvirio.ccs.subsystem.power.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.subsystem.power.ui.PowerControlGui;

/**
 * This plugin opens the VST power control GUI page.
 *
 */
public class VSTPowerPlugin extends Plugin {

    PowerControlGui gui;
    
    FreeHEPLookup lookup;
    
    @Override
    protected void init() {
        super.postInit();
        gui = new PowerControlGui("ccs-vstpower");
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "VST Power", null);
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }
    
    @Override
    protected void postInit(){
        // gui is assigned only in init, so init must run before this call.
        gui.initGui();
    }

}
