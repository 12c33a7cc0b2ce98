import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenGaugeHD2001
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface
import org.galvirio.ccs.subsystems.fcs.testbench.CanOpenLED
import org.galvirio.ccs.subsystems.fcs.testbench.LPC.LPCInclinometerModule
import org.galvirio.ccs.subsystems.fcs.testbench.LPC.Scale1ProtoPivotingFrame
import org.galvirio.ccs.subsystems.fcs.testbench.LPC.Scale1ProtoTestBenchMainModule

// The scale-1 prototype bench (LPC): its temperature, pressure and humidity gauge on input 2 of
// the analog module of the CAN bus stand-in (a second gauge on input 3 as its test sensor), its
// LEDs and its pivoting frame (stand-ins); "main" reads and publishes the gauge every second.
testbenchLPC (Subsystem, "testbenchLPC", AgentInfo.AgentType.WORKER) {
    tcpProxy (CanOpenProxy) {
        canInterface (SimuCanOpenInterface)
    }
    ai814 (CanCBXAI814, nodeID: 0x31)
    gauge (CanOpenGaugeHD2001, "gauge", 1000, "ai814", 2)
    fakeSensor (CanOpenGaugeHD2001, "fakeSensor", 1000, "ai814", 3)
    led (CanOpenLED)
    fakeLed (CanOpenLED)
    frame (Scale1ProtoPivotingFrame)
    inclinometer (LPCInclinometerModule, "inclinometer", 1000)
    main (Scale1ProtoTestBenchMainModule, "main", 1000, null, ref("gauge"), ref("gauge"), ref("gauge"),
            ref("led"), ref("fakeLed"), ref("fakeSensor"), ref("frame"), ref("inclinometer"))
}
