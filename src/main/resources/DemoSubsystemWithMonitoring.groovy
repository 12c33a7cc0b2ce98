import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.demo.main.DemoDerivedChannel
import org.galvirio.ccs.subsystem.dracal.DracalDevice

// The demo subsystem with a monitor: two channels read from the example sensor script, and
// their sum, which raises an alert while it is above its high limit.
main (Subsystem, "demo-monitoring", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 200, publishPeriod: 1000)
    sensor (DracalDevice, dracalScriptArguments: "-i <channels> -I 200") {
        a (Channel, hwChan: 1, description: "first reading")
        b (Channel, hwChan: 2, description: "second reading")
    }
    sum (DemoDerivedChannel, ch1: ref("sensor/a"), ch2: ref("sensor/b"), limitHi: 16.0, dbandHi: 4.0,
            description: "sum of the two readings")
}
