import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource
import org.galvirio.ccs.subsystem.refrig.ChillerMain
import org.galvirio.ccs.subsystem.refrig.LoggingBulkPowerStateListener
import org.galvirio.ccs.subsystem.refrig.sim.SimInTESTChillerDevice

// The chiller agent on the simulated chiller. On a unit connected to the camera (build tag
// camera) it also follows the camera's bulk power state.
main (ChillerMain) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    chiller (SimInTESTChillerDevice) {
        temperature (Channel, hwChan: 0, units: "C", description: "Chiller temperature")
        flow (Channel, hwChan: 1, units: "gal/min", description: "Coolant flow")
        pressureIn (Channel, hwChan: 2, units: "psi", description: "Input pressure")
        pressureOut (Channel, hwChan: 3, units: "psi", description: "Output pressure")
        tankPressure (Channel, hwChan: 4, units: "psi", description: "Tank pressure")
        tankLevel (Channel, hwChan: 5, units: "%", description: "Tank level")
    }
    if (buildProperties["/connectedToCamera"] == "true") {
        bpfSource (BulkPowerStateSource)
        bpfLog (LoggingBulkPowerStateListener)
    }
}
