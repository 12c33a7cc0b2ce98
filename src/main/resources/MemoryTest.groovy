import org.galvirio.ccs.subsystem.demo.main.SubsystemMemoryTest

// An agent that keeps what the others publish and reports its size.
main (SubsystemMemoryTest)
