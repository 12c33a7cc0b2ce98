package org.galvirio.sal.watcher.command;

import org.galvirio.sal.SALCommand;

/** Stand-in for SAL: takes back the acknowledgement of a Watcher alarm. */
public class UnacknowledgeCommand extends SALCommand {

    private final String name;

    public UnacknowledgeCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
