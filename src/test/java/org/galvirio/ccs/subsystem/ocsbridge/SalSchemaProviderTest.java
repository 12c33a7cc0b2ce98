package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.camera.Camera;

/**
 * Validates the SAL schema catalog against the CSC of every camera.
 * Checks for missing schemas, namespace mismatches, and routing/schema
 * consistency errors.
 */
public class SalSchemaProviderTest {

    @Test
    public void allCamerasLoadAndVerify() {
        // Every Camera constant is covered, so a new camera's routing and both schema variants
        // must load.
        for (Camera camera : Camera.values()) {
            String csc = camera.getCscName();
            TrendingMapRouter router = new TrendingMapRouter(csc);
            router.load();
            Set<String> shortNames = router.getTopicShortNames();
            // An empty topic set would let both containsAll checks pass trivially and make the
            // later iterator().next() calls throw, so it fails here first.
            Assert.assertFalse("routing produced no topics for " + csc, shortNames.isEmpty());

            SalSchemaProvider provider = new SalSchemaProvider(csc);
            Map<String, Schema> salSchemaMap = provider.loadSalSchemas(shortNames);
            Map<String, Schema> oldSchemaMap = provider.loadOldSchemas(shortNames);

            // Every routed topic must resolve a schema under both namespaces
            Assert.assertTrue("expected an old-namespace schema per routed topic for " + csc,
                    oldSchemaMap.keySet().containsAll(shortNames));
            Assert.assertTrue("expected a sal-namespace schema per routed topic for " + csc,
                    salSchemaMap.keySet().containsAll(shortNames));

            // Validate schema and routing consistency
            provider.verifySalRouting(salSchemaMap, router.getFieldsByTopic());

            // SAL variant must have private_ fields; old sal-xml variant must not.
            // Check one representative topic per CSC.
            Schema salRepresentative = salSchemaMap.values().iterator().next();
            // Taking the first value cannot throw, because containsAll over a non-empty topic set
            // proves both maps are non-empty. The map's iteration order decides which topic gets
            // checked.
            Assert.assertNotNull("sal schema should carry private_seqNum",
                    salRepresentative.getField("private_seqNum"));
            Schema oldRepresentative = oldSchemaMap.values().iterator().next();
            Assert.assertNull("old sal-xml schema must not carry private_seqNum",
                    oldRepresentative.getField("private_seqNum"));
        }
    }

    @Test
    public void heartbeatIsNotRouted() {
        TrendingMapRouter router = new TrendingMapRouter("ATCamera");
        router.load();
        Assert.assertFalse("heartbeat must not be a routed topic",
                router.getTopicShortNames().contains("heartbeat"));
    }
}
