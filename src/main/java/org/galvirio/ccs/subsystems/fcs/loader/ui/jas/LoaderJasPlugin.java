/*
 * Shows a loader GUI page in the FreeHEP Studio application. postInit creates a LoaderGUI from a
 * module name, a subsystem string and the agent's environment messaging access. It calls initGui
 * before taking the GUI's layout, then opens that layout as the "Loader GUI" page.
 */
package org.galvirio.ccs.subsystems.fcs.loader.ui.jas;

import java.io.IOException;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystems.fcs.loader.ui.LoaderGUI;

public class LoaderJasPlugin extends Plugin {

    private LoaderGUI loaderGUI;
    private FreeHEPLookup lookup;

    @Override
    protected void init() throws IOException {
    }

    @Override
    protected void postInit() {
        super.postInit();
        // Messaging access comes from the static Agent accessor, so the GUI talks over the same
        // environment as the agent.
        loaderGUI = new LoaderGUI ( "LoaderGUIModule", "org.galvirio.ccs.subsystem.fcs.loader", Agent.getEnvironmentMessagingAccess() );
        loaderGUI.initGui();
        getApplication().getPageManager().openPage ( loaderGUI.getGuiLayout(), "Loader GUI", null );
        Studio studio = (Studio) Studio.getApplication();
        // Added to the studio lookup last, after loaderGUI is set and the page opened.
        lookup = studio.getLookup();
        lookup.add ( this );
    }

}
