import org.galvirio.ccs.localdb.statusdb.test.TrendingTestPublisher
import org.galvirio.ccs.startup.NodeModularSubsystem

// A subsystem that publishes a varying temperature every second, to feed the trending database;
// the range of its oscillation is a configuration parameter, from 0 to 50.
main (NodeModularSubsystem, "trending-test") {
    publisher (TrendingTestPublisher, constraints: [range: "0..50"])
}
