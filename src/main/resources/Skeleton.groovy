// The skeleton module alone in a subsystem: it logs its value at init and at each tick.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.skeleton.SkeletonModule

main (Subsystem, "skeleton", AgentInfo.AgentType.WORKER) {
    skeleton (SkeletonModule, someValue: buildProperties.getProperty("skeleton/someValue", "1.5"), tickMillis: 5000)
}
