import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.power.CalcMinPowerFrac
import org.galvirio.ccs.subsystem.power.Pdu48vDevice
import org.galvirio.ccs.subsystem.power.Pdu5vDevice
import org.galvirio.ccs.subsystem.power.QuadBoxMain

// A quad box whose first bulk-supply current is read from a PDU that cannot connect (node 0),
// with no current pedestals given and no smoothing.
main (QuadBoxMain, "min-power-frac") {
    monitor (Monitor)
    offline (Pdu5vDevice, node: 0) {
        i0 (Channel, type: "CURRENT", hwChan: 0)
    }
    pdu48v (Pdu48vDevice, node: 4) {
        [2, 3, 4].each { c -> "i$c" (Channel, type: "CURRENT", hwChan: c) }
    }
    frac (CalcMinPowerFrac, RebBulkPs_0_2_I_Channel: ref("offline/i0"), RebBulkPs_3_5_I_Channel: ref("pdu48v/i2"),
          RebBulkPs_6_8_I_Channel: ref("pdu48v/i3"), RebBulkPs_9_12_I_Channel: ref("pdu48v/i4"),
          SMOOTHING_TIME: 1.0, SAMPLING_TIME: 1.0, EXPECTED_NOMINAL_I_0_2: 0.5, EXPECTED_NOMINAL_I_3_5: 0.5,
          EXPECTED_NOMINAL_I_6_8: 0.5, EXPECTED_NOMINAL_I_9_12: 0.5)
}
