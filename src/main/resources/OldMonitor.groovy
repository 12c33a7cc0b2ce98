// An older monitor (subsystem.monitor) over a simulated device: two temperatures, their
// difference (a calculated channel) and a voltage. The high temperature limit trips alarm 1,
// which turns the device's line 3 on until the temperature is back under 28.
// Channel arguments: description, units, device, hw channel, type, subtype, offset, scale,
// low check, low limit, low deadband, low alarm, high check, high limit, high deadband, high alarm.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.stubs.monitor.MonitorModule
import org.galvirio.ccs.stubs.monitor.SimDevice
import org.galvirio.ccs.subsystem.monitor.Alarm
import org.galvirio.ccs.subsystem.monitor.Channel
import org.galvirio.ccs.subsystem.monitor.Line

main (Subsystem, "old-monitor", AgentInfo.AgentType.WORKER) {
    monitor (MonitorModule) {
        sim (SimDevice)
        tempA (Channel, "Temperature A", "C", "sim", 0, "TEMP", "", 0.0, 1.0, "FLAG", -20.0, 0.0, null, "ALARM", 30.0, 2.0, "overTemp")
        tempB (Channel, "Temperature B", "C", "sim", 1, "TEMP", "", 0.0, 1.0, "FLAG", -20.0, 0.0, null, "FLAG", 30.0, 0.0, null)
        tempDiff (Channel, "Temperature A - B", "C", null, 0, "DIFF", "tempA:tempB", 0.0, 1.0, "NONE", -5.0, 0.0, null, "FLAG", 5.0, 0.0, null)
        volts (Channel, "Supply", "V", "sim", 2, "VOLTS", "", 0.0, 0.001, "FLAG", 4.5, 0.0, null, "FLAG", 5.5, 0.0, null)
        overTemp (Alarm, "alarmLine", 1)
        alarmLine (Line, "sim", 3)
    }
}
