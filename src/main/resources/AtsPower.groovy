import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.power.ATSPower
import org.galvirio.ccs.subsystem.power.N6487Device
import org.galvirio.ccs.subsystem.power.PowerControl

// The ATS power agent: one Keithley supply (stand-in) for each of its eight REB supplies.
def supplies = [Digital: 6.0, Analog: 8.0, ClockHigh: 16.0, ClockLow: 16.0, OD: 40.0, Heater: 12.0, DPHI: 0.0, HVBias: 0.0]
main (Subsystem, "ats-power", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 10000)
    ats (ATSPower) {
        supplies.eachWithIndex { chan, setting, i ->
            "ps$i" (N6487Device, devcId: "/dev/tty-ats$i") {
                "$chan" (PowerControl, hwChan: 0, voltage: setting, current: 0.02, onDelay: 0.0, offDelay: 0.0)
                "${chan}V" (Channel, type: "VOLTAGE", hwChan: 0, units: "V", description: "$chan voltage")
            }
        }
    }
}
