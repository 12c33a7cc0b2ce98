/*
 * Hosts the refrigeration GUI in the studio: postInit builds the subsystem, opens its layout as a
 * page and adds the plugin to the lookup; connect and disconnect start and tear down the GUI
 * together with a tracer console; the REST methods add or remove the ccs-refrig channels.
 */
package org.galvirio.ccs.subsystems.refrig.ui.jas;

import java.io.PrintWriter;

import org.freehep.application.studio.Studio;
import org.freehep.jas.plugin.console.Console;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.plugin.jas3.LsstSubsystemPlugin;
import org.galvirio.ccs.subsystems.refrig.ui.RefrigGUISubsystem;

public class RefrigJasPlugin extends LsstSubsystemPlugin {

    RefrigGUISubsystem refrigGuiSubsystem;
    FreeHEPLookup lookup;

    @Override
    protected void postInit() {
        super.postInit();
        refrigGuiSubsystem = new RefrigGUISubsystem();
        getApplication().getPageManager().openPage(refrigGuiSubsystem.getGuiLayout(), "Refrigeration GUI", null);
        Studio studio = (Studio)Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }

    public void disconnectFromMessagingFactory() {

        // The title must match the one used in connectToMessagingFactory so that the same console
        // is closed.
        closeTracerConsole("Refrig Tracer");
        refrigGuiSubsystem.resetGui();
    }

    public void initializeRestServices() {
        registerChannelsForSubsystem("ccs-refrig");
    }

    public void resetRestServices() {
        removeChannelsForSubsystem("ccs-refrig");
    }

    public void connectToMessagingFactory() {
        // Requires postInit to have run first, because postInit creates refrigGuiSubsystem.
        refrigGuiSubsystem.initGui();
        Console c = createTracerConsole("Refrig Tracer", null);
        if (c != null) {
            // Autoflush makes each println reach the console at once; if no console was created,
            // the GUI gets no writer.
            PrintWriter pw = new PrintWriter(c.getOutputStream(null), true);
            refrigGuiSubsystem.setPrintWriter(pw);
        }
    }

}
