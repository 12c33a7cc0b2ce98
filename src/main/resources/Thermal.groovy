import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.stubs.refrig.SimHeaterSupply
import org.galvirio.ccs.subsystem.common.devices.refrigeration.AVCCryoDevice
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource
import org.galvirio.ccs.subsystem.refrig.ThermalMain
import org.galvirio.ccs.subsystem.refrig.TrimHeaterControl

// The thermal agent on the stand-ins: the cryo and cold trim heaters on their power supply,
// regulated from the cryocooler's cold head, and the camera's bulk power state.
def pic = [gain: 1.0, timeConst: 60.0, smoothTime: 10.0, awGain: 0.5, basePower: 0.0, tolerance: 1.0,
           maxOutput: 20.0, tempLimit: 40.0, tempDeadband: 2.0, powerDevc: "heaters", tempChans: ["coldHead"]]

main (ThermalMain) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    bpfSource (BulkPowerStateSource)
    cryo (AVCCryoDevice, serialdev: "/dev/ttyS1", p_gain: 1.0, i_gain: 0.1, d_gain: 0.0) {
        coldHead (Channel, hwChan: 0, units: "C", description: "Cold-head temperature")
    }
    heaters (SimHeaterSupply) {
        cryoPower (Channel, hwChan: 0, units: "W", description: "Cryo trim heater power")
        coldPower (Channel, hwChan: 1, units: "W", description: "Cold trim heater power")
    }
    Cryo (TrimHeaterControl, powerChan: 0, *:pic)
    Cold (TrimHeaterControl, powerChan: 1, *:pic)
}
