import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl
import org.galvirio.ccs.subsystem.common.devices.refrigeration.AVCCryoDevice
import org.galvirio.ccs.subsystem.pathfinder.CryoTurboDevice
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl
import org.galvirio.ccs.subsystem.pathfinder.IonPumpControl
import org.galvirio.ccs.subsystem.pathfinder.IonPumpDevice
import org.galvirio.ccs.subsystem.pathfinder.Maq20DevicePF
import org.galvirio.ccs.subsystem.pathfinder.Mks9xxDevice
import org.galvirio.ccs.subsystem.pathfinder.PathfinderSubsystem
import org.galvirio.ccs.subsystem.pathfinder.TrimHeaterControl
import org.galvirio.ccs.subsystem.pathfinder.VacPlutoDevice

// The PathFinder agent on the stand-ins: its vacuum PLC, turbo pump (switch 1; its speed is read
// as its rotor frequency setting, in rpm), ion pump (switch 2, channel 0), gate valve (switch 3,
// on the PLC), gauges on the PathFinder (Mks00), the turbo (Mks01) and the foreline, two
// cryocoolers, the MAQ20 system with the trim heaters' and the water valve's 4-20 mA outputs and
// the utility trunk fan's PWM output, the two trim heaters and the fan's loop.
main (PathfinderSubsystem, pressTurboLow: 1.0, pressForelineLow: 0.5, pressDiffLow: 0.1, pressDiffHigh: 1.0,
        pressIonOff: 1.0e-3, pressIonEnable: 1.0e-4, pressVacuum: 1.0e-5,
        pressChan1: "pfPressure", turboPressChan: "turboPressure", forelinePressChan: "forelinePressure",
        turboSpeedChan: "turboSpeed", switches: [1, 2, 3], utFan: ref("utFan"), utFanSpeed: ref("maq20/utFanLowTime")) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    plc (VacPlutoDevice, node: "localhost")
    turbo (CryoTurboDevice, devcId: "/dev/ttyPfTurbo", model304: false, lowSpeedMode: false, waterCooling: false,
            ventValveByCmnd: false, interlockType: false, softStartMode: true, activeStopMode: false) {
        turboSpeed (Channel, type: "Numeric", subtype: "ROTFREQ_SET", scale: 60.0, units: "rpm", description: "Turbo pump speed")
    }
    ionPump (IonPumpDevice, ipAddr: "localhost") {
        ip0 (IonPumpControl, hwChan: 0, voltage: 5500.0, current: 0.01, power: 30.0)
        ionPumpVoltage (Channel, hwChan: 0, type: "VOLTAGE", units: "V", description: "Ion pump voltage")
    }
    Mks00 (Mks9xxDevice, devcId: "/dev/ttyPfMks0") {
        pfPressure (Channel, hwChan: 0, units: "Torr", description: "PathFinder pressure")
    }
    Mks01 (Mks9xxDevice, devcId: "/dev/ttyPfMks1") {
        turboPressure (Channel, hwChan: 0, units: "Torr", description: "Turbo pump pressure")
    }
    MksForeline (Mks9xxDevice, devcId: "/dev/ttyPfMks2") {
        forelinePressure (Channel, hwChan: 0, units: "Torr", description: "Foreline pressure")
    }
    cryo (AVCCryoDevice, serialdev: "/dev/ttyPfCryo", p_gain: 1.0, i_gain: 0.1, d_gain: 0.0) {
        cryoTemp (Channel, hwChan: 0, units: "C", description: "Cryo cold-head temperature")
    }
    cold (AVCCryoDevice, serialdev: "/dev/ttyPfCold", p_gain: 1.0, i_gain: 0.1, d_gain: 0.0) {
        coldTemp (Channel, hwChan: 0, units: "C", description: "Cold cold-head temperature")
    }
    maq20 (Maq20DevicePF, node: "localhost", modules: ["VO:S0001", "DIOL:S0002:PWM:NONE"]) {
        outputs (Maq20AnalogControl, modIndex: 0, ranges: ["4-20mA", "4-20mA", "4-20mA"])
        fanPwm (Maq20PWMControl, modIndex: 1, funcIndex: 0, frequency: 100.0)
        heater0Level (Channel, type: "0", hwChan: 0, units: "mA", description: "Trim heater 0 control current")
        heater1Level (Channel, type: "0", hwChan: 1, units: "mA", description: "Trim heater 1 control current")
        utFanLowTime (Channel, type: "1", subtype: "0", hwChan: 1, units: "us", description: "Fan PWM low time")
    }
    heater0 (TrimHeaterControl, powerChan: 0, gain: 0.05, timeConst: 120.0, tempChans: [ref("cryo/cryoTemp")])
    heater1 (TrimHeaterControl, powerChan: 1, gain: 0.05, timeConst: 120.0, tempChans: [ref("cold/coldTemp")])
    utFan (FanPIControl, fan: ref("maq20/fanPwm"), refTempChans: [ref("cold/coldTemp")], ctrlTempChans: [ref("cryo/cryoTemp")],
            ctrlTempWeights: [1.0], gain: 0.1, timeConst: 60.0, smoothTime: 10.0, awGain: 0.5, baseDuty: 0.5, tolerance: 0.1)
}
