import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerConsumerSim
import org.galvirio.ccs.subsystem.common.bulkpower.sim.LoggingStateChangeListener
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource

// Follows the publisher's bulk power state through the debounced state source (design B).
main (BulkPowerConsumerSim) {
    bulkPowerStateSource (BulkPowerStateSource)
    bulkPowerListener (LoggingStateChangeListener)
}
