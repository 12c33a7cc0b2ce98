import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.stubs.utility.SwitchBox
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl
import org.galvirio.ccs.subsystem.utility.Maq20Device
import org.galvirio.ccs.subsystem.utility.Maq20DevicePT
import org.galvirio.ccs.subsystem.utility.UTTestMain

// The UT test system on the stand-ins: the BFR relay board and the two PDUs (SwitchBox), the
// MAQ20 system driving the UT valve and fan, and an RTD module reading the fan loop's temperatures.
main (UTTestMain, utFan: "utFan") {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 5000)
    bfr (SwitchBox, type: 0)
    pdu24 (SwitchBox, type: 1)
    pdu48 (SwitchBox, type: 2)
    maq (Maq20DevicePT, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:PWM:NONE"], valveChans: [0], outputRange: "0-10V") {
        utPwm (Maq20PWMControl, modIndex: 1, funcIndex: 0, frequency: 100.0)
        utValve (Channel, type: "0", hwChan: 0, units: "V", description: "UT valve drive")
    }
    temps (Maq20Device, node: "localhost", modules: ["RTD:S0004"]) {
        ambient (Channel, type: "0", subtype: "R200", hwChan: 0, units: "C", description: "Ambient temperature")
        utTemp (Channel, type: "0", subtype: "R200", hwChan: 4, units: "C", description: "UT temperature")
    }
    utFan (FanPIControl, fan: ref("maq/utPwm"), refTempChans: [ref("temps/ambient")], ctrlTempChans: [ref("temps/utTemp")],
            ctrlTempWeights: [1.0], gain: 0.05, timeConst: 120.0, smoothTime: 30.0, awGain: 1.0, baseDuty: 0.5, tolerance: 0.1)
}
