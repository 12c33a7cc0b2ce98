import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSCarousel
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSCarouselClamp
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSOnlineClamp
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSLinearRailTruck
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenGaugeHD2001
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenMG550P
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenPlutoGateway
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenStrainGauge
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface

// The filter changer's CANopen devices on the CAN bus stand-in (stubs/src/main/resources/canopen-nodes.txt).
main (Subsystem, "fcs-canopen", AgentInfo.AgentType.WORKER) {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    onlineStrainGauge (CanOpenStrainGauge, nodeID: 0x34)
    accelerometer (CanOpenMG550P, nodeID: 0x35)
    acSensorsGateway (CanOpenPlutoGateway, nodeID: 0x3E, serialNB: "446b")
    lockXminusSensor (DigitalSensor, deviceName: "acSensorsGateway", byteNumero: 0, inputNumero: 0)
    unlockXminusSensor (DigitalSensor, deviceName: "acSensorsGateway", byteNumero: 0, inputNumero: 1)
    filterPresenceSensor (DigitalSensor, deviceName: "acSensorsGateway", byteNumero: 1, inputNumero: 0)
    ai814 (CanCBXAI814, nodeID: 0x31)
    gauge (CanOpenGaugeHD2001, "gauge", 1000, "ai814", 2)
    acTruckXminusController (CanOpenEPOSLinearRailTruck, nodeID: 0x2B)
    carouselController (CanOpenEPOSCarousel, nodeID: 0x22)
    onlineClampXminusController (CanOpenEPOSOnlineClamp, nodeID: 0x2E)
    clampXminusController (CanOpenEPOSCarouselClamp, nodeID: 0x26)
}
