/*
 * Top module of a single-filter test bench, built on the bridge passed to its constructor. It
 * finds one filter, a carousel and an autochanger among its children. It reads their sensors to
 * work out where that one filter is. It offers commands that either bring the hardware to its
 * initial state or run Sequence1, a handover loop between the two mechanisms at standby and
 * standback. Decisions based on state are made only after a sensor update. Long sequences check
 * the inherited haltRequired flag between steps, so an operator halt stops them at a step
 * boundary.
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

/**
 * 
 * CCS top module.
 * 
 */
public class SftMain extends MainModule {

    /**
     * Filled by a lookup among this module's children. It is the only filter this bench handles,
     * and it is passed to every autochanger and carousel move.
     */
    @LookupField(strategy=LookupField.Strategy.CHILDREN)
    private Filter dummyFilter;

    @LookupField(strategy=LookupField.Strategy.CHILDREN)
    private SftCarousel carousel;

    @LookupField(strategy=LookupField.Strategy.CHILDREN)
    private SftAutoChanger autochanger;

    private boolean filterLocated = false;

    public SftMain(BridgeToHardware bridge) {
        super(bridge);
    }

    public void init() {
        // Tags the agent with the single-filter-test property.
        subs.setAgentProperty("org.galvirio.ccs.subsystem.fcs.single-filter-test", "single-filter-test");
    }

    public Filter getDummyFilter() {
        return dummyFilter;
    }

