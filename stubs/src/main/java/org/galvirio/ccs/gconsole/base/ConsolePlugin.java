// Stand-in for the graphical console host (not available here): the base of a console plugin.
package org.galvirio.ccs.gconsole.base;

/**
 * A plugin of the graphical console. Subclasses carry {@code @Plugin}; the console creates each
 * one with its no-argument constructor and calls {@link #initialize()} once, at its start.
 */
public abstract class ConsolePlugin {

    public abstract void initialize();

    public Console getConsole() {
        return Console.getConsole();
    }
}
