import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo

// The demo subsystem alone: it answers the commands common to all subsystems.
main (Subsystem, "demo-subsystem", AgentInfo.AgentType.WORKER)
