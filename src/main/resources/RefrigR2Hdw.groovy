// The R2 refrigeration test stand on its hardware, here the stand-ins: an MCC USB-TC-AI module
// (global channels and lines 0 to 7; thermocouples on 0 to 3, voltages on 4 to 7, its inputs from
// the file MCC_INPUTS) and a WattsUp meter (channel 0 the power, 1 the voltage). Output lines:
// type (MAIN, LOAD or ALARM), line and complementary line (-1: none). ChannelHdw arguments: the
// limits as in RefrigR2Sim, type (TEMP, VOLTS, POWER, SWITCH, DIFF), subtype (TC:<type> or
// RTD:<wiring>, the voltage range, for DIFF the two channels subtracted), channel, alarm line
// (-1: none), offset, scale.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.refrig.RefrigTestHdw
import org.galvirio.ccs.subsystem.refrig.RefrigTestHdw.ChannelHdw
import org.galvirio.ccs.subsystem.refrig.RefrigTestHdw.MccDevc
import org.galvirio.ccs.subsystem.refrig.RefrigTestHdw.OutputLine
import org.galvirio.ccs.subsystem.refrig.RefrigTestHdw.WuDevc

main (Subsystem, "ccs-refrig", AgentInfo.AgentType.WORKER) {
    refrig (RefrigTestHdw, "refrig", 1000, "hdw") {
        tcai (MccDevc, "TC_AI", null)
        meter (WuDevc, null, null)
        mainPower (OutputLine, "MAIN", 0, -1)
        loadPower (OutputLine, "LOAD", 1, -1)
        disAlarm (OutputLine, "ALARM", 2, -1)
        CmpDisTmp (ChannelHdw, "Compressor discharge temperature", "C", "FLAG", -40.0, 0.0, "MTRIP", 120.0, 0.0, "TEMP", "TC:K", 0, 0, 0.0, 1.0)
        LoadTmp (ChannelHdw, "Heat load temperature", "C", "NONE", -150.0, 0.0, "LTRIP", 30.0, 2.0, "TEMP", "TC:T", 1, -1, 0.0, 1.0)
        CmpDisPrs (ChannelHdw, "Compressor discharge pressure", "psi", "NONE", -10.0, 0.0, "MTRIP", 350.0, 0.0, "VOLTS", "10V", 4, -1, 0.0, 100.0)
        LoadPower (ChannelHdw, "Heat load power", "W", "NONE", 0.0, 0.0, "NONE", 500.0, 0.0, "POWER", "", 0, -1, 0.0, 1.0)
    }
}
