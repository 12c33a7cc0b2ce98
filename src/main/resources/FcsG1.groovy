import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.stubs.canbridge.CanBridge
import org.galvirio.ccs.subsystems.fcs.AutoChangerModule
import org.galvirio.ccs.subsystems.fcs.CarouselModule
import org.galvirio.ccs.subsystems.fcs.FcsMainModule
import org.galvirio.ccs.subsystems.fcs.Filter
import org.galvirio.ccs.subsystems.fcs.FilterLatchModule
import org.galvirio.ccs.subsystems.fcs.FlipRailModule
import org.galvirio.ccs.subsystems.fcs.drivers.ApcTcpProxy
import org.galvirio.ccs.subsystems.fcs.drivers.CarouselCanOpenProxy
import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.simulation.SimuActuator
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselMotor
import org.galvirio.ccs.subsystems.fcs.simulation.SimuFilterClampModule
import org.galvirio.ccs.subsystems.fcs.simulation.SimuFilterClampXplusModule
import org.galvirio.ccs.subsystems.fcs.simulation.SimuFlipRailActuator
import org.galvirio.ccs.subsystems.fcs.simulation.SimuSensor

// The oldest generation's filter changer, in simulation: the carousel (five sockets 72 degrees
// apart, each at standby when the carousel has turned it to angle 0, with two simulated clamps;
// its motor, latch and clamp actuators), the autochanger and its flip rail, filters U, G, R, I
// and Z in sockets 0 to 4 and Y out of the camera; the TCP proxy, the CANopen proxy of the
// carousel, and the stand-in of the CAN bridge that connects to the proxy (nodes 1 and 2).
def port = buildProperties.getProperty("org.galvirio.ccs.fcs.proxy.port", "50000") as int
def clamp = [valueA: 100, valueB: 200, valueC: 300, tickMillis: 250]
def names = ["U", "G", "R", "I", "Z", "Y"]

fcsG1 (Subsystem, "fcs-g1", AgentInfo.AgentType.WORKER) {
    names.eachWithIndex { n, i -> "$n" (Filter, filterID: i + 1) }
    carousel (CarouselModule, nbSockets: 5, carouselMotor: ref("carousel/carouselMotor"), latch: ref("carousel/latch"),
            clampActuatorXminus: ref("carousel/clampActuatorXminus"), clampActuatorXplus: ref("carousel/clampActuatorXplus"),
            sockets: (0..4).collect { ref("carousel/socket$it") }) {
        carouselMotor (SimuCarouselMotor)
        latchActuator (SimuActuator, on: true)
        latchLockSensor (SimuSensor, whenOn: false, actuator: ref("carousel/latchActuator"))
        latchUnlockSensor (SimuSensor, actuator: ref("carousel/latchActuator"))
        latchFilterSensor (SimuSensor)
        latch (FilterLatchModule, actuator: ref("carousel/latchActuator"), lockSensor: ref("carousel/latchLockSensor"),
                unlockSensor: ref("carousel/latchUnlockSensor"), presenceFilterSensor: ref("carousel/latchFilterSensor"))
        clampActuatorXminus (SimuActuator)
        clampActuatorXplus (SimuActuator)
        for (i in 0..4) {
            "clampXminus$i" (SimuFilterClampModule, *: clamp, actuator: ref("carousel/clampActuatorXminus"))
            "clampXplus$i" (SimuFilterClampXplusModule, *: clamp, actuator: ref("carousel/clampActuatorXplus"))
            "socket$i" (CarouselSocket, position: 72 * i, standbyPosition: (360 - 72 * i) % 360,
                    clampXminus: ref("carousel/clampXminus$i"), clampXplus: ref("carousel/clampXplus$i"))
        }
    }
    autochanger (AutoChangerModule)
    fliprail (FlipRailModule, actuator: ref("fliprail/fliprailActuator")) {
        fliprailActuator (SimuFlipRailActuator)
    }
    // initialized after the carousel and the autochanger, whose status it publishes at once
    main (FcsMainModule, filters: names.collectEntries { ["filter$it".toString(), ref(it)] })
    tcpProxy (ApcTcpProxy, portNumber: port)
    carouselProxy (CarouselCanOpenProxy, tcpProxy: ref("tcpProxy"))
    bridge (CanBridge, "CanOpenProxy", port, 1, 2)
}
