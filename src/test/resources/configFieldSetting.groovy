import org.galvirio.ccs.description.*

// aname is the configuration parameter "name": it can't be set by its field name
main (SimpleParmsNoCtor, aname: "main")
