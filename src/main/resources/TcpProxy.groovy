// A TCP proxy for text controllers, listening on the port set by org.galvirio.ccs.proxy.port
// (default 6666). A controller connects and sends its name (and protocol) on its first line;
// "proxy call <name> <line>" then sends it a line and gives its answer.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.proxies.TcpProxy

main (Subsystem, "tcp-proxy", AgentInfo.AgentType.WORKER) {
    proxy (TcpProxy, portNumber: buildProperties.getProperty("org.galvirio.ccs.proxy.port", "6666"))
}
