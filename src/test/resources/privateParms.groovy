import org.galvirio.ccs.description.*

main (ComponentPrivateParms, i: 3, s: "greet", d: 33.33, baseInt: 4)
