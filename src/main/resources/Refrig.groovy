import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device
import org.galvirio.ccs.subsystem.refrig.A1000Device
import org.galvirio.ccs.subsystem.refrig.CompressorControl
import org.galvirio.ccs.subsystem.refrig.ProtPlutoDevice
import org.galvirio.ccs.subsystem.refrig.RefrigMain
import org.galvirio.ccs.subsystem.refrig.SimMaq20AnalogControl
import org.galvirio.ccs.subsystem.refrig.SimMaq20DiscControl

// The refrigeration agent on the stand-ins: a cold compressor (cold1) with its drive and
// valves, a cryo compressor (cryo1), their protection PLC, and the cabinet lights on a MAQ20
// discrete module.
main (RefrigMain) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    plc (ProtPlutoDevice, node: "localhost")
    maq20 (Maq20Device, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:NONE:NONE"]) {
        lights (SimMaq20DiscControl, modIndex: 1)
    }
    cold1 (CompressorControl, type: 0, index: 0, plcArea: 0) {
        vfd (A1000Device, devcName: "/dev/ttyUSB0") {
            frequency (Channel, hwChan: 0, units: "Hz", description: "Drive output frequency")
            current (Channel, hwChan: 1, units: "A", description: "Drive output current")
            temperature (Channel, hwChan: 3, units: "C", description: "Drive temperature")
        }
        valves (SimMaq20AnalogControl)
    }
    cryo1 (CompressorControl, type: 1, index: 0, plcArea: 5)
}
