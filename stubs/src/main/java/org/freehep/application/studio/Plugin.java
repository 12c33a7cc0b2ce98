// Stand-in for a FreeHEP Studio plugin (FreeHEP application framework, not on Maven Central).
package org.freehep.application.studio;

/** A plugin of the Studio: {@link #init()} runs when it is loaded, {@link #postInit()} after all are. */
public abstract class Plugin {

    protected void init() {
    }

    protected void postInit() {
    }

    public Studio getApplication() {
        return Studio.getApplication();
    }

    void load() {
        init();
    }

    void started() {
        postInit();
    }
}
