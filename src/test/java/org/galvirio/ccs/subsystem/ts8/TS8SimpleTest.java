/*
 * Checks that header keywords set on the TS8 subsystem show up in the FITS header metadata for
 * each CCD, with everything run in simulation mode. Setup boots the TS8 subsystem from a
 * description file. It also starts a worker agent named "ts" that publishes a fixed TSState record
 * every second, and a console agent whose status listener lets the test wait for the first such
 * record. The test sets sticky and non-sticky primary and CCD headers and checks them on every
 * CCD. It then clears non-sticky values, sets the sticky ones again and checks which values
 * changed or vanished. Teardown stops the publisher, shuts the three agents down and empties the
 * run-mode property.
 */
package org.galvirio.ccs.subsystem.ts8;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.rafts.REBDevice;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.subsystem.teststand.data.TSState;
import org.galvirio.ccs.utilities.ccd.CCD;
import org.galvirio.ccs.utilities.ccd.Raft;
import org.galvirio.ccs.utilities.ccd.Reb;
import org.galvirio.ccs.utilities.image.FitsHeaderMetadataProvider;
import org.galvirio.ccs.utilities.image.FitsHeadersSpecifications;
import org.galvirio.ccs.utilities.image.HeaderSpecification;
import org.galvirio.ccs.utilities.image.MetaDataSet;
import org.galvirio.ccs.utilities.readout.DaqImageSet;
import org.galvirio.ccs.utilities.readout.ReadOutParameters;
import org.galvirio.ccs.utilities.readout.ReadOutParametersBuilder;
import org.galvirio.ccs.utilities.scheduler.PeriodicTask;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

public class TS8SimpleTest extends CcsTestCaseTemplate {
           
    /**
     * Static so the one-time setup and teardown methods and the test all share the same agents and
     * task.
     */
    private static Subsystem testSubsystem = null;
    private static TS8Subsystem ts8Main = null;
    private static Subsystem teststandSubsystem = null;
    private static PeriodicTask tsstatePublisher;
    private static ConcurrentMessagingUtils cmu;
    private static Agent listener;

    @BeforeClass
    public static void createSubsystem() throws Exception {
        // Set before any agent is built or started; teardown sets it back to an empty string.
        System.setProperty("org.galvirio.ccs.run.mode", "simulation");
        testSubsystem = BootUtils.getSubsystemFromFile("ts8_fits_files_writing", "");
        testSubsystem.startAgent();
        // The cast requires the component at path "main" to be a TS8Subsystem; any other type
        // makes setup fail with a ClassCastException.
        ts8Main = (TS8Subsystem) testSubsystem.getComponentLookup().getComponentByPath("main");
        
        // The name "ts" is what TSStateListener matches as the origin agent, so renaming it here
        // would leave the test waiting with no timeout.
        teststandSubsystem = new Subsystem("ts", AgentInfo.AgentType.WORKER);
        teststandSubsystem.startAgent();
        Scheduler scheduler = new Scheduler("Scheduler for " + teststandSubsystem.getName(), 3);
        scheduler.setLogger(teststandSubsystem.getLogger());
        // Each run builds a fresh TSState with the same fixed values and publishes it under the
        // key "TSState", once per second.
        tsstatePublisher = new PeriodicTask(scheduler, () -> {
           
            TSConfig teststandc = new TSConfig();
            TSState teststandState = new TSState(0,teststandc.getCfgstate(),1000);
            teststandState.setVolts(4.5);
            teststandState.setBIAS_curr(3.3);
            teststandState.setBIASon(0);
            teststandState.setCurr(1.1);
            teststandState.setTemp(34.3);
            teststandState.setVac(22.2);
            teststandState.setLmpPwr(75.23);
            teststandState.setWl(21.0);
            teststandState.setSw1(2.1);
            teststandState.setSw2(0.3);
            teststandState.setXedpos(7);
            teststandState.setShutpos(12);
            teststandState.setSrctype("str");
            teststandState.setMonotype("abc");
            teststandState.setPDcnt(4);
            teststandState.setPDnplc(45.111);
            teststandState.setPDtype("efg");
            teststandState.setBIAStype("zzz");
            teststandState.setFilter("i");
            teststandState.setWarning("warn");
            // "TSState" is both the key the listener filters on and the text the test looks for in
            // header meta names.
            KeyValueData kd = new KeyValueData("TSState", teststandState);
            teststandSubsystem.publishSubsystemDataOnStatusBus(kd);
        }, true, "heartbeat", Level.SEVERE, 1, TimeUnit.SECONDS);
        tsstatePublisher.start();
        listener = new Agent("agent_listner", AgentInfo.AgentType.CONSOLE);
        listener.startAgent();
        cmu = new ConcurrentMessagingUtils(listener.getMessagingAccess());
    }

