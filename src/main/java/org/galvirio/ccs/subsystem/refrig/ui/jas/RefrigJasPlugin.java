/*
 * Registers the refrigeration GUI as a studio plugin. init builds the GUI subsystem, opens its
 * layout as a page and adds the plugin to the lookup. postInit then starts bus traffic with
 * initGui, so it needs init to have run first, or refrigGuiSubsystem is still null.
 */
package org.galvirio.ccs.subsystem.refrig.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.subsystem.refrig.ui.RefrigGUISubsystem;

public class RefrigJasPlugin extends Plugin {

    RefrigGUISubsystem refrigGuiSubsystem;
    FreeHEPLookup lookup;

    protected void init() {
        super.postInit();
        refrigGuiSubsystem = new RefrigGUISubsystem();
        getApplication().getPageManager().openPage(refrigGuiSubsystem.getGuiLayout(), "Refrigeration GUI", null);
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        refrigGuiSubsystem.initGui();
    }
}
