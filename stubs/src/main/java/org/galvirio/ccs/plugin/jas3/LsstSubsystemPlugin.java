// Stand-in for the JAS3 host's plugin base of a subsystem's pages (part of the JAS3 host, not to
// be had here): once the plugin's postInit is done, it connects the plugin to the bus
// (connectToMessagingFactory) and to the channels service (initializeRestServices). Its tracer
// consoles are pages of the Studio, which stay open. The host's channels service is not had: registering a
// subsystem's channels with it does nothing.
package org.galvirio.ccs.plugin.jas3;

import org.freehep.application.studio.Plugin;
import org.freehep.jas.plugin.console.Console;

public abstract class LsstSubsystemPlugin extends Plugin {

    @Override
    protected void started() {
        super.started();
        connectToMessagingFactory();
        initializeRestServices();
    }

    /** Called once the host is on the bus. */
    public void connectToMessagingFactory() {
    }

    /** Called when the host leaves the bus. */
    public void disconnectFromMessagingFactory() {
    }

    /** Called once the channels service is there. */
    public void initializeRestServices() {
    }

    /** Called when the channels service goes. */
    public void resetRestServices() {
    }

    /** Opens a console page of that name (the icon is not shown). */
    public Console createTracerConsole(String name, Object icon) {
        Console c = new Console();
        getApplication().getPageManager().openPage(c, name, null);
        return c;
    }

    /** The Studio closes no page: the console stays. */
    public void closeTracerConsole(String name) {
    }

    public void registerChannelsForSubsystem(String subsystem) {
    }

    public void removeChannelsForSubsystem(String subsystem) {
    }
}
