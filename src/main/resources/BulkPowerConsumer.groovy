import org.galvirio.ccs.subsystem.common.bulkpower.BulkPowerStateClient
import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerConsumerSim
import org.galvirio.ccs.subsystem.common.bulkpower.sim.LoggingBulkPowerStateListener

// Follows the publisher's bulk power state (design A: the client and its per-state nodes,
// configured in category BulkPower) and logs each committed state.
main (BulkPowerConsumerSim) {
    bulkPowerStateClient (BulkPowerStateClient)
    bulkPowerListener (LoggingBulkPowerStateListener)
}
