// The examples of 027 as one subsystem of the older module generation: a signal generator
// whose values Signal_e01 publishes as "MySignal" and WriterArray as "ArraySignal" (by tens),
// a temperature module with its simulated driver, the state commands of StatusManager, and
// main_e03, which raises the signal's DC level by the size of each negative value published.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.common.SignalGenerator
import org.galvirio.ccs.example.e01.Signal_e01
import org.galvirio.ccs.example.SendArray.WriterArray
import org.galvirio.ccs.example.ioc.ManageTemperature
import org.galvirio.ccs.example.ioc.SimuTemp
import org.galvirio.ccs.example.status.StatusManager
import org.galvirio.ccs.example.e02.main_e03

main (Subsystem, "example", AgentInfo.AgentType.WORKER) {
    signal (SignalGenerator, frequency: 0.1, amplitude: 2.0, dc: -1.0, output: "signal")
    e01 (Signal_e01, input: "signal")
    array (WriterArray, input: "signal")
    simuTemp (SimuTemp)
    temperature (ManageTemperature, aDriver: ref("simuTemp"))
    status (StatusManager)
    e03 (main_e03)
}
