import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.power.CalcMinPowerFrac
import org.galvirio.ccs.subsystem.power.Pdu24vcDevice
import org.galvirio.ccs.subsystem.power.Pdu24vdDevice
import org.galvirio.ccs.subsystem.power.Pdu48vDevice
import org.galvirio.ccs.subsystem.power.Pdu5vDevice
import org.galvirio.ccs.subsystem.power.QuadBoxMain

// The quad box's four PDUs (stand-ins). The build property quadBox/type (ComCam or PathFinder)
// describes those boxes instead of the standard one: the state key and agent property follow.
// minPowerFrac is the smallest power fraction of four outputs of the 48V PDU.
def type = buildProperties.getProperty("quadBox/type", "")
def outputs = { List chans ->
    chans.each { c ->
        "out${c}V" (Channel, type: "VOLTAGE", hwChan: c, units: "V", description: "Output $c voltage")
        "out${c}I" (Channel, type: "CURRENT", hwChan: c, units: "A", description: "Output $c current")
    }
}
main (QuadBoxMain, "quad-box", stateKey: type + "QuadBoxState",
      agentProperty: type ? type.toLowerCase() + "QuadBoxAgent" : "quadBoxAgent") {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 10000)
    pdu5v (Pdu5vDevice, node: 1) { outputs([8, 14]) }
    pdu24vc (Pdu24vcDevice, node: 2) {
        outputs([7, 8])
        mainV (Channel, type: "MAINVOLT", units: "V", description: "Main voltage")
    }
    pdu24vd (Pdu24vdDevice, node: 3) { outputs([2]) }
    pdu48v (Pdu48vDevice, node: 4) {
        outputs([0, 2, 3, 4])
        boardT (Channel, type: "BOARDTEMP", units: "C", description: "Board temperature")
    }
    minPowerFrac (CalcMinPowerFrac, RebBulkPs_0_2_I_Channel: ref("pdu48v/out0I"), RebBulkPs_3_5_I_Channel: ref("pdu48v/out2I"),
                  RebBulkPs_6_8_I_Channel: ref("pdu48v/out3I"), RebBulkPs_9_12_I_Channel: ref("pdu48v/out4I"),
                  SMOOTHING_TIME: 2.0, SAMPLING_TIME: 1.0, EXPECTED_NOMINAL_I_0_2: 0.5, EXPECTED_NOMINAL_I_3_5: 0.5,
                  EXPECTED_NOMINAL_I_6_8: 0.5, EXPECTED_NOMINAL_I_9_12: 0.5, description: "Smallest power fraction")
}
