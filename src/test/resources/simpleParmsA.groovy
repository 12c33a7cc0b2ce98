import org.galvirio.ccs.description.*

// The same values for every node; the children are built by different constructors.
def parms = [aDouble: 3.14, dblArray: [1.5, 2.5], intArray: [1, 2, 3], map: [min: 1, max: 10]]

main (ComponentNoConstructor, *:parms, greet: "Hello", aBool: true, greetFrom: "HiFrom") {
    noCtor (ComponentNoConstructor, *:parms, greet: "Hello", aBool: true)
    partialCtor (ComponentPartialConstructors, "Hello", true, *:parms)
    fullCtor (ComponentFullConstructor, *:parms, greet: "Hello", aBool: true)
}
