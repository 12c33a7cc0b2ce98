import org.galvirio.ccs.config.BulkChangeConfigurable
import org.galvirio.ccs.configuration.ConfigureMe
import org.galvirio.ccs.configuration.DoubleController

// A main module whose info commands may not change, two children whose values are constrained,
// and a module that takes its changes in bulk. ConfigureMe takes otherKey, info, min, max, value.
main (ConfigureMe, "mainKey", "testMain", 0, 100, 1.5, fixedAtRuntime: ["info"]) {
    son (ConfigureMe, "sonKey", "testSon", 0, 1000, 3.14,
            constraints: [value: DoubleController, min: "0..", max: "0..2048"])
    predicateSon (ConfigureMe, "predicateKey", "testPredicate", 0, 1000, 5.0,
            constraints: [value: "##val##val > 2"])
    withBulkSetting (BulkChangeConfigurable, "bulkKey", "testBulk", 0, 10, 3.14)
}
