import org.galvirio.ccs.description.*

main (ClassWithReference, obj: ref("object")) {
    object (ComponentNoConstructor)
    object2 (ClassWithReference, obj: ref("object"), objArray: [ref("object")])
    object3 (ClassWithReference, objMap: [object: ref("object"), object2: ref("object2")])
    object4 (SuperClassWithReference, objSet: [ref("object"), ref("object2"), ref("object3")])
    object5 (ClassWithReference, objList: [ref("object"), ref("object2"), ref("object3"), ref("object4")])
}
