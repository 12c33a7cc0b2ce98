import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.fcs.DigitalSensor
import org.galvirio.ccs.subsystems.fcs.FilterIdentificator
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.simulation.SimuPlutoGatewayWithFilterID

// The filter identificator on the six id sensors of a simulated autochanger gateway.
main (Subsystem, "filterIdentificator", AgentInfo.AgentType.WORKER) {
    filterIdentificator (FilterIdentificator, filterIDSensors: (0..5).collect { ref("filterID$it") })
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
        acSensorsGateway (SimuPlutoGatewayWithFilterID, nodeID: 0x3E)
    }
    for (i in 0..5) {
        "filterID${i}" (DigitalSensor, deviceName: "acSensorsGateway", byteNumero: 2, inputNumero: i)
    }
}
