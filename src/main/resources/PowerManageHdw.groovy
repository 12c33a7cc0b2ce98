// The power-management test stand on the UCD90xxx sequencer of the power-monitor card (the
// PMCard stand-in: run with -Djava.library.path=target/native); channel j reads rail j.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.powermanage.PMTestHdw

main (Subsystem, "ccs-powermanage", AgentInfo.AgentType.WORKER) {
    pm (PMTestHdw, tickMillis: 1000,
        structFile: buildProperties.getProperty("pm/structFile", "powermanage-structure.properties"),
        configFile: buildProperties.getProperty("pm/configFile", "powermanage-hdw-config.properties"))
}
