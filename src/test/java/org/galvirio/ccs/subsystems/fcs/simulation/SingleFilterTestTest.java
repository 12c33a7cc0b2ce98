/*
 * Builds a subsystem from the simulation Groovy configuration, read by a path relative to the
 * working directory, and checks that it starts and shuts down without throwing.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.junit.Test;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.startup.BootUtils;

public class SingleFilterTestTest
{
    @Test
    public void startTest() throws Exception
    {
        String file = "src/main/resources/org/galvirio/ccs/subsystems/fcs/conf/single-filter-test__simulation.groovy";
        Subsystem sftSubsystem = BootUtils.getSubsystemFromFile(file);

        sftSubsystem.start();
        sftSubsystem.shutdown();
    }
}
