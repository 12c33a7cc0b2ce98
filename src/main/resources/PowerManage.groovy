// The power-management test stand on its simulation: three channels (volts, amps, degrees), a
// state published at each change and trending values every tick. The structure and limit files
// are read from the working directory, else from the class path (the structure file is there).
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.powermanage.PMTestSim

main (Subsystem, "ccs-powermanage", AgentInfo.AgentType.WORKER) {
    pm (PMTestSim, tickMillis: 1000,
        structFile: buildProperties.getProperty("pm/structFile", "powermanage-structure.properties"),
        configFile: buildProperties.getProperty("pm/configFile", "powermanage-config.properties"))
}
