import org.galvirio.ccs.subsystems.fcs.AutoChangerModule
import org.galvirio.ccs.subsystems.fcs.AutochangerLatchModule
import org.galvirio.ccs.subsystems.fcs.AutochangerMain
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp
import org.galvirio.ccs.subsystems.fcs.AutochangerThreeOnlineClamps
import org.galvirio.ccs.subsystems.fcs.AutochangerTruck
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches
import org.galvirio.ccs.subsystems.fcs.ComplementarySensors
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.FilterIdentificator
import org.galvirio.ccs.subsystems.fcs.HookModule
import org.galvirio.ccs.subsystems.fcs.NumericSensor
import org.galvirio.ccs.subsystems.fcs.OnlineClampModule
import org.galvirio.ccs.subsystems.fcs.TruckModule
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDAC
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDIO
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOS24
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochanger
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerLinearRailController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerStandalonePlutoGateway
import org.galvirio.ccs.subsystems.fcs.simulation.SimuAutochangerTwoTrucks
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanCBXAI420
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenSeneca4RTD
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenStrainGauge
import org.galvirio.ccs.subsystems.fcs.simulation.SimuActuator
import org.galvirio.ccs.subsystems.fcs.simulation.SimuEPOSController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuStandbyFilterHolder
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.CanOpenLatchActuatorModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.FilterLatchModule
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.SftFilterLatchModule

// The CPPM test bench of the autochanger, in simulation: the simulated autochanger of the
// "Autochanger" description (its current generation's parts under "simuAutochanger", which reads
// the sensors of the gateway), driven by the mid generation's modules: the latches "latchXminus"
// and "latchXplus" on the latch controllers (a positive current closes them, as in the
// simulation), "autochanger" over them, an online clamp, a hook and a truck located by two rail
// sensors (handoff and standby of truck X-, byte 0 of the gateway); and two latches of the
// single-filter test's kind, read on a digital input module (lock, unlock and filter presence on
// inputs 0 to 2) and moved by a motor on two outputs of an analog output module, on the CAN bus.
def gateway = "acSensorsGateway"
def sensorPair = { String name, int byteNumero, int inputNumero ->
    "${name}Sensor" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero)
    "${name}SensorC" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero + 1)
    "${name}Sensors" (ComplementarySensors, sensor: ref("${name}Sensor"), sensorC: ref("${name}SensorC"))
}

main (AutochangerMain, "testbenchCPPM") {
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
    simuAutochanger (SimuAutochanger, waitTimeForBrakeLR: 0, waitTimeForProtectionSystem: 0,
            carouselHoldingFilterSensor: ref("carouselHoldingFilter"), loaderHoldingFilterSensor: ref("loaderHoldingFilter"))

    autochanger (AutoChangerModule)
    ["Xminus", "Xplus"].each { side ->
        "latch${side}" (AutochangerLatchModule, ref("latch${side}Controller"), ref("latch${side}LockSensors"),
                ref("latch${side}UnlockSensors"), ref("latch${side}FilterEngagedSensors"), currentToOpen: -300, currentToClose: 300)
    }
    onlineClampController (CanOpenEPOS24, nodeID: 0x35)
    onlineClamp (OnlineClampModule, "onlineClamp", 1000)
    hookMotor (SimuActuator)
    hook (HookModule, "hook", 1000, ref("hookMotor"))
    railSensorStandback (NumericSensor, inputNumero: 0)
    railSensorStandby (NumericSensor, inputNumero: 4)
    truck (TruckModule, "truck", 1000, ref("railSensorStandback"), ref("railSensorStandby"))
    latchDIO (CanOpenDIO, "3b", "latchDIO")
    latchDAC (CanOpenDAC, nodeID: 0x3c)
    filterLatchActuator (CanOpenLatchActuatorModule, ref("latchDAC"), 2.5, 2.5, 0, 10, 1, 2)
    ["lock", "unlock", "filterPresence"].eachWithIndex { sensor, i ->
        "${sensor}Sensor" (NumericSensor, inputNumero: i)
        "${sensor}DigitalSensor" (DigitalSensor, inputNumero: i)
    }
    filterLatch (FilterLatchModule, "filterLatch", 1000, 3000, 3000, "latchDIO",
            ref("lockSensor"), ref("unlockSensor"), ref("filterPresenceSensor"), ref("filterLatchActuator"))
    sftFilterLatch (SftFilterLatchModule, ref("latchDIO"), ref("lockDigitalSensor"), ref("unlockDigitalSensor"),
            ref("filterPresenceDigitalSensor"), ref("filterLatchActuator"))
}
