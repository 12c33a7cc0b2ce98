// The accumulation service with one count (the stand-in Counter of stubs/): the count survives
// restarts in the agent's persisted fields until the service has its baseline from the trending
// database (the stand-in client of stubs/, whose store holds what the bus carried), retried
// every 10 s. "accumulation/count add 2.5" adds to it.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.stubs.accumulation.Counter

main (Subsystem, "accumulation", AgentInfo.AgentType.WORKER) {
    count (Counter)
}
