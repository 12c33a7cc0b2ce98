package org.galvirio.ccs.command;

import java.util.Map;

/** A set of targets that take typed commands: the agents of the bus, or objects in this process. */
public interface CommandSet {

    /** The commands of each target, keyed by the target's name. */
    Map<String, Dictionary> getCommandDictionary();

    /**
     * Runs one command line on a target.
     *
     * @param target the target's name, such as {@code agent} or {@code agent/component}
     * @param commandLine the command's name followed by its arguments
     * @return what the command returned
     * @throws Exception when the command is refused or fails
     */
    Object invoke(String target, String commandLine) throws Exception;
}
