import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerPublisherSim

// Publishes a bulk power state (command setBulkPowerState) as one of its agent states.
main (BulkPowerPublisherSim)
