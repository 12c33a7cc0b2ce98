import org.galvirio.ccs.subsystems.fcs.CarouselClamp
import org.galvirio.ccs.subsystems.fcs.CarouselClampSensor
import org.galvirio.ccs.subsystems.fcs.CarouselMain
import org.galvirio.ccs.subsystems.fcs.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.Filter
import org.galvirio.ccs.subsystems.fcs.FilterManager
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarousel
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselStandalonePlutoGateway
import org.galvirio.ccs.subsystems.fcs.simulation.SimuTTC580

// The carousel alone, in simulation: five sockets of two clamps, each holding a filter.
main (CarouselMain, "carousel") {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    carouselController (SimuCarouselController, nodeID: 0x22)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    hyttc580 (SimuTTC580, nodeID: 0x3B)
    fakePlutoGateway (SimuCarouselStandalonePlutoGateway, nodeID: 0x3C)
    autochangerHoldingFilter (DigitalSensor, deviceName: "fakePlutoGateway", byteNumero: 0, inputNumero: 0)
    carousel (SimuCarousel, autochangerHoldingFilterSensor: ref("autochangerHoldingFilter"))
    for (i in 1..5) {
        for (side in ["Xminus", "Xplus"]) {
            "lockSensor${side}${i}" (CarouselClampSensor)
            "filterPresence${side}${i}" (CarouselClampSensor)
            "clamp${side}${i}" (CarouselClamp, controller: ref("clamp${side}Controller"),
                    lockSensor: ref("lockSensor${side}${i}"), filterPresenceSensor: ref("filterPresence${side}${i}"))
        }
        "socket${i}" (CarouselSocket, id: i, standbyPosition: (i - 1) * 872000,
                clampXminus: ref("clampXminus${i}"), clampXplus: ref("clampXplus${i}"))
    }
    filterManager (FilterManager) {
        filterU (Filter, filterID: 2, family: "U", weight: 1.5, socketName: "socket1")
        filterG (Filter, filterID: 7, family: "G", weight: 1.5, socketName: "socket2")
        filterR (Filter, filterID: 15, family: "R", weight: 1.5, socketName: "socket3")
        filterI (Filter, filterID: 21, family: "I", weight: 1.5, socketName: "socket4")
        filterZ (Filter, filterID: 29, family: "Z", weight: 1.5, socketName: "socket5")
    }
}
