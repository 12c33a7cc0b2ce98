import org.galvirio.ccs.command.proxy.DriverWithAnnotatedCommands
import org.galvirio.ccs.startup.NodeModularSubsystem

// A subsystem with a driver that is no module, whose commands are sent to it directly.
main (NodeModularSubsystem, "SubsystemWithDriverNoProxy") {
    aDriver (DriverWithAnnotatedCommands, 2)
}
