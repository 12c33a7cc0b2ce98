// The R3 refrigeration test stand (the Subscale stand) on the MCC stand-in: its channels, read
// through its MCC module, check their limits (locheck, limitLo, deadbandLo, hicheck, limitHi,
// deadbandHi: NONE, FLAG, MTRIP main power trip, LTRIP load power trip) and drive its output lines.
// MonChannel arguments: description, units, limits as above, device, hw channel, type, subtype,
// alarm line, offset, scale. The agent is ccs-refrig-subscale, or the name refrig/agent gives.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.refrig.MccDevice
import org.galvirio.ccs.subsystem.refrig.MonChannel
import org.galvirio.ccs.subsystem.refrig.OutputLine
import org.galvirio.ccs.subsystem.refrig.RefrigTest

main (Subsystem, buildProperties.getProperty("refrig/agent", "ccs-refrig-subscale"), AgentInfo.AgentType.WORKER) {
    refrig (RefrigTest, "refrig", 1000, "test") {
        mcc (MccDevice, "TC_AI", null)
        mainPower (OutputLine, "MAIN", "mcc", 0)
        loadPower (OutputLine, "LOAD", "mcc", 1)
        disAlarm (OutputLine, "ALARM", "mcc", 2)
        CmpDisTmp (MonChannel, "Compressor discharge temperature", "C", "FLAG", -40.0, 0.0, "MTRIP", 120.0, 0.0, "mcc", 0, "TEMP", "K", 0, 0.0, 1.0)
        PreC4Tmp (MonChannel, "Pre C4 evaporator temperature", "C", "NONE", -150.0, 0.0, "FLAG", 40.0, 0.0, "mcc", 1, "TEMP", "T", -1, 0.0, 1.0)
        LoadTmp (MonChannel, "Heat load temperature", "C", "NONE", -150.0, 0.0, "LTRIP", 30.0, 2.0, "mcc", 2, "TEMP", "T", -1, 0.0, 1.0)
        CmpDisPrs (MonChannel, "Compressor discharge pressure", "psi", "NONE", -10.0, 0.0, "MTRIP", 350.0, 0.0, "mcc", 4, "VOLTS", "10V", -1, 0.0, 100.0)
    }
}
