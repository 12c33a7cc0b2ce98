import org.galvirio.ccs.subsystems.fcs.AutochangerMain
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp
import org.galvirio.ccs.subsystems.fcs.AutochangerThreeOnlineClamps
import org.galvirio.ccs.subsystems.fcs.AutochangerTruck
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches
import org.galvirio.ccs.subsystems.fcs.ComplementarySensors
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.FilterIdentificator
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochanger
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerLinearRailController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerStandalonePlutoGateway
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerTwoTrucks
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanCBXAI420
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenSeneca4RTD
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenStrainGauge
import org.galvirio.ccs.subsystems.fcs.simulation.SimuEPOSController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuStandbyFilterHolder

// The autochanger alone, in simulation: two trucks on linear rails, two latches, three online
// clamps, and the sensors of its safety-PLC gateway (bytes 0 to 6).
def gateway = "acSensorsGateway"
def sensorPair = { String name, int byteNumero, int inputNumero ->
    "${name}Sensor" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero)
    "${name}SensorC" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero + 1)
    "${name}Sensors" (ComplementarySensors, sensor: ref("${name}Sensor"), sensorC: ref("${name}SensorC"))
}

main (AutochangerMain, "autochanger") {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
        proximitySensorsDevice (SimuCanCBXAI420, nodeID: 0x32)
        onlineStrainGauge (SimuCanOpenStrainGauge, nodeID: 0x34)
        tempSensorsDevice2 (SimuCanOpenSeneca4RTD, nodeID: 0x36)
    }
    acSensorsGateway (SimuAutochangerStandalonePlutoGateway, nodeID: 0x3E)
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
    carouselHoldingFilter (DigitalSensor, deviceName: gateway, byteNumero: 6, inputNumero: 4)
    loaderHoldingFilter (DigitalSensor, deviceName: gateway, byteNumero: 6, inputNumero: 5)
    carousel (SimuStandbyFilterHolder, holdingFilterSensor: ref("carouselHoldingFilter"))

    autochangerTrucks (SimuAutochangerTwoTrucks, ref("truckXminus"), ref("truckXplus"),
            ref("acTruckXminusController"), ref("acTruckXplusController"))
    latches (AutochangerTwoLatches, latchXminusController: ref("latchXminusController"), latchXplusController: ref("latchXplusController"),
            lockXminusSensors: ref("latchXminusLockSensors"), unlockXminusSensors: ref("latchXminusUnlockSensors"),
            filterEngagedXminusSensors: ref("latchXminusFilterEngagedSensors"),
            lockXplusSensors: ref("latchXplusLockSensors"), unlockXplusSensors: ref("latchXplusUnlockSensors"),
            filterEngagedXplusSensors: ref("latchXplusFilterEngagedSensors"))
    onlineClamps (AutochangerThreeOnlineClamps, ref("onlineClampXminus"), ref("onlineClampXplus"), ref("onlineClampYminus"))
    filterIdentificator (FilterIdentificator, filterIDSensors: (0..5).collect { ref("filterID$it") })
    autochanger (SimuAutochanger, waitTimeForBrakeLR: 0, waitTimeForProtectionSystem: 0,
            carouselHoldingFilterSensor: ref("carouselHoldingFilter"), loaderHoldingFilterSensor: ref("loaderHoldingFilter"))
}
