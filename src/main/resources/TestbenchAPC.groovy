import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.stubs.canbridge.CanBridge
import org.galvirio.ccs.subsystems.fcs.drivers.ApcTcpProxy
import org.galvirio.ccs.subsystems.fcs.testbench.TestBenchMainModule

// The older APC test bench: its PC (the CAN bridge stand-in, nodes 1 and 2) connects to the TCP
// proxy as "APCTestBench"; "main" boots its nodes, then reads its ADC and drives its LED.
def port = buildProperties.getProperty("org.galvirio.ccs.fcs.proxy.port", "50000") as int

testbenchAPC (Subsystem, "testbenchAPC", AgentInfo.AgentType.WORKER) {
    tcpProxy (ApcTcpProxy, portNumber: port)
    main (TestBenchMainModule, tcpProxy: ref("tcpProxy"))
    bridge (CanBridge, "APCTestBench", port, 1, 2)
}
