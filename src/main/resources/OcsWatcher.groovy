import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.ocsbridge.SALEventReceiver
import org.galvirio.ccs.subsystem.ocsbridge.WatcherEventHandler

// Logs the events of the Watcher, the observatory's alarm system
main (Subsystem, "ocs-watcher", AgentInfo.AgentType.SERVICE) {
    receiver (SALEventReceiver)
    watcherEvents (WatcherEventHandler)
}
