package org.galvirio.sal.watcher.command;

import org.galvirio.sal.SALCommand;

/** Stand-in for SAL: asks the Watcher to send an event for each of its alarms. */
public class ShowAlarmsCommand extends SALCommand {
}
