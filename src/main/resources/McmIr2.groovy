import org.galvirio.ccs.subsystem.mcm.MCM_IR2

// The one-command master control module (agent "mcm"), IDLE.
main (MCM_IR2)
