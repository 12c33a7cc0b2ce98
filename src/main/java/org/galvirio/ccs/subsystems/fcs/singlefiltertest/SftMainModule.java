/*
 * Runs a single-filter test bench by coordinating a carousel, an autochanger and one filter
 * object, each found among the child modules. Its query commands read the sensors to find where
 * the filter is, check whether the clamps may be unlocked, and print a status report. Its action
 * commands bring the hardware to an initial state, where the carousel holds the filter at standby,
 * or run sequence 1, which hands the filter from the carousel to the autochanger and back. The
 * sequences share the dummy filter and check the inherited halt flag between steps, returning
 * early with the step reached.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.common.BridgeToHardware;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;

public class SftMainModule extends MainModule {
              
    /**
     * The only Filter object handled here. locateFilter places it on socket1 or on the trucks, and
     * every move passes it on so each module records where it is.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Filter dummyFilter;
    
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private SftCarouselModule carousel;
    
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private SftAutoChangerModule autochanger;
    
    private boolean filterLocated = false;

    public SftMainModule(BridgeToHardware bridge) {
        super(bridge);
    }
    
    public Filter getDummyFilter(){
        return dummyFilter;
    }
    
    /**
     * Try to locate the filter.
     */
    public void postStart() {
        // The filter is located only once every device has booted, because locateFilter reads both
        // carousel and autochanger sensors.
        if(allDevicesBooted() && ! filterLocated) {
            locateFilter();
            filterLocated=true;
            FCSCst.FCSLOG.info("Filter has been located. Hardware is ready to receive commands.");
            filterLocated=false;
        }   
    }
          
    @Command(type = Command.CommandType.QUERY,
            level = 0,
            description = "Read the sensors and update location of the "
                    + "filter and state of Carousel and Autochanger.")
    public void locateFilter() {
        // Clamp states are refreshed first because the test below reads the stored Xminus clamp
        // state.
        carousel.updateClampsStateWithSensors();
        // Only the Xminus clamp is checked, and either the clamped or the unclamped state on a
        // filter puts the filter on socket1.
        if(carousel.getClampXminus().getClampState().equals(FcsEnumerations.FilterClampState.CLAMPEDONFILTER)||
                carousel.getClampXminus().getClampState().equals(FcsEnumerations.FilterClampState.UNCLAMPEDONFILTER)){
            carousel.getSocketByName("socket1").putFilterOnSocket(dummyFilter);
        }
        // Latch sensors are refreshed before the isTrucksEmpty test that follows, so the trucks
        // get the filter according to current readings.
        autochanger.updateLatchesStateWithSensors();
        if(!autochanger.isTrucksEmpty())
            autochanger.setFilterOnTrucks(dummyFilter);
        autochanger.updateTrucksLocationWithSensors();
    }
    
    /*
    * Fails if the carousel holds the filter at standby while the autochanger
    * does not hold it.
    */
    @Command(type = Command.CommandType.QUERY,
            level = 1,
            description = "Check if the carousel is ready to unlock the clamps in a safe way for the filter.",
            alias = "checkUnlock")
    public void checkPreConditionsForUnlockClamps(){
        // Sensors are read first so the check uses the current state instead of the last stored
        // one.
        updateStateWithSensors();
        // This is the only failing combination; every other combination returns normally with no
        // result.
        if(carousel.isHoldingFilterAtStandby() && !autochanger.isHoldingFilterAtStandby()){
            throw new FailedCommandException("Can't unlock clamps if filter is not held by autochanger.");
        }
    }
      
    @Command(type = Command.CommandType.QUERY,
             level = 1,
             description = "To display at a console the status of the hardware."
     )
    public String displayData() {
        // The report holds the subsystem name, then the carousel, its two clamps, the autochanger
        // and its two latches, one per line indented by two spaces; the carousel and autochanger
        // status also go to the log.
        StringBuilder sb = new StringBuilder("Data published by ");
        sb.append(getSubsystem().getName()).append("\n  ");
        FCSCst.FCSLOG.info("Carousel status="+carousel.toString());
        sb.append(carousel.toString()).append("\n  ");
        sb.append("clampXminus status=");
        sb.append(carousel.getClampXminus().toString()).append("\n  ");
        sb.append("clampXplus status=");
        sb.append(carousel.getClampXplus().toString()).append("\n  ");
        FCSCst.FCSLOG.info("autochanger status="+autochanger.toString());
        sb.append(autochanger.toString()).append("\n  ");
        sb.append("latchXminus status=");
        sb.append(autochanger.getLatchXminus().toString()).append("\n  ");
        sb.append("latchXplus status=");
        sb.append(autochanger.getLatchXplus().toString()).append("\n  ");
        return sb.toString();
    }  
      
    @Command(type = Command.CommandType.ACTION,
            level = 1,
            description = "Move the hardware to the initial state : ")    
    public String goToInitialState() {
        // Sensors are read first because every branch below depends on who holds the filter and
        // where the trucks are.
        updateStateWithSensors();
        String ack = "Hardware is at initial state and ready for a sequence1";
        
        // When the carousel already holds the filter, only the autochanger needs to be brought
        // back to standback.
        if(carousel.isHoldingFilterAtStandby()){
            if(autochanger.isAtStandback()){
                return ack;
            }
            if(autochanger.isAtStandby()){
                FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
                autochanger.ungrabFilterAtStandby();
                return ack;
            }
            // Trucks between positions are moved only when empty, and then the message from
            // goToStandback is returned instead of the acknowledgement.
            if(autochanger.isTrucksEmpty()){
                return autochanger.goToStandback();
            } else {
                return "Autochanger trucks are in the midle, but not empty, I don't know what to do.";
            }
        }
        // When the filter is on the trucks at standback, the clamps are opened unless the carousel
        // is already ready to grab. The filter is then brought to standby and grabbed by the
        // carousel, and the trucks leave empty.
        if(autochanger.isHoldingFilterAtStandback()){
            if(!carousel.isReadyToGrabAFilterAtStandby())
                carousel.releaseClamps();
            FCSCst.FCSLOG.info("=======> Autochanger trucks moving back the filter to standby position.");
            autochanger.moveFilterToStandby(dummyFilter);
            FCSCst.FCSLOG.info("=======> Carousel is grabbing filter at standby position.");
            carousel.grabFilterAtStandby(getDummyFilter());
            FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
            autochanger.ungrabFilterAtStandby();    
            return ack;
        }
        // When the filter is on the trucks at standby and the carousel does not hold it, this runs
        // the same moves as steps 3 to 5 of sequence 1.
        if(autochanger.isHoldingFilterAtStandby()){
            FCSCst.FCSLOG.info("=======> Autochanger trucks about to move loaded with the filter to standback position.");
            autochanger.moveFilterToStandback(dummyFilter);
            FCSCst.FCSLOG.info("=======> Carousel about to release Clamps.");
            carousel.releaseClamps();
            FCSCst.FCSLOG.info("=======> Autochanger trucks moving back the filter to standby position.");
            autochanger.moveFilterToStandby(dummyFilter);
            FCSCst.FCSLOG.info("=======> Carousel is grabbing filter at standby position.");
            carousel.grabFilterAtStandby(getDummyFilter());
            FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
            autochanger.ungrabFilterAtStandby();
            return ack;
       }
        // Neither module holds the filter, so no move is tried and only a message is returned.
        if(autochanger.isAtStandback() || autochanger.isAtStandby()){
            return "Nobody holds the filter : I don't know how to go to initial state.";
       }
       return "Autochanger trucks are in the midle, I don't know what to do.";
    }
    
    @Command(type = Command.CommandType.ACTION,
             level = 0,
             description = "The world famous sequence 1",
             alias = "es1")
    public String executeSequence1(){
        // After each step the halt flag is read; a halt returns a message naming the step just
        // finished and leaves the hardware where it stopped. For example, a halt raised during the
        // carousel ungrab returns "<name> Execution of Sequence1 HALTED at step 2".
        FCSCst.FCSLOG.info("=======> BEGIN Execution of Sequence1.");
        FCSCst.FCSLOG.info("=======> Autochanger trucks about to move empty to standby position.");
        autochanger.grabFilterAtStandby(dummyFilter);
        if(haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 1";
        }
        FCSCst.FCSLOG.info("=======> Carousel is ungrabbing filter at standby position.");
        carousel.ungrabFilterAtStandby(dummyFilter.getName());
        if(haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 2";
        }
        FCSCst.FCSLOG.info("=======> Autochanger trucks about to move loaded with the filter to standback position.");
        autochanger.moveFilterToStandback(dummyFilter);
        FCSCst.FCSLOG.info("=======> Carousel about to release Clamps.");
        // The clamps are released only after the trucks have carried the filter to standback, the
        // same order used in goToInitialState.
        carousel.releaseClamps();
        if(haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 3";
        }
        FCSCst.FCSLOG.info("=======> Autochanger trucks moving back the filter to standby position.");
        autochanger.moveFilterToStandby(dummyFilter);
        FCSCst.FCSLOG.info("=======> Carousel is grabbing filter at standby position.");
        carousel.grabFilterAtStandby(getDummyFilter());
        if(haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 4";
        }
        FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
        // The last step has no halt check after it, so once step 4 passes the sequence always
        // reports completion.
        autochanger.ungrabFilterAtStandby();
        FCSCst.FCSLOG.info("=======> Execution of Sequence1 completed.");
        return "Execution of Sequence1 completed";
    }
    
    @Command(type = Command.CommandType.ACTION,
             level = 0,
             description = "The world famous sequence 1 (with number of repetitions)",
             alias = "es1")
    public String executeSequence1(@Argument(name = "nExecutions", description = "Number of executions") int nb){
        // Both bounds are inclusive: 1 and 20000 are accepted, while 0 or 20001 throws before any
        // hardware moves.
        if(nb<1 || nb>20000)
            throw new IllegalArgumentException("nb has to be comprise between 1 and 20000");
        // The counter runs from 1 to nb, so nb=3 runs the sequence three times and logs nb=1, nb=2
        // and nb=3.
        for(int i=1;i<nb+1;i++){
            FCSCst.FCSLOG.info("===========================BEGIN execution Sequence1 nb="+i+" ================");
            String result = this.executeSequence1();
            // A halt ends the loop with the inner run's own message, for example "HALTED at step
            // 3" with no run count. If the halt came after that run's last check, the message is
            // instead "Execution of Sequence1 completed".
            if(haltRequired.get()) {
                return result;
            }
            FCSCst.FCSLOG.info("===========================END execution Sequence1 nb="+i+" ================");
        }                
        return name+":"+nb+" executions of Sequence1 completed";
    }
    
    @Override
    public String toString() {
        // Lists the name, the carousel and the autochanger, each on its own line.
        StringBuilder sb = new StringBuilder(name);
        sb.append("\n").append(carousel.toString());
        sb.append("\n").append(autochanger.toString());
        return sb.toString();
    }



    /**
     * Updates the state of the carousel and the autochanger according to the
     * sensors values.
     */
    @Override
    @Command(type = Command.CommandType.QUERY,
            level = 1,
            description = "Read the sensors and update the state of the carousel"
                    + " and the autochanger.")
    public void updateStateWithSensors() {
        // The base-class update runs before the carousel and the autochanger refresh their own
        // state.
        super.updateStateWithSensors();
        carousel.updateStateWithSensors();
        autochanger.updateStateWithSensors();
    }      
    

}
