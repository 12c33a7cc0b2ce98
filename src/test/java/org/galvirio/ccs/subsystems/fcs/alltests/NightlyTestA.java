/*
 * Runs every gru script listed in the classpath resource gruFiles.txt through gru.main and asserts
 * only at the end that FailsReporter counted no failures, so each listed script runs even after
 * earlier ones fail. Setup sends gruth results to FailsReporter and lowers java.util.logging to
 * SEVERE. @Before clears the reporter once before testAll, so its counts cover the whole list.
 */
package org.galvirio.ccs.subsystems.fcs.alltests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Handler;

import static java.util.logging.Level.SEVERE;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.utilities.jars.CommonResources;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.logging.StackTraceFormats;
import org.galvirio.gruth.gru;

public class NightlyTestA
{

    @BeforeClass
    public static void before()
            {
            Logger.configure();
            System.setProperty("gruth.resultReporter", "org.galvirio.gruth.reports.FailsReporter");
            StackTraceFormats.setDepth(-1);
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        // Besides the root logger, org.galvirio.ccs is lowered to SEVERE, and its own handlers as
        // well, which the root loop does not reach.
        java.util.logging.Logger todoLogger = java.util.logging.Logger.getLogger("org.galvirio.CCS.TODO");
        java.util.logging.Logger ccsLogger = java.util.logging.Logger.getLogger("org.galvirio.ccs");
        rootLogger.setLevel(SEVERE);
        todoLogger.setLevel(SEVERE);
        ccsLogger.setLevel(SEVERE);
        
        // Handlers filter by their own level as well, so records from child loggers with a lower
        // level are cut here too.
        for (Handler h:rootLogger.getHandlers()) h.setLevel(SEVERE);
        for (Handler h:ccsLogger.getHandlers()) h.setLevel(SEVERE);
            }

    @Before
    public void beforeEachTest()
    {
        org.galvirio.gruth.reports.FailsReporter.clear();
    }

    @Test
    public void testAll()
    {
        String resourceName = "gruFiles.txt";
        try( InputStream is = CommonResources.getInput(getClass(), resourceName);
             final BufferedReader bufr = new BufferedReader(new InputStreamReader(is)) )
        {
            String fileName = null;
            while( ( fileName = bufr.readLine()) != null )
            {
                fileName = fileName.trim();
                // Trimmed lines starting with # are treated as comments.
                if(fileName.startsWith("#")) continue;

                URL url = NightlyTestA.class.getResource(fileName);
                if( url != null )
                {
                    String[] args = new String[]
                    {
                        url.getPath()
                    };
                    // The script's results add to FailsReporter's running counts, and nothing is
                    // checked here, so a failing script does not stop the loop.
                    gru.main(args);
                }
                else Assert.fail("resource "+fileName+" : not found");
                try
                {
                    // Waits one second between scripts; an interrupt only ends the wait early, and
                    // the loop goes on.
                    Thread.sleep(1000);
                }
                catch( InterruptedException ex )
                {
                }
            }
            System.out.println("---> "+org.galvirio.gruth.reports.FailsReporter.getNbTests()+" tests!. Success: "+org.galvirio.gruth.reports.FailsReporter.getSuccess()+"; failed :"+org.galvirio.gruth.reports.FailsReporter.getFails());
            Assert.assertEquals(org.galvirio.gruth.reports.FailsReporter.failsString(), 0L, org.galvirio.gruth.reports.FailsReporter.getFails());
        }
        catch( IOException ex )
        {
            // If opening, reading or closing the list fails, the error is printed at stack depth 1
            // and the test then fails.
            System.err.println(resourceName+" not found giving up(or exception -> "+StackTraceFormats.toString(ex,1));
            Assert.fail(resourceName+" could not be read: "+ex);
        }
    }

}
