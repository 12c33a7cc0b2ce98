// The refrigeration long lines test (R1) on its simulation: seven channels, their limits and the
// limit checks from refrigtest.properties in the working directory.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.refrig.RefrigTestSim

main (Subsystem, "ccs-refrig", AgentInfo.AgentType.WORKER) {
    refrig (RefrigTestSim, tickMillis: 1000)
}
