import org.galvirio.ccs.description.*

main (NodeWalkTest) {
    n0 (NodeWalkComp, i: 0) {
        n1 (NodeWalkComp, i: 1) {
            n2 (NodeWalkComp, i: 2)
        }
        n3 (NodeWalkComp, i: 3)
    }
    n4 (NodeWalkComp, i: 4) {
        n5 (NodeWalkComp, i: 5)
        n6 (NodeWalkComp, i: 6) {
            n7 (NodeWalkComp, i: 7)
        }
    }
}
