/*
 * Checks that the chiller's build properties give "/connectedToCamera" the string "false" in the
 * prototype build scope and "true" in the camera scope.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.ConfigurationService;

/**
 * Verifies that the chiller's build properties carry the "/connectedToCamera"
 * value ("true"/"false") in the corresponding build:defaultInitial|&lt;tag&gt; scope.
 */
public class ChillerBulkPowerWiringTest {

    @Test
    public void buildPropertiesCarryConnectedToCamera() throws Exception {
        // The returned lookup is discarded; this boot under camera tags only runs before the two
        // property reads.
        BootUtils.buildComponentLookupFromDescription("Chiller",
                "General:defaultInitial|camera,build:defaultInitial|camera",
                "chiller-buildprops-prime");
        Properties prototype = ConfigurationService.getBuildProperties("Chiller",
                "build:defaultInitial|prototype");
        // The value is compared as a string, so "FALSE" or a missing property would fail.
        assertEquals("false", prototype.getProperty("/connectedToCamera"));
        Properties camera = ConfigurationService.getBuildProperties("Chiller",
                "build:defaultInitial|camera");
        assertEquals("true", camera.getProperty("/connectedToCamera"));
    }
}
