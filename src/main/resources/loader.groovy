import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.LoaderCarrier
import org.galvirio.ccs.subsystems.fcs.LoaderClamp
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoader
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderCanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderCarrierController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderClampController
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderStandalonePlutoGateway

// The prototype loader alone, in simulation: its carrier, its clamp and the sensors of its
// safety-PLC gateway.
def gateway = "loaderPlutoGateway"
def sensor = { String name, int byteNumero, int inputNumero ->
    "${name}" (DigitalSensor, deviceName: gateway, byteNumero: byteNumero, inputNumero: inputNumero)
}

main (Subsystem, "loader", AgentInfo.AgentType.WORKER) {
    loaderTcpProxy (SimuLoaderCanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    loaderPlutoGateway (SimuLoaderStandalonePlutoGateway, nodeID: 0x3F)
    carrierController (SimuLoaderCarrierController, nodeID: 0x2A)
    clampController (SimuLoaderClampController, nodeID: 0x35)
    sensor("carrierHandoff", 0, 0)
    sensor("carrierStorage", 0, 1)
    sensor("carrierEngaged", 0, 2)
    sensor("hooksOpen", 0, 3)
    sensor("hooksClosed", 0, 4)
    sensor("hooksClamped", 0, 5)
    sensor("filterPresence", 1, 0)
    sensor("connectedOnCamera", 1, 1)
    sensor("carrierMotionAllowed", 1, 2)
    sensor("hooksMotionAllowed", 1, 3)
    carrier (LoaderCarrier, controller: ref("carrierController"), handoffSensor: ref("carrierHandoff"),
            storageSensor: ref("carrierStorage"), engagedSensor: ref("carrierEngaged"))
    clamp (LoaderClamp, controller: ref("clampController"), openSensor: ref("hooksOpen"),
            closedSensor: ref("hooksClosed"), clampedSensor: ref("hooksClamped"))
    loader (SimuLoader, filterPresenceSensor: ref("filterPresence"), connectedOnCameraSensor: ref("connectedOnCamera"),
            carrierMotionAllowedSensor: ref("carrierMotionAllowed"), hooksMotionAllowedSensor: ref("hooksMotionAllowed"))
}
