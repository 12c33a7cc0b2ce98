import org.galvirio.ccs.subsystem.utility.MpmMain

// The MPM protection agent, its PLCs kept in memory.
main (MpmMain)
