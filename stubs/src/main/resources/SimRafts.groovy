import org.galvirio.ccs.stubs.mcm.SimRafts

// The rafts stand-in (agent "rafts") that the master control module drives.
main (SimRafts)
