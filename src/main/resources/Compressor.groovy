import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.stubs.refrig.SimHeaterSupply
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device
import org.galvirio.ccs.subsystem.common.devices.refrigeration.AVCCryoDevice
import org.galvirio.ccs.subsystem.refrig.A1000Device
import org.galvirio.ccs.subsystem.refrig.ProtPlutoDevice
import org.galvirio.ccs.subsystem.refrig.SimMaq20DiscControl
import org.galvirio.ccs.subsystem.refrig.SimMaq20PulseControl
import org.galvirio.ccs.subsystem.refrig.TrimHeaterControl

// A compressor's devices on their stand-ins: its drive, its protection PLC, a MAQ20 system with
// the cabinet lights and a pulse counter, and a trim heater on its power supply, regulated from
// the drive's and the cryocooler's temperatures.
main (Subsystem, "compressor", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    cold1 (A1000Device, devcName: "/dev/ttyUSB0", compressorName: "cold1") {
        frequency (Channel, hwChan: 0, units: "Hz", description: "Drive output frequency")
        current (Channel, hwChan: 1, units: "A", description: "Drive output current")
        voltage (Channel, hwChan: 2, units: "V", description: "Drive output voltage")
        temperature (Channel, hwChan: 3, units: "C", description: "Drive temperature")
    }
    plc (ProtPlutoDevice, node: "localhost") {
        compressorSwitch (Channel, hwChan: 0, description: "Compressor power switch")
    }
    maq20 (Maq20Device, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:PULSE:NONE"]) {
        lights (SimMaq20DiscControl, modIndex: 1)
        pulses (SimMaq20PulseControl, modIndex: 1, funcIndex: 0)
    }
    cryo (AVCCryoDevice, serialdev: "/dev/ttyS1", p_gain: 1.0, i_gain: 0.1, d_gain: 0.0) {
        coldHead (Channel, hwChan: 0, units: "C", description: "Cold-head temperature")
    }
    heaters (SimHeaterSupply) {
        trimPower (Channel, hwChan: 0, units: "W", description: "Trim heater power")
    }
    trim (TrimHeaterControl, powerDevc: "heaters", powerChan: 0, tempChans: ["temperature", "coldHead"],
            gain: 1.0, timeConst: 60.0, smoothTime: 10.0, awGain: 0.5, basePower: 0.0, tolerance: 1.0,
            maxOutput: 20.0, tempLimit: 60.0, tempDeadband: 2.0)
}
