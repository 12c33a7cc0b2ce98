import org.galvirio.ccs.stubs.squadcast.SquadcastServer
import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.AlertDelayMapper
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.AlertSeverityMapper
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.CCSAlertHandler
import org.galvirio.ccs.subsystem.alertdispatcher.slack.SlackAlertHandler
import org.galvirio.ccs.subsystem.alertdispatcher.squadcast.SquadcastAlertHandler
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherBridge
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherBridgeConfig
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherEventHandler

// The alert dispatcher: the agents' alerts, grouped by the camera's alert map, go to the Watcher
// (over SAL), to Squadcast (the stand-in server below, at this port of this machine) and to Slack
def squadcastPort = buildProperties.getProperty("org.galvirio.ccs.squadcast.port", "8790")
def squadcastUrl = "http://localhost:" + squadcastPort

main (AlertDispatcherSubsystem, device: "MAIN_CAMERA") {
    ccs (CCSAlertHandler)
    severity (AlertSeverityMapper)
    delay (AlertDelayMapper)
    watcher (WatcherBridge, routingRules: [".* -> WARNING"]) {
        config (WatcherBridgeConfig)
        events (WatcherEventHandler)
    }
    squadcastServer (SquadcastServer, squadcastPort as int)
    squadcast (SquadcastAlertHandler, payloadUrl: squadcastUrl + "/webhook", restBaseUrl: squadcastUrl,
            authBaseUrl: squadcastUrl, refreshToken: "stand-in", pollIntervalSeconds: 5, routingRules: [".* -> WARNING"])
    slack (SlackAlertHandler, enabled: false)
}
