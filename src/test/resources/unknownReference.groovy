import org.galvirio.ccs.description.*

main (ClassWithReference, obj: ref("nowhere")) {
    object (ComponentNoConstructor)
}
