package org.galvirio.ccs.subsystems.fcs.ui.commons;

/**
 * How a filter changer page sends its commands: a command line (the command and its arguments)
 * to the page's agent, or to a component of it, waiting at most the timeout (ms) for the reply.
 */
public interface InterfaceGeneralGUI {

    void sendCommand(String commandLine, long timeout);

    void sendCommand(String commandLine, long timeout, String componentName);
}
