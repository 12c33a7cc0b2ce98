import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.drivers.ad.TestAd7794

// The AD7794 board's test shell, as a component whose commands the console reaches.
main (Subsystem, "ad7794-shell", AgentInfo.AgentType.WORKER) {
    board (TestAd7794)
}
