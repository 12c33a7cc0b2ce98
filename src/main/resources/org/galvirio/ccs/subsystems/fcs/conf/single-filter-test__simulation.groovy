import org.galvirio.ccs.subsystems.fcs.CarouselClamp
import org.galvirio.ccs.subsystems.fcs.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.Filter
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftAutoChanger
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftCarousel
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftFilterLatch
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftMain
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuCarouselClampFilterPresenceSensor
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuCompactIO
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuLatchActuator
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuSftTruckMotor
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.TruckModule

// The single-filter test bench in simulation (agent single-filter-test): a carousel of one
// socket, always at STANDBY, whose clamps read their sensors on the analog module ai814 and
// hold the filter at start; the autochanger's trucks (at standback, empty, latches open at start)
// moved by the simulated trucks motor, their rails sensors on railsSensorsDIO (standback
// inputs 4 and 6, standby 5 and 7), the latches' sensors on filterSensorsDIO (lock, unlock,
// filter: inputs 0 to 2 for X-, 3 to 5 for X+), their motors simulated.
main (SftMain, null, name: "single-filter-test") {
    dummyFilter (Filter, filterID: 1)
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    ai814 (SimuCanOpenADC, nodeID: 0x31)
    railsSensorsDIO (SimuCompactIO, 0x40, "rails", hexaValue: 0x50)
    filterSensorsDIO (SimuCompactIO, 0x41, "latches", hexaValue: 0x12)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    carousel (SftCarousel) {
        socket1 (CarouselSocket, id: 1, clampXminus: ref("carousel/socket1/clampXminus1"), clampXplus: ref("carousel/socket1/clampXplus1")) {
            ["Xminus", "Xplus"].eachWithIndex { side, i ->
                "clamp${side}1" (CarouselClamp, side: side, socketId: 1, controller: ref("clamp${side}Controller"),
                        lockSensor: ref("carousel/socket1/clamp${side}1/lockSensor${side}1"),
                        filterPresenceSensor: ref("carousel/socket1/clamp${side}1/filterPresence${side}1")) {
                    "lockSensor${side}1" (SimuCarouselClampLockSensor, ref("ai814"), 2 * i)
                    "filterPresence${side}1" (SimuCarouselClampFilterPresenceSensor, ref("ai814"), 2 * i + 1)
                }
            }
        }
    }
    ["Xminus", "Xplus"].eachWithIndex { side, i ->
        "railSensorStandback${side}" (DigitalSensor, inputNumero: 4 + 2 * i)
        "railSensorStandby${side}" (DigitalSensor, inputNumero: 5 + 2 * i)
        "truck${side}" (TruckModule, ref("railSensorStandback${side}"), ref("railSensorStandby${side}"))
        "lockSensor${side}" (DigitalSensor, inputNumero: 3 * i)
        "unlockSensor${side}" (DigitalSensor, inputNumero: 3 * i + 1)
        "filterPresenceSensor${side}" (DigitalSensor, inputNumero: 3 * i + 2)
        "latchActuator${side}" (SimuLatchActuator, 2.5, 2.5, 0, 10, filterSensorsDIO: ref("filterSensorsDIO"),
                lockInput: 3 * i, unlockInput: 3 * i + 1)
        "latch${side}" (SftFilterLatch, ref("filterSensorsDIO"), ref("lockSensor${side}"), ref("unlockSensor${side}"),
                ref("filterPresenceSensor${side}"), ref("latchActuator${side}"))
    }
    sftTrucksMotor (SimuSftTruckMotor)
    autochanger (SftAutoChanger, ref("latchXminus"), ref("latchXplus"), ref("truckXminus"), ref("truckXplus"),
            "railsSensorsDIO", "filterSensorsDIO", ref("sftTrucksMotor"))
}
