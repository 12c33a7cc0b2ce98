import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.refrig.PlcTestMain
import org.galvirio.ccs.subsystem.refrig.ProtPlutoDevice

// The chiller PLC test agent, on the stand-in PLC.
main (PlcTestMain) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    plc (ProtPlutoDevice, node: "localhost")
}
