/*
 * Runs each gru script listed in the classpath resource criticalTests.txt through gru.main and
 * fails as soon as one leaves a nonzero fail count in FailsReporter. The class setup sends gruth
 * results to FailsReporter and cuts java.util.logging output to SEVERE. @Before clears the
 * reporter once before testAll, so its counts add up over all the scripts and the closing summary
 * gives the totals.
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

public class CriticalTzt
{

    @BeforeClass
    public static void before()
        {
            Logger.configure();
            System.setProperty("gruth.resultReporter", "org.galvirio.gruth.reports.FailsReporter");
            System.setProperty("gruth.criticalDiagnostic", "OK_MARK");
            StackTraceFormats.setDepth(-1);
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        rootLogger.setLevel(SEVERE);
            
        // Child loggers with their own lower level still publish through these root handlers, so
        // the handlers are capped at SEVERE too.
        for (Handler h:rootLogger.getHandlers()) h.setLevel(SEVERE);

        }

    @Before
    public void beforeEachTest()
    {
        org.galvirio.gruth.reports.FailsReporter.clear();
    }

    @Test
    public void testAll()
    {
        String resourceName = "criticalTests.txt";
        try( InputStream is = CommonResources.getInput(getClass(), resourceName);
             final BufferedReader bufr = new BufferedReader(new InputStreamReader(is)) )
        {
            String fileName = null;
            while( ( fileName = bufr.readLine()) != null )
            {
                fileName = fileName.trim();
                // Blank lines and lines starting with # are skipped, so the list may hold
                // comments.
                if(fileName.isEmpty() || fileName.startsWith("#")) continue;

                // Names resolve relative to this class's package unless they start with a slash.
                URL url = CriticalTzt.class.getResource(fileName);
                if( url != null )
                {
                    String[] args = new String[]
                    {
                        url.getPath()
                    };
                    gru.main(args);
                    // Counts are not cleared between scripts, so a nonzero total stops the loop at
                    // the first failing script, with its failure string as the message.
                    Assert.assertEquals(org.galvirio.gruth.reports.FailsReporter.failsString(), 0L, org.galvirio.gruth.reports.FailsReporter.getFails());
                }
                else Assert.fail("resource "+fileName+" : not found");
                try
                {
                    // Waits one second before the next script; an interrupt only ends the wait
                    // early.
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
            Assert.fail(resourceName+" not found giving up(or exception -> "+StackTraceFormats.toString(ex,1));
        }
    }

}