    public void postStart() {
        // Locating runs at startup only when every device has booted; otherwise the operator is
        // told to call locateFilter by hand.
        if (allDevicesBooted() && !filterLocated) {
            locateFilter();
            filterLocated = true;
            FCSCst.FCSLOG.info("Filter has been located. Hardware is ready to receive commands.");
            filterLocated = false;
        } else {
            FCSCst.FCSLOG.error("Filter has NOT been located. Hardware is NOT ready to receive commands.");
            FCSCst.FCSLOG.error("===> MUST launch a command locateFilter by hand when FCS is up <===");
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the sensors and update location of the filter and state of Carousel and Autochanger.")
    public void locateFilter() {
        // The carousel sensors are read first because the clamp state tested next comes from them.
        // If clamp Xminus is on the filter, whether clamped or unclamped, the filter is taken to
        // be in socket1, which then gets the filter's ID.
        carousel.updateStateWithSensors();
        if (carousel.getClampXminus().getClampState().equals(FcsEnumerations.FilterClampState.CLAMPEDONFILTER)
                || carousel.getClampXminus().getClampState().equals(FcsEnumerations.FilterClampState.UNCLAMPEDONFILTER)) {
            carousel.getSocketByName("socket1").setFilterID(dummyFilter.getFilterID());
        }

        // The latch state is refreshed before asking whether the trucks are empty, and the truck
        // location is refreshed last.
        autochanger.updateLatchesStateWithSensors();
        if (!autochanger.isTrucksEmpty()) {
            autochanger.setFilterOnTrucks(dummyFilter);
        }
        autochanger.updateTrucksLocationWithSensors();
    }

    @Command(
            type = Command.CommandType.QUERY, level = 1, 
            description="Check if the carousel is ready to unlock the clamps in a safe way for the filter.",
            alias="checkUnlock")
    public void checkPreConditionsForUnlockClamps() {
        // The sensors are refreshed so the check uses current state. The check fails only when the
        // carousel holds the filter at standby and the autochanger does not hold it as well.
        updateStateWithSensors();
        if (carousel.isHoldingFilterAtStandby() && !autochanger.isHoldingFilterAtStandby()) {
            throw new FailedCommandException("Can't unlock clamps if filter is not held by autochanger.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, 
            description="Move the hardware to the initial state : ")
    public String goToInitialState() {
        // The result is either the ack string or a message explaining why the initial state could
        // not be reached. Only autochanger.goToStandback can return a different string through
        // this path.
        updateStateWithSensors();
        String ack = "Hardware is at initial state and ready for a sequence1";
        // The target state is the carousel holding the filter at standby with the autochanger away
        // at standback.
        if (carousel.isHoldingFilterAtStandby()) { // case 1 : carousel is holding filter at standby
            if (autochanger.isAtStandback()) { // nothing to do !
                return ack;
            } else if (autochanger.isAtStandby()) { // filter is at standby and unavailable for the carousel
                FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
                // When the carousel already holds the filter, the autochanger only needs to let go
                // and withdraw.
                autochanger.ungrabFilterAtStandby();
                return ack;
            } else if (autochanger.isTrucksEmpty()) { // autochanger trucks are between standby and standback
                return autochanger.goToStandback();
            } else {
                return "Autochanger trucks are in the midle, but not empty, I don't know what to do.";
            }
        } else { // if carousel is not holding at standby then...
            if (autochanger.isHoldingFilterAtStandback()) { // case 2 : loaded autochanger is at standback
                // The carousel clamps are released first so the carousel can grab the filter when
                // the autochanger brings it back.
                if (!carousel.isReadyToGrabAFilterAtStandby()) {
                     // carousel is not ready to grab the filter at standby
                    carousel.releaseClamps();
                }
                FCSCst.FCSLOG.info("=======> Autochanger trucks moving back the filter to standby position.");
                autochanger.moveFilterToStandby(dummyFilter);
                FCSCst.FCSLOG.info("=======> Carousel is grabbing filter at standby position.");
                carousel.grabFilterAtStandby(getDummyFilter());
                FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
                autochanger.ungrabFilterAtStandby();
                return ack;
            } else if (autochanger.isHoldingFilterAtStandby()) { // case 3 : loaded autochanger is at standby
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
        }

        // Reached when neither mechanism holds the filter, or when the autochanger holds it
        // somewhere other than standby or standback.
        if (autochanger.isAtStandback() || autochanger.isAtStandby()) { // nobody holds then filter.
            return "Nobody holds the filter : I don't know how to go to initial state.";
        } else { // can't be !
            return "Autochanger trucks are in the midle, I don't know what to do.";
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 0, description = "The world famous sequence 1",
            alias = "es1")
    public String executeSequence1() {

        FCSCst.FCSLOG.info("=======> BEGIN Execution of Sequence1.");
        FCSCst.FCSLOG.info("=======> Autochanger trucks about to move empty to standby position.");
        // Step 1: the autochanger grabs the filter at standby. The halt flag is checked after
        // steps 1 to 4, so a halt returns a message naming the last step done; the final ungrab
        // has no check.
        autochanger.grabFilterAtStandby(dummyFilter);
        if (haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 1";
        }
        FCSCst.FCSLOG.info("=======> Carousel is ungrabbing filter at standby position.");
        // Step 2: the carousel lets go, leaving the filter held only by the autochanger.
        carousel.ungrabFilterAtStandby(dummyFilter.getName());
        if (haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 2";
        }

        FCSCst.FCSLOG.info("=======> Autochanger trucks about to move loaded with the filter to standback position.");
        // Step 3 groups two moves: carry the filter to standback, then release the carousel
        // clamps. A halt is seen only after both have run.
        autochanger.moveFilterToStandback(dummyFilter);
        FCSCst.FCSLOG.info("=======> Carousel about to release Clamps.");
        carousel.releaseClamps();
        if (haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 3";
        }

        FCSCst.FCSLOG.info("=======> Autochanger trucks moving back the filter to standby position.");
        // Step 4 returns the filter to standby and gives it back to the carousel.
        autochanger.moveFilterToStandby(dummyFilter);
        FCSCst.FCSLOG.info("=======> Carousel is grabbing filter at standby position.");
        carousel.grabFilterAtStandby(getDummyFilter());
        if (haltRequired.get()) {
            return name + " Execution of Sequence1 HALTED at step 4";
        }
        FCSCst.FCSLOG.info("=======> Autochanger moving back empty to online position.");
        autochanger.ungrabFilterAtStandby();
        FCSCst.FCSLOG.info("=======> Execution of Sequence1 completed.");
        return "Execution of Sequence1 completed";
    }

    @Command(type = Command.CommandType.ACTION, level = 0,
            description = "The world famous sequence 1 (with number of repetitions)",
            alias = "es1")
    public String executeSequence1(
            @Argument(name = "nExecutions", description = "Number of executions") int nb) {
        // nb must be between 1 and 20000 inclusive; any other value throws before any motion.
        if (nb < 1 || nb > 20000) {
            throw new IllegalArgumentException("nb has to be comprise between 1 and 20000");
        }
        // i runs from 1 to nb inclusive. For example, with nb = 3 and a halt during the second
        // run, the method returns "<name>: execution nb=2 of Sequence1 HALTED: " followed by that
        // run's message. The run's message can still read "completed" if the halt came after its
        // last check.
        for (int i = 1; i < nb + 1; i++) {
            FCSCst.FCSLOG.info("===========================BEGIN execution Sequence1 nb=" + i + " ================");
            String result = executeSequence1();
            FCSCst.FCSLOG.info("===========================END execution Sequence1 nb=" + i + " ================");
            if (haltRequired.get()) {
                return name + ": execution nb=" + i + " of Sequence1 HALTED: " + result;
            }
        }
        return name + ":" + nb + " executions of Sequence1 completed";
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the sensors and update the state of the carousel and the autochanger.")
    public void updateStateWithSensors() {
        // The parent's update runs first, then the carousel's, then the autochanger's.
        super.updateStateWithSensors();
        carousel.updateStateWithSensors();
        autochanger.updateStateWithSensors();
    }

}
