import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.dracal.DracalDevice
import org.galvirio.ccs.subsystem.dracal.DracalSubsystem

// The Dracal agent: a monitor reading two channels from the lines the example script prints.
// The device takes each line's values once, so the script prints twice per update period: every
// update finds a new line.
main (DracalSubsystem) {
    monitor (Monitor, updatePeriod: 500, publishPeriod: 2000)
    sensor (DracalDevice, dracalScriptArguments: "-P Torr -s E22678 -i <channels> -L - -I 250") {
        pressure (Channel, hwChan: 3, units: "Torr", description: "Pressure")
        temperature (Channel, hwChan: 5, units: "C", description: "Temperature", limitHi: 12.0, dbandHi: 2.0)
    }
}