    @AfterClass
    public static void shutdownSubsystem() throws Exception {
        // The publisher stops before "ts" shuts down, so the task does not publish through an
        // agent that has already been shut down.
        tsstatePublisher.stop();
        testSubsystem.shutdownAgent();
        teststandSubsystem.shutdownAgent();
        listener.shutdownAgent();
        System.setProperty("org.galvirio.ccs.run.mode", "");
    }

    @Test
    public void testHeaderKeywordSetting() throws Exception {
        TSStateListener tsStateListener = new TSStateListener();
        // The listener is added while holding the lock it notifies on, so a TSState that arrives
        // at once cannot call notifyAll before wait starts. The wait has no timeout.
        synchronized(tsstatePublicationLock){
            listener.getMessagingAccess().addStatusMessageListener(tsStateListener);
            tsstatePublicationLock.wait();
        }        
        
        // Set some dummy headers 
        ts8Main.setHeader("StickyAddedPrimaryHeader", "value", true); //sticky
        // The boolean chooses sticky (true) or non-sticky (false); only non-sticky values are
        // removed by the clear step later on.
        ts8Main.setHeader("NonStickyAddedPrimaryHeader", "value", false); //non-sticky 
        String sensorId = "R00.Reb0.S01";
        ts8Main.setCCDHeader(sensorId, "StickyCCDHeader", "value", true); //sticky
        ts8Main.setCCDHeader(sensorId, "NonStickyCCDHeader", "value", false); //non-sticky 
        // Checked at the end as the CCD header value "MeasuredTemperature", which must equal 32.3.
        ts8Main.setMeasuredCCDTemperature(sensorId, 32.3);

        // Pauses for one publisher period before the headers are read.
        Thread.sleep(1000);
        
        // Check that all headers exist as expected for all CCDs
        Raft geometry = ts8Main.getGeometry();
        for (Reb reb : geometry.getRebs()) {
            for (CCD ccd : reb.getCCDs()) {
                // The provider always comes from the first REB device and is looked up by each
                // CCD's unique id.
                FitsHeaderMetadataProvider metadataProvider = ((REBDevice)ts8Main.getRebDevices().get(0)).getImageProc().getFitsService().getFitsHeaderMetadataProvider(ccd.getUniqueId());

                ReadOutParameters readOutParameters = ReadOutParametersBuilder.create().ccdType(ccd.getType()).build();
                // need to simulate making an image set to trigger certain header updates
                new DaqImageSet(ccd, readOutParameters);
                
                // Check that the primary header metadata are present
                MetaDataSet primaryMetadata = metadataProvider.getPrimaryHeaderMetadata();
                MetaDataSet ccdMetadata = metadataProvider.getAdditionalExtendedHeaderMetadata(ccd.getUniqueId());
                
                // Primary headers are expected through every CCD's provider, the non-sticky one
                // included, because nothing has been cleared yet.
                Assert.assertEquals("value", primaryMetadata.getValue("StickyAddedPrimaryHeader"));
                Assert.assertEquals("value", primaryMetadata.getValue("NonStickyAddedPrimaryHeader"));
                
                //Check that the CCD specific header metadata are present
                if(ccd.getUniqueId().equals(sensorId)) {
                    Assert.assertEquals("value", ccdMetadata.getValue("StickyCCDHeader"));
                    Assert.assertEquals("value", ccdMetadata.getValue("NonStickyCCDHeader"));
                }
                
                // Every header specification line whose meta name contains "TSState" must have a
                // non-null value under "StatusAggregator", which shows the published TSState
                // reached the headers. Lines with a null meta name are skipped.
                Map<String,HeaderSpecification> headers = FitsHeadersSpecifications.getHeaderSpecifications();
                for(String headerName: headers.keySet()){
                    HeaderSpecification specs = headers.get(headerName);
                    for (HeaderSpecification.HeaderLine line : specs.getHeaders()){
                        String metaName = line.getMetaName();
                        if (metaName != null && metaName.contains("TSState")) {
                            Assert.assertTrue(primaryMetadata.getValue("StatusAggregator", metaName) != null);
                        }
                    }
                }
            }
        }
        
        // Clear all non-sticky headers from the primary header
        ((REBDevice)ts8Main.getRebDevices().get(0)).getImageProc().getFitsService().clearNonStickyHeaderKeywordValues();

        // Set sticky headers again and check that the non-sticky ones are removed as expected
        ts8Main.setHeader("StickyAddedPrimaryHeader", "value2", true); //sticky
        // Only the sticky headers are set again, so the non-sticky ones should remain cleared.
        ts8Main.setCCDHeader(sensorId, "StickyCCDHeader", "value2", true); //sticky

        // Need to simulate making an image set again to trigger all the header updates for the specific CCD
        CCD ccd = (CCD) geometry.findGeometry(sensorId);

        // Here the provider is looked up by sensorId, the same value that ccd.getUniqueId()
        // matched in the loop above.
        FitsHeaderMetadataProvider metadataProvider = ((REBDevice)ts8Main.getRebDevices().get(0)).getImageProc().getFitsService().getFitsHeaderMetadataProvider(sensorId);

        Thread.sleep(1000);
        
        // The image set is built after the pause, so the header updates it triggers can see the
        // re-set sticky values.
        new DaqImageSet(ccd, ReadOutParametersBuilder.create().ccdType(ccd.getType()).build());

        // Check that the primary header metadata are present
        MetaDataSet primaryMetadata = metadataProvider.getPrimaryHeaderMetadata();
        MetaDataSet ccdMetadata = metadataProvider.getAdditionalExtendedHeaderMetadata(sensorId);

        // The primary header StickyAddedPrimaryHeader should have updated to the new value (value2)
        Assert.assertEquals("value2", primaryMetadata.getValue("StickyAddedPrimaryHeader"));

        // The CCD specific header, StickyCCDHeader should have updated to the new value (value2)
        Assert.assertEquals("value2", ccdMetadata.getValue("StickyCCDHeader"));

        // And the non-sticky headers should be null
        Assert.assertEquals(false, ccdMetadata.getValue("NonStickyCCDHeader") != null);
        // Asserting false on "!= null" means each non-sticky value must now read as null.
        Assert.assertEquals(false, primaryMetadata.getValue("NonStickyAddedPrimaryHeader") != null);

        // Check on the measured CCD temperature
        Assert.assertEquals(32.3, ccdMetadata.getValue("MeasuredTemperature"));
    }

    /**
     * An instance field, so the test method and its inner listener lock on the same object.
     */
    private final Object tsstatePublicationLock = new Object();
    /**
     * Wakes the waiting test when a TSState record from "ts" arrives. It stays registered
     * afterwards, so later records just call notifyAll with no thread waiting.
     */
    private class TSStateListener implements StatusMessageListener {
        private int msgCount = 0;
        @Override
        public void onStatusMessage(StatusMessage msg) {
            // Any status message from another agent, or of any type other than
            // StatusSubsystemData, is ignored.
            if ((msg.getOriginAgentInfo().getName().equals("ts")) && (msg instanceof StatusSubsystemData)) {
                StatusSubsystemData ssdata = (StatusSubsystemData) msg;
                if (ssdata.getDataKey().equals("TSState")) {
                    synchronized (tsstatePublicationLock) {
                        // notifyAll must be called while holding the monitor, which is why it sits
                        // inside this synchronized block.
                        tsstatePublicationLock.notifyAll();
                    }
                }
            }
        }
    }
}
