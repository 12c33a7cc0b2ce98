import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.utility.Maq20Device
import org.galvirio.ccs.subsystem.utility.Maq20PWMControl

// The older MAQ20 device on the stand-in: an analog output module and a discrete module whose
// function 0 is a PWM output and function 1 a pulse input wired to it, read by a monitor.
main (Subsystem, "maq20-old", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 5000)
    maq (Maq20Device, node: "localhost", modules: ["VO:S0001", "DIOL:S0003:PWM:PULSE"]) {
        pwm (Maq20PWMControl, type: "1:0", frequency: 100.0, dutyCycle1: 0.5)
        out0 (Channel, type: "0", subtype: "VPM10", hwChan: 0, units: "V", description: "Analog output 0")
        pwmPeriod (Channel, type: "1", subtype: "0", hwChan: 0, units: "us", description: "PWM period")
        pulseFreq (Channel, type: "1", subtype: "1", hwChan: 0, units: "Hz", description: "Pulse input frequency")
        pulseRpm (Channel, type: "1", subtype: "1", hwChan: 2, units: "rpm", description: "Pulse input speed")
    }
}
