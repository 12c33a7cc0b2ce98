import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.fcs.CarouselClamp
import org.galvirio.ccs.subsystems.fcs.CarouselClampSensor
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuTTC580

// The clamps of the carousel's socket 1 on the simulated IO module (TTC580) and clamp controllers.
main (Subsystem, "testCarouselClamp", AgentInfo.AgentType.WORKER) {
    tcpProxy (CanOpenProxy)
    canInterface (SimuCanOpenInterface)
    hyttc580 (SimuTTC580, nodeID: 0x3B)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    for (side in ["Xminus", "Xplus"]) {
        "lockSensor${side}1" (CarouselClampSensor)
        "filterPresence${side}1" (CarouselClampSensor)
        "clamp${side}1" (CarouselClamp, controller: ref("clamp${side}Controller"),
                lockSensor: ref("lockSensor${side}1"), filterPresenceSensor: ref("filterPresence${side}1"))
    }
}
