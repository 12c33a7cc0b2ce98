import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.pathfinder.HexValve
import org.galvirio.ccs.subsystem.pathfinder.HexValveMain
import org.galvirio.ccs.subsystem.pathfinder.ValveMaq20Device
import org.galvirio.ccs.subsystem.refrig.constants.HexValves

// The heat exchanger valve agent on the stand-ins: the 18 valves (PVC1L...) on the lines of a
// MAQ20 discrete module, valve n opened by output line n, its limit switches on input lines n
// (open) and n + 18 (shut).
main (HexValveMain) {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    maq20 (ValveMaq20Device, node: "localhost", modules: ["DIOL:S0002"]) {
        HexValves.valveNameMap.each { valve, n ->
            "$valve" (HexValve, line: n, openLine: n, shutLine: n + 18)
        }
    }
}
