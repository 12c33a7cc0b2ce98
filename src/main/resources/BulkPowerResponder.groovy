import org.galvirio.ccs.subsystem.common.bulkpower.BulkPowerStateClient
import org.galvirio.ccs.subsystem.common.bulkpower.CoalescingSetPointListener
import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerResponderSim
import org.galvirio.ccs.subsystem.common.bulkpower.sim.SimulatedSetPointResponder

// A chiller set point driven by the bulk power state: the set-point effector applies
// max(userSetPoint, the state's minSetPoint) to a simulated chiller.
main (BulkPowerResponderSim) {
    bulkPowerStateClient (BulkPowerStateClient, controlsFlowRate: false)
    setPointListener (CoalescingSetPointListener, userSetPoint: -30.0)
    responder (SimulatedSetPointResponder, expectedApplyTimeMillis: 300, applyTimeVariability: 100)
}
