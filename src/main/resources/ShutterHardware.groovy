// The shutter module on the blade set drivers: each blade set's motion controller, DIO card (Hall
// sensors) and A/D card (temperature) are set by its index (BladeSetConfigurationDrvr).
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.shutter.ShutterModule
import org.galvirio.ccs.subsystems.shutter.driver.BladeSetDrvr

main (Subsystem, "shutter-hardware", AgentInfo.AgentType.WORKER) {
    shutter (ShutterModule, bladeSets: [ref("bladeA"), ref("bladeB")], tickMillis: 1000)
    bladeA (BladeSetDrvr, index: 0)
    bladeB (BladeSetDrvr, index: 1)
}
