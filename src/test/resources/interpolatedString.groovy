import org.galvirio.ccs.description.*

def who = "World"

main (ComponentNoConstructor, greet: "Hello ${who}") {
    field (ComponentNoConstructor, greet: "Hello $who")
    ctor (ComponentPartialConstructors, "Hello ${who}")
}
