import org.galvirio.ccs.subsystem.power.sim.EatonPduSim

// The stand-in of an Eaton PDU agent, with eight outlets.
main (EatonPduSim, "eaton-pdu", outlets: 8)
