import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Device
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.ConfiguredAverageChannel

// A monitor with two devices and 14 channels, and an average of two of them.
main (Subsystem, "test-subsystem", AgentInfo.AgentType.WORKER) {
    "0" (Monitor) {
        OtherDevice (Device) {
            CryoVac (Channel)
            PumpVac (Channel)
        }
        IonPumps (Device) {
            for (i in 1..6) {
                "CIP${i}_I" (Channel)
                "CIP${i}_V" (Channel)
            }
        }
    }
    average (ConfiguredAverageChannel, chanNames: ["0/OtherDevice/CryoVac", "0/IonPumps/CIP2_I"], chanWeights: [1.0, 2.0])
}
