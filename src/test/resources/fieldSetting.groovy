import org.galvirio.ccs.description.*

main (ComponentFullConstructor) {
    comp1 (ComponentFullConstructor, "Hello")
    // anInt is a configuration parameter: written to its field, setAnInt is not called
    comp2 (ComponentFullConstructor, "Hello", anInt: 56)
}
