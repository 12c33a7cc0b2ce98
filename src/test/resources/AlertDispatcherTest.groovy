import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem
import org.galvirio.ccs.subsystem.alertdispatcher.RecordingAlertHandler
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.AlertDelayMapper
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.AlertSeverityMapper
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.CCSAlertHandler

// The dispatcher with its CCS intake, and handlers that record what they are given
main (AlertDispatcherSubsystem) {
    ccs (CCSAlertHandler)
    severity (AlertSeverityMapper)
    delay (AlertDelayMapper)
    watcher (RecordingAlertHandler, "watcher")
    squadcast (RecordingAlertHandler, "squadcast")
    slack (RecordingAlertHandler, "slack")
}
