/*
 * Shows a carousel GUI page in the FreeHEP Studio application. postInit builds a CarouselGUI over
 * the agent's environment messaging access, initialises it, and opens its layout as the "Carousel
 * GUI" page. It then adds this plugin to the studio lookup.
 */
package org.galvirio.ccs.subsystems.fcs.carousel.ui.jas;

import java.io.IOException;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystems.fcs.carousel.ui.CarouselGUI;

public class CarouselJasPlugin extends Plugin {

    private CarouselGUI carouselGUI;
    private FreeHEPLookup lookup;

    @Override
    protected void init() throws IOException {
    }

    @Override
    protected void postInit() {
        super.postInit();
        carouselGUI = new CarouselGUI ( "CarouselGUI", "org.galvirio.ccs.subsystem.fcs.carousel",
                Agent.getEnvironmentMessagingAccess());
        carouselGUI.initGui();
        getApplication().getPageManager().openPage ( carouselGUI.getGuiLayout(), "Carousel GUI", null );
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add ( this );
    }

}
