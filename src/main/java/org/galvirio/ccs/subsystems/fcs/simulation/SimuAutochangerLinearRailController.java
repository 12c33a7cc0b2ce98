/*
 * Simulates the linear rail controller of one autochanger truck. A write of a target position
 * moves the simulated trucks in steps, sleeping 100 ms between steps. At each step and at the
 * final position, it drives the sibling Pluto gateway simulation to set the sensors that this
 * position would switch. The driver-side controller also sets its follower's position, so both
 * trucks move together, and the other controller is put in master-encoder mode. init must run
 * before any move, since it fetches the trucks, latches and follower. Brake and homing are only
 * kept as flags.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.subsystems.fcs.Autochanger;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForLinearRail;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * This class simulates the EPOS elements of autochangers trucks controllers.
 * 
 *
 */
public class SimuAutochangerLinearRailController extends SimuEPOSController
implements EPOSControllerForLinearRail
{
    private static final Logger FCSLOG = Logger.getLogger(SimuAutochangerLinearRailController.class.getName());

    /**
     * minimal position of the encoder ribbon.
     */
    @ConfigurationParameter(units = "unitless", description = "minimal position of the encoder ribbon.", category = "controller")
    private volatile int encoderRibbonMinValue;
    

    /**
     * Tells whether a filter is held, and gets its state refreshed from the sensors at every step
     * of a move.
     */
    @LookupField(strategy=LookupField.Strategy.TREE)
    private Autochanger autochanger;
    
    /**
     * Set in init from the component at path autochangerTrucks; gives the driver side and the
     * named positions that the move compares against, and publishes positions.
     */
    private AutochangerTwoTrucks trucks;

    /**
     * Only siblings of this node can be used to find an instance of SimuAutochangerPlutoGateway
     */
    @LookupField(strategy = LookupField.Strategy.SIBLINGS)
    private SimuAutochangerPlutoGateway plutoGateway;

    /**
     * Used only in the init error message.
     */
    @LookupPath
    private String nodePath;
    
    /**
     * May be null, in which case the carousel socket updates at the end of a move are skipped.
     */
    @LookupField(strategy=LookupField.Strategy.TREE)
    private SimuTTC580 hyttc580;
    
    /**
     * Used to decide whether trucks arriving at standby should find a filter, and which filter ID
     * to report.
     */
    @LookupField(strategy=LookupField.Strategy.TREE,pathFilter="carousel")
    private FilterHolder carousel;
    
    /**
     * An opened state is required before the autochanger is reported empty on leaving standby.
     */
    private AutochangerTwoLatches latches;
    
    /**
     * Set only in the driver truck controller.
     * Used to move both trucks.
     */
    private SimuAutochangerLinearRailController followerController;
    
    /**
     * Starts true, and homing and checkHomingNeeded both set it to true, so isHomingDone always
     * returns true.
     */
    private boolean homingDone  = true;

    /**
     * Single flag behind both the published brake state and isBrakeActivated; activateBrake sets
     * it and doReleaseBrake clears it.
     */
    private boolean brakeActivatedPub;

    @Override
    public boolean isBrakeActivatedPub() {
      return brakeActivatedPub;
    }

    @Override
    public void setBrakeActivatedPub(boolean brakeActivatedToPublish) {
      this.brakeActivatedPub = brakeActivatedToPublish;
    }
      
    /**
     * Changes only the encoder ribbon value, not position.
     */
    public void setSsiPosition(int ssiPosition) {
       this.ssiPosition=ssiPosition;
    }
    
    public int getEncoderRibbonMinValue() {
        return encoderRibbonMinValue;
    }
    
    /**
     * Keeps the ribbon value offset from position by the ribbon minimum: with a minimum of 1000
     * and pos 500, ssiPosition becomes 1500.
     */
    private void setTrucksPosition(int pos) {
      position=pos;
      // followerController is set only on the driver in init, so this guard is needed to avoid
      // using a null follower.
      if (isDriver()) {
            followerController.setPosition(pos);
      }
      ssiPosition=encoderRibbonMinValue+pos;
    }

	/**
	 * @return true if and only if the linear rail is on the driver side.
	 */
    private boolean isDriver() {
        // Substring match of the driver side against this component's name; trucks must already be
        // set by init.
        return getName().contains(trucks.getDriverSide());
    }

    @Override
    public void init() {
        // Fails fast, since every sensor simulation in a move goes through this gateway.
        if( plutoGateway == null )
        {
           throw new  RuntimeException("Invalid initialization. An instance of " 
           		+ "SimuAutochangerPlutoGateway should have been picked up from the Lookup"
           		+ " tree from the siblings of this node: "+nodePath);
        }
        ComponentLookup lookup = subs.getComponentLookup();
        trucks=(AutochangerTwoTrucks) lookup.getComponentByPath("autochangerTrucks");
        latches=(AutochangerTwoLatches) lookup.getComponentByPath("latches");
        // A freshly initialised rail sits at position offset zero on the ribbon.
        setSsiPosition(encoderRibbonMinValue);
        if (isDriver()) {
            // The driver's follower is the controller of the opposite side.
            if ("Xminus".contains(trucks.getDriverSide())) {
                followerController=(SimuAutochangerLinearRailController) lookup.getComponentByPath("acTruckXplusController");
            } else {
                followerController=(SimuAutochangerLinearRailController) lookup.getComponentByPath("acTruckXminusController");
            }
        }
        if (! isDriver()) {
            // The non-driver controller follows the driven truck's encoder.
            mode=EPOSEnumerations.EposMode.MASTER_ENCODER; // follow driven truck
        }
    }

    /**
     * Simulate trucks motion and publish trucks positions.
     * 
     * Note: when the simulated trucks arrive at a known position, 
     * the related sensors of the plutoGateway are simulated.
     * 
     * @param positionToReached the value of the target position
     */
    @Override
    public void writeTargetPosition(int positionToReached) {
        targetPosition = positionToReached;
        // Saved because each step overwrites position; the filter presence checks and the socket
        // update compare against the starting point.
        int positionInitiale = position;
        FCSLOG.finer("autochanger trucks are moving.");
        FCSLOG.finer(name+"=> initial position = "+position);
    
        int stepsNB;

        // A move longer than 10000 units uses 20 steps, a shorter one uses 5: from 0 to 25000,
        // steps of 1250; from 0 to 1003, steps of 200, truncated by integer division.
        if ( Math.abs(targetPosition-position) > 10000 ) { // big movement...
            stepsNB = 20;
        }
        else {
            stepsNB = 5;
        }

        int stepHeight = (targetPosition-position)/stepsNB; // number of encoder rubans steps for each movement
        // Only intermediate positions are set here; the truncation remainder is covered by the
        // exact final position set just below.
        simulateTrucksMotion(positionInitiale, stepsNB, stepHeight);

        // final truck position:
        setTrucksPosition(targetPosition);

        // Publish trucks positions
        trucks.updatePositionAndPublish();
        trucks.publishData();
        
        // Logs the gateway byte values before the final sensor simulation.
        FCSLOG.info("plutoGateway="+plutoGateway.toString());

        // updates of autochanger and trucks states 
        // are done in plutoGateway's sensors simulations that are driven from trucks controller simulation
        if (position == trucks.getHandoffPosition()) { 
            // Named positions match only by exact equality and are checked in this order: handoff,
            // standby, online, then the approach-online band, which includes the approach position
            // but excludes online; anything else counts as travel.
            FCSLOG.info("simulateAutochangerTrucksIsAtHandoff");
            plutoGateway.simulateAutochangerTrucksAreAtHandoff();
        } else if (position == trucks.getStandbyPosition()) { 
            plutoGateway.simulateAutochangerTrucksAreAtStandby();
            // Arrival at standby while the carousel holds a filter also sets the filter presence
            // sensors.
            if (carousel.isHoldingFilter()) {
                FCSLOG.info("simulateFilterIsOnAutochanger");
                plutoGateway.simulateFilterIsOnAutochanger();
            }
        } else if (position == trucks.getOnlinePosition()) { 
            FCSLOG.info("simulateAutochangerTrucksIsOnline");
            plutoGateway.simulateAutochangerTrucksAreOnline();
        } else if (position <= trucks.getApproachOnlinePosition() && position > trucks.getOnlinePosition()) {
            plutoGateway.simulateOnlineSensorsOn();
        } else {
            FCSLOG.info("simulateAutochangerTrucksIsInTravel");
            plutoGateway.simulateAutochangerTrucksAreInTravel();
        }
        // Socket state is changed only when a TTC580 simulation was found and the autochanger
        // holds a filter.
        if (hyttc580 != null) {
            if (autochanger.isHoldingFilter()) {
                updateSocketAtStandbyState(positionInitiale,position,autochanger.getFilterID());
            }
        }
        FCSLOG.info("plutoGateway="+plutoGateway.toString());
    }

    /**
     * Runs at every intermediate step. Arriving from below standby, with standby at 10000 and a
     * step of 500, the filter is reported from position 9500 onward, being above 9000. When the
     * move leaves standby toward lower positions, stepHeight is negative and the threshold lies
     * above standby. The first step then already reports the autochanger as empty if the latches
     * are open.
     */
    private void simulateFilterPresenceSensors(int positionInitiale, int stepHeight) {
        if (
                (positionInitiale < trucks.getStandbyPosition()) 
                &&
                (position > trucks.getStandbyPosition() - 2*stepHeight)
                &&
                (carousel.isHoldingFilter())
                ) { 
            //<--- trucks are arriving at standby position where the carousel holds a filter.
            FCSLOG.info("simulateFilterIsOnAutochanger");
            plutoGateway.simulateFilterIsOnAutochanger();
            // A filter ID of zero is not sent to the gateway.
            if (carousel.getFilterID() != 0) {
                plutoGateway.simulateFilterIDOnAutochanger(carousel.getFilterID());
            }
        } else 
        if (
                (positionInitiale == trucks.getStandbyPosition()) 
                && 
                (position < trucks.getStandbyPosition() - 2*stepHeight)
                &&
                latches.isOpened()
                ) { 
            //<--- trucks have left Standby position
            FCSLOG.info("simulateAutochangerIsEmpty");
            plutoGateway.simulateAutochangerIsEmpty();
        }
        autochanger.updateStateWithSensors();
        trucks.publishData();
    }

    /**
     * Sets positions for steps 1 to stepsNB-1 only. The halt flag is checked after each 100 ms
     * sleep and ends the loop early.
     */
    private void simulateTrucksMotion(int positionInitiale, int stepsNB, int stepHeight) {
        for (int i=1;i<stepsNB;i++) {
            setTrucksPosition(positionInitiale + i*stepHeight);
            trucks.updatePositionAndPublish();
            FCSLOG.info("trucks Position="+trucks.readPosition());
            simulateFilterPresenceSensors(positionInitiale, stepHeight);
            FCSLOG.finer(name+"i="+i+",position="+position);
            try {
                Thread.sleep(100);
                if (trucks.getHaltRequired().get()) {
                    FCSLOG.finer(name+" STOP simulated trucks motion.");
                    break;
                }
            } catch (InterruptedException ex) {
                FCSLOG.severe(ex.toString());
                // An interrupted sleep aborts the move as a rejected command.
                throw new RejectedCommandException(name + " sleep was interrupted.");
            }
        }
    }
    
        /**
         * Acts only on exact moves between standby and approach-standby. Leaving standby
         * disengages the socket. Returning to standby stores the filter on the carousel, then
         * reports the filter ID on the autochanger again.
         */
        private void updateSocketAtStandbyState(int initialPosition, int finalPosition, int filterID) {
        if ((finalPosition == trucks.getApproachStandbyPosition()) && (initialPosition == trucks.getStandbyPosition())) {
            hyttc580.updateDisengageFromAC();
        }
        if ((finalPosition == trucks.getStandbyPosition()) && (initialPosition == trucks.getApproachStandbyPosition())) {
            FCSLOG.finest(() -> "filter ID on autochanger before hyttc580.updateStoreFilterOnCarousel = "+ autochanger.getFilterID());
            hyttc580.updateStoreFilterOnCarousel(filterID);
            FCSLOG.finest(() -> "filter ID on autochanger after hyttc580.updateStoreFilterOnCarousel = "+ autochanger.getFilterID());
            plutoGateway.simulateFilterIDOnAutochanger(filterID);
        }
    }

  /**
   * Nothing to configure on simulated digital inputs.
   */
  @Override
  public void configureDigitalInputOfLinearRails() {
  }

  @Override
  public void configureDigitalOutputOfLinearRails() {
  }

  @Override
  public void homing() {
    homingDone = true;
  }

  @Override
  public void checkHomingNeeded() {
    homingDone = true;
  }

  @Override
  public boolean isHomingDone() {
    return homingDone;
  }

  @Override
  public void activateBrakeAndDisable() {
    // The brake flag is set before the inherited shutdown runs.
    activateBrake();
    shutdownController();
  }

  @Override
  public void doReleaseBrake() {
     brakeActivatedPub = false;
  }

  @Override
  public boolean isBrakeActivated() {
    return brakeActivatedPub;
  }

  @Override
  public void activateBrake() {
    brakeActivatedPub = true;
  }

}
