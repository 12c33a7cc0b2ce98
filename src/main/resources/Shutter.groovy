// The shutter module on two simulated blade sets: blade set 0 starts retracted (0) and blade
// set 1 across the aperture (1), so the shutter starts closed.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.shutter.ShutterModule
import org.galvirio.ccs.subsystems.shutter.simulator.BladeSetSimulator

main (Subsystem, "shutter", AgentInfo.AgentType.WORKER) {
    shutter (ShutterModule, bladeSets: [ref("bladeA"), ref("bladeB")], tickMillis: 1000)
    bladeA (BladeSetSimulator, index: 0)
    bladeB (BladeSetSimulator, index: 1)
}
