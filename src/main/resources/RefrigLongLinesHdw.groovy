// The refrigeration long lines test (R1) on its hardware, here the stand-ins: a USB-TC-AI module
// (thermocouples on channels 0 to 3, pressures on 6 and 7, its alarms on its digital lines), a
// USB-TC module (the state shown on its lines) and a WattsUp meter (the load power).
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.refrig.RefrigTestHdw

main (Subsystem, "ccs-refrig", AgentInfo.AgentType.WORKER) {
    refrig (RefrigTestHdw, tickMillis: 1000)
}
