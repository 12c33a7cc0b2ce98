import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl
import org.galvirio.ccs.subsystem.common.devices.refrigeration.AVCCryoDevice
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorr84Device

// The common devices on their stand-ins: a turbo pump, a cryocooler and a MAQ20 system with an
// analog output and a PWM output, read by a monitor.
main (Subsystem, "common-devices", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 5000)
    turbo (TwisTorr84Device, devcId: "/dev/ttyS0", model304: false, lowSpeedMode: false, waterCooling: false,
            ventValveByCmnd: false, interlockType: false, softStartMode: true, activeStopMode: false) {
        status (Channel, type: "Numeric", subtype: "STATUS", description: "Pump status")
        running (Channel, type: "Bool", subtype: "START_STOP", description: "Pump started")
    }
    cryo (AVCCryoDevice, serialdev: "/dev/ttyS1", p_gain: 1.0, i_gain: 0.1, d_gain: 0.0) {
        coldHead (Channel, hwChan: 0, units: "C", description: "Cold-head temperature")
        power (Channel, hwChan: 3, units: "W", description: "Cooler power")
    }
    maq20 (Maq20Device, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:PWM:NONE"]) {
        analogOut (Maq20AnalogControl, modIndex: 0, ranges: ["0-10V", "+-10V"])
        fan (Maq20PWMControl, modIndex: 1, funcIndex: 0, frequency: 100.0)
        out0 (Channel, type: "0", hwChan: 0, units: "V", description: "Analog output 0")
        fanPeriod (Channel, type: "1", subtype: "0", hwChan: 0, units: "us", description: "Fan PWM period")
    }
}
