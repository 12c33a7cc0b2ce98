/*
 * Checks that single-filter-test-cmd-start1.gru is found as a resource in this class's package and
 * fails otherwise. Setup turns on the gruth NODE_BUILD and NODE_EVAL traces and sends results to
 * FailsReporter.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.net.URL;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.utilities.logging.Logger;

public class TestStart1
{

    @BeforeClass
    public static void before()
        {
        Logger.configure();
        System.setProperty("gruth.traces", "NODE_BUILD,NODE_EVAL");
            System.setProperty("gruth.resultReporter", "org.galvirio.gruth.reports.FailsReporter");

        }

    @Before
    public void beforeEachTest()
    {
    }

    @Test
    public void testStart1()
    {
        String name = "single-filter-test-cmd-start1.gru";
        URL url = TestStart1.class.getResource(name);
        if( url != null )
        {
            // Packs the resource's file path as a one-element argument array, the form gru.main
            // takes in the other suites.
            String[] args = new String[]
            {
                url.getPath()
            };
        }else Assert.fail("resource "+name+"not found");
        
    }

}
