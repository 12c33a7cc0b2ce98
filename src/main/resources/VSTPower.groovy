import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.power.MainPower
import org.galvirio.ccs.subsystem.power.N6487Device
import org.galvirio.ccs.subsystem.power.PowerControl

// The VST power agent, which the VST power page of FreeHEP Studio shows: one Keithley supply
// (stand-in) of one output.
main (Subsystem, "ccs-vstpower", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 10000)
    pwr (MainPower) {
        ps0 (N6487Device, devcId: "/dev/tty-ccs-vstpower") {
            out (PowerControl, hwChan: 0, voltage: 12.0, current: 0.05, onDelay: 0.0, offDelay: 0.0)
            volts (Channel, type: "VOLTAGE", hwChan: 0, units: "V", description: "Output voltage")
        }
    }
}
