// The subsystem that the boot-host stand-in sends to SubsystemBootFromBus bootedFromBus: the
// skeleton module, which logs its value at init and at each tick.
import org.galvirio.ccs.subsystems.skeleton.SkeletonModule

main (SkeletonModule, someValue: "2.5", tickMillis: 5000)
