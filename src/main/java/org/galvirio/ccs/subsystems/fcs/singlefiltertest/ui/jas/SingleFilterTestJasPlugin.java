/*
 * Shows the single filter test GUI as a page in the FreeHEP Studio application. postInit builds
 * the GUI, initialises it, opens its layout as the "Single Filter Test GUI" page, then registers
 * this plugin in the studio lookup.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.ui.SingleFilterTestGUI;

public class SingleFilterTestJasPlugin extends Plugin {

    /**
     * Package-private, unlike the fields of the other plugins; it stays null until postInit runs.
     */
    SingleFilterTestGUI singleFilterTestGUISubsystem;

    FreeHEPLookup lookup;

    @Override
    protected void init() {
    }

    @Override
    protected void postInit() {
        super.postInit();
        singleFilterTestGUISubsystem = new SingleFilterTestGUI ( "SingleFilterTestModelGUIModule",
                "org.galvirio.ccs.subsystem.fcs.single-filter-test", Agent.getEnvironmentMessagingAccess() );
        singleFilterTestGUISubsystem.initGui();
        getApplication().getPageManager().openPage ( singleFilterTestGUISubsystem.getGuiLayout(),
                "Single Filter Test GUI", null );
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add ( this );
    }

}
