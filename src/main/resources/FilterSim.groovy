import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.mcm.filtersim.FilterSim

// The simulated filter changer (agent "filter"): a carrousel of the filters U, G, R, I, Z and
// the trucks that put one online.
main (Subsystem, "filter", AgentInfo.AgentType.WORKER) {
    fcs (FilterSim)
}
