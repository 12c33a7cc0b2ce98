import org.galvirio.ccs.subsystem.metrology.SimMetrology

// The stand-in of the metrology agent: its gantry and its displacement sensor.
main (SimMetrology, "metrology") {
    Positioner (SimMetrology.Positioner)
    Measurer (SimMetrology.Measurer)
}
