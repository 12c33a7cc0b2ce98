import org.galvirio.ccs.localdb.statusdb.test.TrendingTestPublisher
import org.galvirio.ccs.startup.NodeModularSubsystem

// A subsystem that publishes a varying temperature every second, to feed the trending database.
main (NodeModularSubsystem, "trending-test") {
    publisher (TrendingTestPublisher)
}
