/*
 * Boots the chiller description under camera and prototype tag sets, then searches the component
 * tree from its top node to see whether the bulk power state source and its logging listener were
 * built. One test starts and shuts down a whole agent under camera build tags and queries its
 * lookup. Another calls the listener directly with no agent at all.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Verifies the bulk power state wiring of the chiller description:
 * <ul>
 *   <li>under a camera build tag the {@link BulkPowerStateSource} and
 *       {@link LoggingBulkPowerStateListener} are instantiated under the
 *       chiller unit;</li>
 *   <li>under the prototype build tag neither appears.</li>
 * </ul>
 */
public class ChillerBulkPowerStateWiringTest {

    /**
     * The two config strings differ only in the tag after "defaultInitial|", and each applies that
     * tag to both the General and build categories.
     */
    private static final String CAMERA_CONFIG =
            "General:defaultInitial|camera,build:defaultInitial|camera";
    private static final String PROTOTYPE_CONFIG =
            "General:defaultInitial|prototype,build:defaultInitial|prototype";

    @Test
    public void cameraTagWiresStateDeliveryPipeline() throws Exception {
        // Each test passes its own third argument, so the camera and prototype boots are not given
        // the same name.
        ComponentLookup lookup = BootUtils.buildComponentLookupFromDescription(
                "Chiller", CAMERA_CONFIG, "chiller-bpf-states-camera");
        // Both searches begin at the top component node, so a match anywhere below it counts, not
        // only a direct child.
        List<BulkPowerStateSource> sources = lookup.listDescendants(
                lookup.getTopComponentNode(), BulkPowerStateSource.class);
        List<LoggingBulkPowerStateListener> listeners = lookup.listDescendants(
                lookup.getTopComponentNode(), LoggingBulkPowerStateListener.class);
        // Requiring exactly one means a duplicated wiring fails this test just as a missing one
        // does.
        assertEquals("exactly one BulkPowerStateSource on the camera unit", 1, sources.size());
        assertEquals("exactly one LoggingBulkPowerStateListener on the camera unit", 1, listeners.size());
    }

    @Test
    public void prototypeTagOmitsStateDeliveryPipeline() throws Exception {
        ComponentLookup lookup = BootUtils.buildComponentLookupFromDescription(
                "Chiller", PROTOTYPE_CONFIG, "chiller-bpf-states-prototype");
        assertTrue("no BulkPowerStateSource on the prototype unit",
                lookup.listDescendants(lookup.getTopComponentNode(), BulkPowerStateSource.class).isEmpty());
        assertTrue("no LoggingBulkPowerStateListener on the prototype unit",
                lookup.listDescendants(lookup.getTopComponentNode(), LoggingBulkPowerStateListener.class).isEmpty());
    }

    /** The chiller starts under the camera build tags, as Main boots {@code Chiller@<tags>}. */
    @Test
    public void cameraBuildTagsStartTheAgent() throws Exception {
        // Only the build category is tagged here, unlike CAMERA_CONFIG, which also tags General.
        org.galvirio.ccs.Subsystem s = BootUtils.getSubsystemFromFile("Chiller", "build:defaultInitial|camera", "chiller-bpf-start");
        // The lookup is read only after startAgent returns, so the count reflects the started
        // agent.
        s.startAgent();
        try {
            assertEquals(1, s.getComponentLookup().listDescendants(
                    s.getComponentLookup().getTopComponentNode(), BulkPowerStateSource.class).size());
        } finally {
            // Shutting down in finally stops the agent even when the assertion fails.
            s.shutdownAgent();
        }
    }

    /**
     * Calls the listener directly, including with a null old state, which
     * must not throw.
     */
    @Test
    public void listenerToleratesNullOldState() {
        LoggingBulkPowerStateListener listener = new LoggingBulkPowerStateListener();
        org.galvirio.ccs.utilities.taitime.CCSTimeStamp now = org.galvirio.ccs.utilities.taitime.CCSTimeStamp.currentTime();
        // There is no assertion: the test passes as long as neither call throws, and this call
        // covers the null old state.
        listener.stateChanged(now, null, BulkPowerState.BPFUNKNOWN);
        // This call covers an ordinary change between two non-null states.
        listener.stateChanged(now, BulkPowerState.BPF5, BulkPowerState.BPF0);
    }
}
