/*
 * Plugs the CPPM testbench GUI into a FreeHEP Studio application. Once the application has
 * initialised, postInit builds the GUI for the "testbenchCPPM" subsystem, opens it as a page and
 * registers the plugin in the studio lookup.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.ui.jas;

import java.io.IOException;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystems.fcs.testbench.ui.TestbenchCPPMGUI;

public class TestbenchCPPMJasPlugin extends Plugin {
    
    TestbenchCPPMGUI testbenchCPPMGUI;
    FreeHEPLookup lookup;
    
    @Override
    protected void init() throws IOException {
        // Nothing done here
    }
    
    @Override
    protected void postInit() {
        super.postInit();
        testbenchCPPMGUI = new TestbenchCPPMGUI("TestbenchCPPMGUI", "testbenchCPPM", Agent.getEnvironmentMessagingAccess());
        // The GUI is initialised before its layout is requested for the page.
        testbenchCPPMGUI.initGui();
        this.getApplication().getPageManager().openPage(testbenchCPPMGUI.getGuiLayout(), "CPPM Testbench GUI", null);
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        // Registering the plugin in the lookup makes this instance available to other Studio
        // components.
        lookup.add(this);
    }

}
