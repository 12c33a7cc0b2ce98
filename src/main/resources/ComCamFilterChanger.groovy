import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.comcam.filterchanger.NanotecPD4NDevice

// The ComCam filter changer's stepper controller (a Nanotec PD4N on a serial port), its encoder
// and temperature monitored. Speeds and ramps are for step mode 2 (100 steps a mm).
main (Subsystem, "comcam-fcs", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    pd4n (NanotecPD4NDevice, devcId: "pd4n0", iPhase: 50, iPhaseStill: 20, stepMode: 2, backOff: true,
            reverseClearance: 0, rampType: 0, quickRamp: 10000, stepFreq: 1000, minStepFreq: 100,
            accelRamp: 2000, brakeRamp: 0, maxJerkAccel: 1, maxJerkBrake: 1, maxRampTime: 2.0) {
        encoder (Channel, type: "READ_ENCODER", units: "steps", description: "Motor encoder position")
        temperature (Channel, type: "TEMPERATURE", units: "C", description: "Motor temperature", limitHi: 70.0)
    }
}
