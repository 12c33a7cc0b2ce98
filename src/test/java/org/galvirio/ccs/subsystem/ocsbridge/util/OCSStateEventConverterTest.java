/*
 * Checks that the converter turns each supported state enum value into the matching camera
 * state-change event with a substate of the same name, and returns null for an enum it has no
 * mapping for. A fresh converter is made before each test. One timestamp is shared by every call
 * in the test.
 */
package org.galvirio.ccs.subsystem.ocsbridge.util;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.subsystem.ocsbridge.states.ShutterState;
import org.galvirio.ccs.subsystem.ocsbridge.states.TakeImageReadinessState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;
import org.galvirio.sal.camera.CameraStateChangeEvent;
import org.galvirio.sal.camera.states.ImageReadinessDetailedStateEvent;
import org.galvirio.sal.camera.states.ShutterDetailedStateEvent;
import org.galvirio.sal.camera.states.SummaryStateEvent;

/**
 * Unittests the OCS State Change event converter.
 *
 * @see OCSStateEventConverter
 */
public class OCSStateEventConverterTest {

    private OCSStateEventConverter converter;

    /**
     * An enum the converter does not know, used only to reach the null-return path.
     */
    private enum Unknown {
        UNKNOWN
    }

    /**
     * Create a OCSStateEventConverter object.
     */
    @Before
    public void setUp() {
        // JUnit runs this before each test method, so no converter state carries over between
        // tests.
        converter = new OCSStateEventConverter();
    }

    /**
     * Test of convert method, of class OCSStateEventConverter.
     *
     * @throws ReflectiveOperationException if calling a method or creating a
     * new instance fails during the conversion.
     */
    @Test
    public void testConvert() throws ReflectiveOperationException {

        // A CCS-side enum value, expected to come back as an ImageReadinessDetailedStateEvent
        // whose substate is also GETTING_READY.
        TakeImageReadinessState ccsEnum = TakeImageReadinessState.GETTING_READY;
        CCSTimeStamp now = CCSTimeStamp.currentTime();
        CameraStateChangeEvent event;
        event = converter.convert(now, ccsEnum);
        Assert.assertTrue(event instanceof ImageReadinessDetailedStateEvent);
        Assert.assertEquals(((ImageReadinessDetailedStateEvent) event).getSubstate(), ImageReadinessDetailedStateEvent.ImageReadinessState.GETTING_READY);

        // An enum from the camera event package is passed in directly, so the converter must also
        // accept event-side enums, not only CCS state enums.
        SummaryStateEvent.SummaryState lse209disabled = SummaryStateEvent.SummaryState.DISABLED;
        event = converter.convert(now, lse209disabled);
        Assert.assertTrue(event instanceof SummaryStateEvent);
        Assert.assertEquals(((SummaryStateEvent) event).getSubstate(), SummaryStateEvent.SummaryState.DISABLED);

        ShutterState shutterCCS = ShutterState.CLOSED;
        event = converter.convert(now, shutterCCS);

        Assert.assertTrue(event instanceof ShutterDetailedStateEvent);
        Assert.assertEquals(((ShutterDetailedStateEvent) event).getSubstate(), ShutterDetailedStateEvent.ShutterState.CLOSED);

        // An enum with no mapping yields null rather than an exception.
        Assert.assertNull(converter.convert(now, Unknown.UNKNOWN));
    }

}
