import org.galvirio.ccs.subsystem.archon.SimArchon

// The Archon controller stand-in, agent "archon".
main (SimArchon, "archon")
