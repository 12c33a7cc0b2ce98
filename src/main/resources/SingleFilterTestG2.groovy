import org.galvirio.ccs.subsystems.fcs.CarouselClampModule
import org.galvirio.ccs.subsystems.fcs.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.Filter
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftAutoChangerModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftCarouselModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftFilterLatch
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftMainModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuCarouselClampFilterPresenceSensor
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuCompactIOModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuLatchActuator
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SimuTruckMotorModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.TruckModule

// The single-filter test bench of the mid generation, in simulation (agent
// single-filter-test-g2): the bench of single-filter-test__simulation under SftMainModule, its
// carousel SftCarouselModule (clamps clampXminus and clampXplus), its autochanger
// SftAutoChangerModule, its trucks moved by SimuTruckMotorModule, which sets the sensors at the
// trucks' arrival (standby after the full travel time, standback after a tenth of it).
main (SftMainModule, null, name: "single-filter-test-g2") {
    dummyFilter (Filter, filterID: 1)
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    ai814 (SimuCanOpenADC, nodeID: 0x31)
    railsSensorsDIO (SimuCompactIOModule, 0x40, "rails", hexaValue: 0x50)
    filterSensorsDIO (SimuCompactIOModule, 0x41, "latches", hexaValue: 0x12)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    carousel (SftCarouselModule) {
        socket1 (CarouselSocket, id: 1, clampXminus: ref("carousel/socket1/clampXminus"), clampXplus: ref("carousel/socket1/clampXplus")) {
            ["Xminus", "Xplus"].eachWithIndex { side, i ->
                "clamp${side}" (CarouselClampModule, side: side, socketId: 1, controller: ref("clamp${side}Controller"),
                        lockSensor: ref("carousel/socket1/clamp${side}/lockSensor${side}1"),
                        filterPresenceSensor: ref("carousel/socket1/clamp${side}/filterPresence${side}1")) {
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
    sftTrucksMotor (SimuTruckMotorModule)
    autochanger (SftAutoChangerModule, ref("latchXminus"), ref("latchXplus"), ref("truckXminus"), ref("truckXplus"),
            "railsSensorsDIO", "filterSensorsDIO", ref("sftTrucksMotor"))
}
