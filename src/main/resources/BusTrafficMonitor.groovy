import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.cluster.monitor.BusTrafficMonitor

// The cluster monitor: the counts and timings of the messages on the buses, written to InfluxDB
// every minute, and the clusterSplit alert.
main (Subsystem, "cluster-monitor", AgentInfo.AgentType.SERVICE) {
    traffic (BusTrafficMonitor)
}
