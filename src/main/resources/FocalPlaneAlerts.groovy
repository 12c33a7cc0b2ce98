import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.dracal.DracalDevice
import org.galvirio.ccs.subsystem.focalplane.FocalPlaneAlertHandler

// A REB board temperature read from the example sensor script; its high alarm goes to the
// focal-plane alert handler, which raises the alert REB_BOARD_TEMPERATURE_TOO_HIGH.
main (Subsystem, "focal-plane", AgentInfo.AgentType.WORKER) {
    monitor (Monitor, updatePeriod: 500, publishPeriod: 2000)
    alarmHandler (FocalPlaneAlertHandler)
    R22 (DracalDevice, dracalScriptArguments: "-i <channels> -I 500") {
        Reb0_Temp (Channel, hwChan: 5, units: "C", description: "REB 0 board temperature",
                limitHi: 12.0, dbandHi: 2.0, alarmHi: "REB_BOARD_TEMPERATURE_TOO_HIGH", alarmHiParm: 3)
    }
}
