import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.bonnshutter.main.BonnShutterSubsystem

// The Bonn shutter: its controller on a serial port, its blades followed on GPIO lines.
main (Subsystem, "bonn-shutter", AgentInfo.AgentType.WORKER) {
    shutter (BonnShutterSubsystem)
}
