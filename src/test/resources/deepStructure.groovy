import org.galvirio.ccs.description.*

main (BaseComponent) {
    comp1 (BaseComponent) {
        comp2 (NodeWalkTest)
        comp3 (BaseComponent)
        comp4 (BaseComponent) {
            comp5 (BaseComponent)
        }
    }
    comp6 (BaseComponent) {
        comp7 (BaseComponent)
    }
}
