import org.galvirio.ccs.description.*

main (BaseComponent) {
    "bad/name" (BaseComponent)
}
