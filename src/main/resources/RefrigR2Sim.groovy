// The R2 refrigeration test stand on its simulation: each channel ramps, in the given times (s),
// to its value with main power on, or back to its value with it off. ChannelSim arguments:
// description, units, low check, low limit, low deadband, high check, high limit, high deadband
// (checks NONE, FLAG, MTRIP main power trip, LTRIP load power trip), on value, on time, off value,
// off time. LoadPower is the fraction (setLoadFract) of its on value while load power is on; it
// makes LoadTmp rise faster.
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.refrig.RefrigTestSim
import org.galvirio.ccs.subsystem.refrig.RefrigTestSim.ChannelSim

main (Subsystem, "ccs-refrig", AgentInfo.AgentType.WORKER) {
    refrig (RefrigTestSim, "refrig", 1000, "sim") {
        CmpDisTmp (ChannelSim, "Compressor discharge temperature", "C", "FLAG", 0.0, 0.0, "MTRIP", 120.0, 0.0, 110.0, 120.0, 20.0, 1200.0)
        CmpDisPrs (ChannelSim, "Compressor discharge pressure", "psi", "NONE", 0.0, 0.0, "MTRIP", 350.0, 0.0, 300.0, 30.0, 30.0, 30.0)
        CmpSucPrs (ChannelSim, "Compressor suction pressure", "psi", "NONE", 0.0, 0.0, "FLAG", 40.0, 0.0, 10.0, 30.0, 30.0, 30.0)
        LoadTmp (ChannelSim, "Heat load temperature", "C", "NONE", -150.0, 0.0, "LTRIP", 30.0, 2.0, -100.0, 3600.0, 20.0, 7200.0)
        LoadPower (ChannelSim, "Heat load power", "W", "NONE", 0.0, 0.0, "NONE", 200.0, 0.0, 150.0, 0.0, 0.0, 0.0)
    }
}
