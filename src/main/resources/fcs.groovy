import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp
import org.galvirio.ccs.subsystems.fcs.AutochangerThreeOnlineClamps
import org.galvirio.ccs.subsystems.fcs.AutochangerTruck
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches
import org.galvirio.ccs.subsystems.fcs.CarouselClamp
import org.galvirio.ccs.subsystems.fcs.CarouselClampSensor
import org.galvirio.ccs.subsystems.fcs.CarouselSocket
import org.galvirio.ccs.subsystems.fcs.ComplementarySensors
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.FcsMain
import org.galvirio.ccs.subsystems.fcs.Filter
import org.galvirio.ccs.subsystems.fcs.FilterIdentificator
import org.galvirio.ccs.subsystems.fcs.FilterManager
import org.galvirio.ccs.subsystems.fcs.LoaderCarrier
import org.galvirio.ccs.subsystems.fcs.LoaderClamp
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochanger
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerLinearRailController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerPlutoGateway
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerTwoTrucks
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanCBXAI420
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenSeneca4RTD
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenStrainGauge
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarousel
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuEPOSController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoader
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderCanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderCarrierController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderPlutoGateway
import org.galvirio.ccs.subsystems.fcs.simulation.SimuTTC580

// The whole filter changer in simulation: the autochanger (as Autochanger.groovy), the carousel
// (as Carousel.groovy) and the loader (as Loader.groovy) under one FcsMain, agent "fcs". The
// loader's devices sit under its own CAN proxy; the other devices are reached by tcpProxy.
def gateway = "acSensorsGateway"
def sensorPair = { String name, int byteNumero, int inputNumero ->
    "${name}Sensor" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero)
    "${name}SensorC" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero + 1)
    "${name}Sensors" (ComplementarySensors, sensor: ref("${name}Sensor"), sensorC: ref("${name}SensorC"))
}
def loaderSensor = { String name, int byteNumero, int inputNumero ->
    "${name}" (DigitalSensor, deviceName: "loaderPlutoGateway", byteNumero: byteNumero, inputNumero: inputNumero)
}

