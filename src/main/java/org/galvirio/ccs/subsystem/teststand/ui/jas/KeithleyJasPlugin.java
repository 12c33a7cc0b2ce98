/*
 * Creates the Keithley device GUI and opens its layout as an application page in init, registers
 * the plugin in the studio lookup, then initializes the GUI in postInit.
 */
package org.galvirio.ccs.subsystem.teststand.ui.jas;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.subsystem.teststand.ui.KeithleyDeviceGUI;

/**
 * The Keithley device GUI plugin
 */
public class KeithleyJasPlugin extends Plugin {

    KeithleyDeviceGUI gui;
    FreeHEPLookup lookup;

    @Override
    protected void init() {
        super.postInit();
        gui = new KeithleyDeviceGUI();
        getApplication().getPageManager().openPage(gui.getGuiLayout(), "KeithleyDevice GUI", null);
        Studio studio = (Studio) Studio.getApplication();
        lookup = studio.getLookup();
        lookup.add(this);
    }

    @Override
    protected void postInit() {
        // Needs gui set by init; otherwise this throws a NullPointerException.
        gui.initGui();
    }

}
