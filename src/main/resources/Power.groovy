import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.power.MainPower
import org.galvirio.ccs.subsystem.power.N6487Device
import org.galvirio.ccs.subsystem.power.PowerControl

// A power agent over two Keithley supplies (stand-ins), each with one output; the monitor reads
// their output voltages and currents.
main (Subsystem, "power", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 10000)
    pwr (MainPower) {
        [ps0: 12.0, ps1: 5.0].each { ps, setting ->
            "$ps" (N6487Device, devcId: "/dev/tty-$ps") {
                out (PowerControl, hwChan: 0, voltage: setting, current: 0.05, onDelay: 0.0, offDelay: 0.0)
                volts (Channel, type: "VOLTAGE", hwChan: 0, units: "V", description: "Output voltage")
                amps (Channel, type: "CURRENT", hwChan: 0, units: "A", description: "Output current")
            }
        }
    }
}
