import org.galvirio.ccs.subsystem.teststand.SimKeithley
import org.galvirio.ccs.subsystem.teststand.SimTestStand

// The test-stand stand-in, agent "ts", and its picoammeter.
main (SimTestStand, "ts") {
    keithley (SimKeithley)
}