main (FcsMain, "fcs") {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
        proximitySensorsDevice (SimuCanCBXAI420, nodeID: 0x32)
        onlineStrainGauge (SimuCanOpenStrainGauge, nodeID: 0x34)
        tempSensorsDevice2 (SimuCanOpenSeneca4RTD, nodeID: 0x36)
    }

    // The autochanger.
    acSensorsGateway (SimuAutochangerPlutoGateway, nodeID: 0x3E)
    acTruckXminusController (SimuAutochangerLinearRailController, nodeID: 0x2B, encoderRibbonMinValue: 0)
    acTruckXplusController (SimuAutochangerLinearRailController, nodeID: 0x2C, encoderRibbonMinValue: 0)
    latchXminusController (SimuEPOSController, nodeID: 0x2D)
    latchXplusController (SimuEPOSController, nodeID: 0x2F)
    onlineClampXminusController (SimuEPOSController, nodeID: 0x30)
    onlineClampXplusController (SimuEPOSController, nodeID: 0x31)
    onlineClampYminusController (SimuEPOSController, nodeID: 0x33)
    ["Xminus", "Xplus"].eachWithIndex { side, b ->
        sensorPair("truck${side}Handoff", b, 0)
        sensorPair("truck${side}Online", b, 2)
        sensorPair("truck${side}Standby", b, 4)
        "truck${side}" (AutochangerTruck, handoffSensors: ref("truck${side}HandoffSensors"),
                onlineSensors: ref("truck${side}OnlineSensors"), standbySensors: ref("truck${side}StandbySensors"))
        sensorPair("latch${side}Lock", 3 + b, 0)
        sensorPair("latch${side}Unlock", 3 + b, 2)
        sensorPair("latch${side}FilterEngaged", 3 + b, 4)
    }
    for (i in 0..5) {
        "filterID${i}" (DigitalSensor, deviceName: gateway, byteNumero: 2, inputNumero: i)
    }
    ["Xminus", "Xplus", "Yminus"].eachWithIndex { side, c ->
        sensorPair("onlineClamp${side}Close", 5 + c.intdiv(2), 4 * (c % 2))
        sensorPair("onlineClamp${side}Open", 5 + c.intdiv(2), 4 * (c % 2) + 2)
        "onlineClamp${side}" (AutochangerOnlineClamp, ref("onlineClamp${side}Controller"),
                ref("onlineClamp${side}CloseSensors"), ref("onlineClamp${side}OpenSensors"))
    }
    autochangerTrucks (SimuAutochangerTwoTrucks, ref("truckXminus"), ref("truckXplus"),
            ref("acTruckXminusController"), ref("acTruckXplusController"))
    latches (AutochangerTwoLatches, latchXminusController: ref("latchXminusController"), latchXplusController: ref("latchXplusController"),
            lockXminusSensors: ref("latchXminusLockSensors"), unlockXminusSensors: ref("latchXminusUnlockSensors"),
            filterEngagedXminusSensors: ref("latchXminusFilterEngagedSensors"),
            lockXplusSensors: ref("latchXplusLockSensors"), unlockXplusSensors: ref("latchXplusUnlockSensors"),
            filterEngagedXplusSensors: ref("latchXplusFilterEngagedSensors"))
    onlineClamps (AutochangerThreeOnlineClamps, ref("onlineClampXminus"), ref("onlineClampXplus"), ref("onlineClampYminus"))
    filterIdentificator (FilterIdentificator, filterIDSensors: (0..5).collect { ref("filterID$it") })
    autochanger (SimuAutochanger, waitTimeForBrakeLR: 0, waitTimeForProtectionSystem: 0)

    // The carousel.
    carouselController (SimuCarouselController, nodeID: 0x22)
    clampXminusController (SimuCarouselClampController, nodeID: 0x28)
    clampXplusController (SimuCarouselClampController, nodeID: 0x29)
    hyttc580 (SimuTTC580, nodeID: 0x3B)
    carousel (SimuCarousel)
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

    // The loader.
    loaderTcpProxy (SimuLoaderCanOpenProxy) {
        canInterface (SimuCanOpenInterface)
        loaderPlutoGateway (SimuLoaderPlutoGateway, nodeID: 0x3F)
        carrierController (SimuLoaderCarrierController, nodeID: 0x2A)
        hooksController (SimuLoaderClampController, nodeID: 0x35)
    }
    loaderSensor("carrierHandoff", 0, 0)
    loaderSensor("carrierStorage", 0, 1)
    loaderSensor("carrierEngaged", 0, 2)
    loaderSensor("hooksOpen", 0, 3)
    loaderSensor("hooksClosed", 0, 4)
    loaderSensor("hooksClamped", 0, 5)
    loaderSensor("filterPresence", 1, 0)
    loaderSensor("connectedOnCamera", 1, 1)
    loaderSensor("carrierMotionAllowed", 1, 2)
    loaderSensor("hooksMotionAllowed", 1, 3)
    carrier (LoaderCarrier, controller: ref("loaderTcpProxy/carrierController"), handoffSensor: ref("carrierHandoff"),
            storageSensor: ref("carrierStorage"), engagedSensor: ref("carrierEngaged"))
    hooks (LoaderClamp, controller: ref("loaderTcpProxy/hooksController"), openSensor: ref("hooksOpen"),
            closedSensor: ref("hooksClosed"), clampedSensor: ref("hooksClamped"))
    loader (SimuLoader, filterPresenceSensor: ref("filterPresence"), connectedOnCameraSensor: ref("connectedOnCamera"),
            carrierMotionAllowedSensor: ref("carrierMotionAllowed"), hooksMotionAllowedSensor: ref("hooksMotionAllowed"))
}
