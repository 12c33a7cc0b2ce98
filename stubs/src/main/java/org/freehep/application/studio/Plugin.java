// Stand-in for a FreeHEP Studio plugin (FreeHEP application framework, not on Maven Central).
package org.freehep.application.studio;

/**
 * A plugin of the Studio: {@link #init()} runs when it is loaded (it may fail), {@link #postInit()}
 * after all are.
 */
public abstract class Plugin {

    protected void init() throws Exception {
    }

    protected void postInit() {
    }

    public Studio getApplication() {
        return Studio.getApplication();
    }

    void load() throws Exception {
        init();
    }

    /** The plugin is started: its postInit runs. */
    protected void started() {
        postInit();
    }
}
