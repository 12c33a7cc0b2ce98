import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl
import org.galvirio.ccs.subsystem.utility.AuxTest
import org.galvirio.ccs.subsystem.utility.Maq20Device as RtdMaq20Device

// The aux test fan on the stand-ins: a fan on a MAQ20 PWM output, run at a set speed or by a PI
// loop on the temperatures read by an RTD module.
main (Subsystem, "auxtest", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 5000)
    maq (Maq20Device, node: "localhost", modules: ["DIOL:S0002:PWM:NONE"]) {
        fanPwm (Maq20PWMControl, modIndex: 0, funcIndex: 0, frequency: 100.0)
    }
    temps (RtdMaq20Device, node: "localhost", modules: ["RTD:S0004"]) {
        ambient (Channel, type: "0", subtype: "R200", hwChan: 0, units: "C", description: "Ambient temperature")
        cold (Channel, type: "0", subtype: "R200", hwChan: 1, units: "C", description: "Cold plate temperature")
    }
    aux (AuxTest) {
        fan (FanPIControl, fan: ref("maq/fanPwm"), refTempChans: [ref("temps/ambient")], ctrlTempChans: [ref("temps/cold")],
                ctrlTempWeights: [1.0], gain: 0.05, timeConst: 120.0, smoothTime: 30.0, awGain: 1.0, baseDuty: 0.5, tolerance: 0.1)
    }
}
