package org.galvirio.sal.watcher.event;

import org.galvirio.sal.SALEvent;

/** Stand-in for SAL: the Watcher is alive. */
public class HeartbeatEvent extends SALEvent {
}
