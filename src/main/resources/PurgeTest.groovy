import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.stubs.utility.SwitchBox
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl
import org.galvirio.ccs.subsystem.utility.Maq20Device
import org.galvirio.ccs.subsystem.utility.Maq20DevicePT
import org.galvirio.ccs.subsystem.utility.PurgeTestMain
import org.galvirio.ccs.subsystem.utility.VpcControlPT

// The purge test system on the stand-ins: the BFR relay board and the two PDUs (SwitchBox), the
// MAQ20 system driving the valves, the simulated heater and the three fans, and an RTD module
// reading the temperatures of the fan and VPC loops.
def loop = [gain: 0.05, timeConst: 120.0, smoothTime: 30.0, awGain: 1.0, baseDuty: 0.5, tolerance: 0.1]

main (PurgeTestMain, mpcFan: "mpcFan", vpcFan: "vpcFan", utFan: "utFan") {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 5000)
    bfr (SwitchBox, type: 0)
    pdu24 (SwitchBox, type: 1)
    pdu48 (SwitchBox, type: 2)
    maq (Maq20DevicePT, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:PWM:PWM", "DIOL:S0003:PWM:NONE"],
            valveChans: [0, 1], simHeaterChan: 2, outputRange: "0-10V") {
        mpcPwm (Maq20PWMControl, modIndex: 1, funcIndex: 0, frequency: 100.0)
        vpcPwm (Maq20PWMControl, modIndex: 1, funcIndex: 1, frequency: 100.0)
        utPwm (Maq20PWMControl, modIndex: 2, funcIndex: 0, frequency: 100.0)
        utValve (Channel, type: "0", hwChan: 0, units: "V", description: "UT valve drive")
        vpcValve (Channel, type: "0", hwChan: 1, units: "V", description: "VPC valve drive")
        simHeater (Channel, type: "0", hwChan: 2, units: "V", description: "Simulated heater drive")
    }
    temps (Maq20Device, node: "localhost", modules: ["RTD:S0004"]) {
        ambient (Channel, type: "0", subtype: "R200", hwChan: 0, units: "C", description: "Ambient temperature")
        mpcTemp (Channel, type: "0", subtype: "R200", hwChan: 1, units: "C", description: "MPC temperature")
        vpcTemp1 (Channel, type: "0", subtype: "R200", hwChan: 2, units: "C", description: "VPC temperature 1")
        vpcTemp2 (Channel, type: "0", subtype: "R200", hwChan: 3, units: "C", description: "VPC temperature 2")
        utTemp (Channel, type: "0", subtype: "R200", hwChan: 4, units: "C", description: "UT temperature")
    }
    mpcFan (FanPIControl, fan: ref("maq/mpcPwm"), refTempChans: [ref("temps/ambient")],
            ctrlTempChans: [ref("temps/mpcTemp")], ctrlTempWeights: [1.0], *:loop)
    vpcFan (FanPIControl, fan: ref("maq/vpcPwm"), refTempChans: [], ctrlTempChans: [], ctrlTempWeights: [])
    utFan (FanPIControl, fan: ref("maq/utPwm"), refTempChans: [ref("temps/ambient")],
            ctrlTempChans: [ref("temps/utTemp")], ctrlTempWeights: [1.0], *:loop)
    vpc (VpcControlPT, ctrlTempChans: [ref("temps/vpcTemp1"), ref("temps/vpcTemp2")], refTempChan: ref("temps/ambient"))
}
