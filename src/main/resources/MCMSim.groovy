import org.galvirio.ccs.subsystem.mcm.MCM

// The master control module (agent "mcm") over the filter changer, the rafts and the shutter,
// each minion named with its agent (and the component that takes its commands).
main (MCM, name: "mcm", minions: [FILTER: "filter/fcs", RAFTS: "rafts", SHUTTER: "shutter"])
