/*
 * Creates the LPC testbench GUI once the plugin framework has finished initialising, shows its
 * layout in a new page titled "LPC Testbench GUI", and registers the plugin in the studio lookup.
 * The init step does nothing, so all setup happens in postInit.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui.jas;

import java.io.IOException;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystems.fcs.testbench.ui.TestbenchLPCGUI;

public class TestbenchLPCJasPlugin extends Plugin{

    TestbenchLPCGUI testbenchLPCGUI;
    FreeHEPLookup lookup;
    
    protected void init() throws IOException {
    }
    
    @Override
    protected void postInit() {
        super.postInit();
        // The GUI is built with the messaging access obtained from Agent, and initGui must run
        // before getGuiLayout is handed to the page manager.
        testbenchLPCGUI = new TestbenchLPCGUI("TestbenchLPCGUI","testbenchLPC",Agent.getEnvironmentMessagingAccess());
        testbenchLPCGUI.initGui();
        getApplication().getPageManager().openPage(testbenchLPCGUI.getGuiLayout(), "LPC Testbench GUI", null);                                
        Studio studio = (Studio)Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }
}
