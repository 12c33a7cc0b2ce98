import org.galvirio.ccs.description.*

int n = buildProperties.getProperty("numberOfNodes") as int

main (BaseComponent) {
    for (int i = 0; i < n; i++) {
        "object$i" (ComponentNoConstructor,
                aDouble: buildProperties.getProperty("object$i/aDouble", "-99"),
                intArray: buildProperties.getProperty("object$i/intArray", "[]"))
    }
}
