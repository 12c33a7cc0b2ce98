import org.galvirio.ccs.subsystems.fcs.CarouselClamp
import org.galvirio.ccs.subsystems.fcs.CarouselMain
import org.galvirio.ccs.subsystems.fcs.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampFilterPresenceSensor
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselStandalonePlutoGateway
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftCarousel
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuCarouselClampFilterPresenceSensor as SftFilterPresenceSensor

// The single-filter-test carousel in simulation, with four sockets (socket1 at STANDBY), each
// holding a filter, their clamps reading their sensors as the single-filter test's do, on the
// analog module ai814 (inputs 0 to 3, shared by the sockets); and the clamp clampXminus alone,
// with the older clamps' bounds and sensors, on inputs 4 and 5. Whether the autochanger holds the
// filter comes from the gateway.
main (CarouselMain, "testSftCarouselClamp") {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    ai814 (SimuCanOpenADC, nodeID: 0x31)
    carouselController (SimuCarouselController, nodeID: 0x22)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    fakePlutoGateway (SimuCarouselStandalonePlutoGateway, nodeID: 0x3C)
    autochangerHoldingFilter (DigitalSensor, deviceName: "fakePlutoGateway", byteNumero: 0, inputNumero: 0)
    clampXminus (CarouselClamp, controller: ref("clampXminusController"), lockSensor: ref("clampXminus/lockSensorXminus"),
            filterPresenceSensor: ref("clampXminus/filterPresenceXminus"), currentToUnlock: 1500,
            lockSensorValueA: 5000, lockSensorValueB: 28800, lockSensorMaxValue: 32000,
            filterPresenceOffset1: 1500, filterPresenceOffset2: 24400, filterPresenceValueB: 24400, filterPresenceValueC: 32000) {
        lockSensorXminus (SimuCarouselClampLockSensor, ref("ai814"), 4)
        filterPresenceXminus (SimuCarouselClampFilterPresenceSensor, ref("ai814"), 5)
    }
    carousel (SftCarousel, autochangerHoldingFilterSensor: ref("autochangerHoldingFilter")) {
        for (i in 1..4) {
            "socket$i" (CarouselSocket, id: i, standbyPosition: (i - 1) * 1090000,
                    clampXminus: ref("carousel/socket$i/clampXminus$i"), clampXplus: ref("carousel/socket$i/clampXplus$i")) {
                ["Xminus", "Xplus"].eachWithIndex { side, n ->
                    "clamp$side$i" (CarouselClamp, side: side, socketId: i, controller: ref("clamp${side}Controller"),
                            lockSensor: ref("carousel/socket$i/clamp$side$i/lockSensor$side$i"),
                            filterPresenceSensor: ref("carousel/socket$i/clamp$side$i/filterPresence$side$i")) {
                        "lockSensor$side$i" (SimuCarouselClampLockSensor, ref("ai814"), 2 * n)
                        "filterPresence$side$i" (SftFilterPresenceSensor, ref("ai814"), 2 * n + 1)
                    }
                }
            }
        }
    }
}
