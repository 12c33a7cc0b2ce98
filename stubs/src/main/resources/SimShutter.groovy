import org.galvirio.ccs.stubs.mcm.SimShutter

// The shutter stand-in (agent "shutter") that the master control module drives.
main (SimShutter)
