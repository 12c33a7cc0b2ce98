import org.galvirio.ccs.subsystem.power.sim.RebPsSim

// The REB power supply stand-in: the three REBs of raft R22.
main (RebPsSim, "rebps") {
    R22 (RebPsSim.Raft) {
        (0..2).each { n -> "Reb$n" (RebPsSim.Reb, hvBias: 50.0, dphi: 9.5) }
    }
}
