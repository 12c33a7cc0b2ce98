import org.galvirio.ccs.subsystem.demo.main.DemoLocker

// An agent that locks the demo subsystem and acts on it.
main (DemoLocker)
