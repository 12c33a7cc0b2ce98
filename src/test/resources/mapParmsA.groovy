import org.galvirio.ccs.node_building.ModuleWithMapParms
import org.galvirio.ccs.node_building.ModuleWithStructParms

// Modules whose minMax parameter is a map or an int array (min, max); the children check it.
main (ModuleWithMapParms, "main", 5, 50) {
    mapChild (ModuleWithMapParms, "mapChild", 10, 20, constraints: [minMax: "##val##val.min >= 10 && val.max <= 100"])
    structChild (ModuleWithStructParms, "structChild", 5, 50)
    structChild2 (ModuleWithStructParms, "structChild2", 10, 20, constraints: [minMax: "##val##val[0] >= 10 && val[1] <= 100"])
}
