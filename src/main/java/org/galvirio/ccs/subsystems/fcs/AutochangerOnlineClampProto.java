/*
 * Controls the autochanger's ONLINE clamp by sending motor currents to an EPOS controller in
 * CURRENT mode and reading two complementary sensor pairs, one for closed and one for open. Each
 * action command refreshes state, checks lockStatus and the autochanger's conditions, then passes
 * a MobileItemAction to executeAction. startAction writes a single current or a stepped ramp on
 * the scheduler, isActionCompleted decides when the target is met, and endAction brakes and
 * disables the controller. lockStatus is rebuilt from the sensors in updateState, and LOCKED also
 * depends on the persisted last sent current. postStart initializes the controller only if it is
 * already booted.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FcsAlert;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.ControlledBySensors;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerWithBrake;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.common.MovedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * Clamp state lives in lockStatus, which the is*() queries read without touching hardware; only
 * updateState changes it. The action flow goes through the MobileItem hooks overridden here:
 * startAction, isActionCompleted, updateStateWithSensorsToCheckIfActionIsCompleted, endAction,
 * abortAction and quickStopAction.
 */
public class AutochangerOnlineClampProto  extends MobileItem implements MovedByEPOSController,ControlledBySensors {

   private static final Logger FCSLOG = Logger.getLogger(AutochangerOnlineClampProto.class.getName());

   public static final String CURRENT_MONITOR_TASK_NAME="-monitorCurrent";
   /**
    * Milliseconds. Close and unlock use this value as their command timeout and their
    * executeAction timeout. TIMEOUT_FOR_OPENING is also used for lock and as the wait limit of
    * every current ramp.
    */
   public static final int TIMEOUT_FOR_CLOSING=15000;//millisec
   public static final int TIMEOUT_FOR_OPENING=15000;//millisec
   
   @LookupField(strategy = LookupField.Strategy.TREE)
   private Autochanger autochanger;
   @LookupField(strategy = LookupField.Strategy.TREE)
   private AlertService alertService;

   /**
    * These fields are set only by the constructor, so every action and query goes to the same
    * controller. closeSensors decide CLOSED and openSensors decide OPENED.
    */
   private final EPOSControllerForOnlineClamp controller;
   private final ComplementarySensors closeSensors;
   private final ComplementarySensors openSensors;
   
   @LookupField(strategy = LookupField.Strategy.TREE)
   private AgentPeriodicTaskService periodicTaskService;
   
   /**
    * This is the target of the lock ramp. updateState reports LOCKED only while sentCurrent equals
    * this value, so if it equals finalCurrentToClose, a closed clamp already reads as LOCKED.
    */
   @ConfigurationParameter(range = "-7000..7000", description = "Current to lock ONLINE clamp", category = "autochanger", units = "mA")
   private volatile int currentToClamp = 0;
   /**
    * This is the end value of the open ramp, and it is negated to give the start of the close
    * ramp: a value of 1500 makes closing start at -1500 mA.
    */
   @ConfigurationParameter(range = "-2000..2000", description = "Current to open ONLINE clamp", category = "autochanger", units = "mA")
   private volatile int currentToOpen = 0;
   /**
    * Written by sendCurrentToControllerAndSaveValue, which persists it at once, so after a restart
    * updateState can still tell LOCKED from CLOSED. It is volatile because ramp steps write it
    * from the scheduler thread.
    */
   @Persist
   private volatile int sentCurrent = 0;// current sent to controller mA : use only to save it

   /**
    * Updated only by isCurrentReached, from the controller reading.
    */
   private int currentReadOnController;//current value read on controller : don't save it.

   private int position;//position read on controller : don't save it.
   
   /**
    * These are the step sizes of the ramps; the clamp step is used both when locking and when
    * unlocking. The setters pass each new value through FcsUtils.checkPositive before storing it.
    */
   @ConfigurationParameter(range = "0..2000", description = "Increment of current to lock in a current ramp", category = "autochanger", units = "mA")
   private int incrementCurrentToClamp = 250;
   @ConfigurationParameter(range = "0..1000", description = "Increment of current to close clamp in a current ramp", category = "autochanger", units = "mA")
   private int incrementCurrentToClose = 250;
   @ConfigurationParameter(range = "0..1000", description = "Increment of current to open clamp in a current ramp", category = "autochanger", units = "mA")
   private int incrementCurrentToOpen = 250;
   /**
    * This value is recomputed from currentToOpen at the start of each close action, so later
    * configuration changes to currentToOpen are taken into account.
    */
   private int initialCurrentToClose =- currentToOpen;
   /**
    * End of the close and unlock ramps, and the holding current written before the brake is
    * released for open and lock. Close and unlock count as complete when sentCurrent equals it.
    */
   @ConfigurationParameter(range = "-3000..3000", description = "Final current to close clamp in a current ramp", category = "autochanger", units = "mA")
   private int finalCurrentToClose = 0;//mA
   
   private LockStatus lockStatus = LockStatus.UNKNOWN;
   
   /**
    * Set true only after initializeAndCheckHardware returns without exception in
    * initializeController; no code here sets it back to false.
    */
   private volatile boolean initialized;
   /**
    * Starts true and is cleared during configureController. If writing the digital I/O parameters
    * fails midway, myDevicesReady reports false until a later configureController run completes.
    */
   private boolean controllerConfigured=true;

   /**
    * Handle of the running ramp task. Each writeCurrentRamp overwrites it; the task itself uses it
    * to cancel, and waitForEndOfCurrentRamp uses it to wait.
    */
   private ScheduledFuture<?> currentRampHandle;
   
   public AutochangerOnlineClampProto(EPOSControllerForOnlineClamp controller,
                                 ComplementarySensors closeSensors,
                                 ComplementarySensors openSensors){
      this.controller = controller;
      this.closeSensors=closeSensors;
      this.openSensors=openSensors;
   }
   
   @ConfigurationParameterChanger
   public void setIncrementCurrentToClamp(int stepHeightAbsValue) {
       FcsUtils.checkPositive(stepHeightAbsValue);
       this.incrementCurrentToClamp = stepHeightAbsValue;
   }

   @ConfigurationParameterChanger
   public void setIncrementCurrentToOpen(int incrementCurrentToOpen) {
       FcsUtils.checkPositive(incrementCurrentToOpen);
       this.incrementCurrentToOpen = incrementCurrentToOpen;
   }

   @ConfigurationParameterChanger
   public void setIncrementCurrentToClose(int incrementCurrentToClose) {
       FcsUtils.checkPositive(incrementCurrentToClose);
       this.incrementCurrentToClose = incrementCurrentToClose;
   }
   
   @Override
   public EPOSControllerWithBrake getController() {
      return controller;
   }

   public int getCurrentToOpen(){
      return currentToOpen;
   }
   
   public int getCurrentToClamp(){
      return currentToClamp;
   }
   
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if lockSensor and lockSensorC return the same value. Doesn't read again sensors.")
   public boolean isCloseSensorsInError(){
      return closeSensors.isInError();
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if unlockSensor and unlockSensorC return the same value. Doesn't read again sensors.")
   public boolean isOpenSensorsInError(){
      return openSensors.isInError();
   }

   @Override
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if in ERROR which means that closeSensor or openSensor is in ERROR or that"
                    + "openSensor and closeSensor return non consistant values. Doesn't read again sensors.")
   public boolean isInError(){
      // ERROR covers either sensor pair being in error, and also both pairs being on together, as
      // set in updateState.
      return lockStatus== LockStatus.ERROR;
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if CLOSED. Doesn't read again sensors.")
   public boolean isClosed(){
      // This is false while LOCKED, because LOCKED replaces CLOSED in updateState; a caller
      // wanting "closed or locked" must test both.
      return (lockStatus== LockStatus.CLOSED);
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if homing of controller has been done.")
   public boolean isHomingDone(){
      return controller.isHomingDone();
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if LOCKED. Doesn't read again sensors.")
   public boolean isLocked(){
      return (lockStatus== LockStatus.LOCKED);
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if OPENED. Doesn't read again sensors.")
   public boolean isOpened(){
      return (lockStatus== LockStatus.OPENED);
   }
   
   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if INTRAVEL. Doesn't read again sensors.")
   public boolean isInTravel(){
      return (lockStatus== LockStatus.INTRAVEL);
   }

   @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if clamp is initialized : "
                    + "controller is booted and "
                    + "parameters in the controller CPU have been opened and "
                    + "controller is configured."
   )
   public boolean isInitialized() {
      return initialized;
   }

   @Override
   public void init() {
       // The handler returns CLEAR_ALERT regardless of the alert or its state, so every alert
       // registered here may be cleared at any time.
       ClearAlertHandler alwaysClear = new ClearAlertHandler() {
           @Override
           public ClearAlertHandler.ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
               return ClearAlertHandler.ClearAlertCode.CLEAR_ALERT;
           }
       };
       alertService.registerAlert(FcsAlert.HARDWARE_ERROR.getAlert(controller.getName()), alwaysClear);
       alertService.registerAlert(FcsAlert.SDO_ERROR.getAlert(controller.getName()), alwaysClear);
       alertService.registerAlert(FcsAlert.AC_SENSOR_ERROR.getAlert(), alwaysClear);
   }

   public void build() {
   }

    /**
     * controllerConfigured starts true, so before any configureController call this depends only
     * on the controller.
     */
    @Override
    @Command(type = CommandType.QUERY,
            level = 1,
            description = "Returns true if controller is initialized and configured."
    )
    public boolean myDevicesReady() {
        //PREREQ : do not call a command.
        return controller.isInitialized() && controllerConfigured;
    }

    @Command(type = CommandType.QUERY,
            level = 1,
            description = "Check if the onlineClamp can be locked."
    )
    public void checkConditionsForOpening() {
        autochanger.checkConditionsForActioningOnlineClamps();

        // Opening also needs the autochanger to be holding a filter; closing needs only the common
        // autochanger checks.
        if(!autochanger.isHoldingFilter()){
            throw new RejectedCommandException(name + " can't be OPENED if autochanger is not HOLDING filter.");
        }
    }

    @Command(type = CommandType.QUERY,
            level = 1,
            description = "Check if the onlineClamp can be locked."
    )
    public void checkConditionsForClosing() {
        autochanger.checkConditionsForActioningOnlineClamps();
    }

    @Override
    public void postStart() {
        FCSLOG.fine(() -> name + " BEGIN postStart.");
       // When the controller is not booted, initialization is skipped and initialized stays false,
       // so the controller has to be initialized by hand.
       if(controller.isBooted()){
          initializeController();
       } else {
          FCSLOG.severe(() -> name + " could not initialize controller in postStart. Do it by hand.");
       }
       FCSLOG.fine(() -> name + " END postStart.");
   }

   private void initializeController() {
      try {
         controller.initializeAndCheckHardware();
         initialized = true;
      } catch (FcsHardwareException | FailedCommandException ex) {
         // A hardware or command failure becomes a HARDWARE_ERROR alarm instead of propagating, so
         // postStart finishes either way.
         raiseAlarm(FcsAlert.HARDWARE_ERROR, name + " couldn't initialize controller", controller.getName(), ex);
      }
   }

    @Command(type = CommandType.QUERY,
            level = 1,
            description = "Read in the CPU of the controller parameters for mode CURRENT."
                    + "If a parameter has a different value than in configuration throws an exception.")
    public void enableAndCheckControllerBeforeAction(MobileItemAction action) {
        // The controller is put in operation enable and switched to CURRENT mode before checkFault
        // runs, so the fault check sees the state after both changes.
        controller.goToOperationEnable();
        controller.changeMode(EPOSEnumerations.EposMode.CURRENT);
        controller.checkFault();
    }

    public void checkControllerWhenGoingFromEngineeringModeToNormal() {
        controller.checkParameters(EPOSEnumerations.EposMode.CURRENT);
        // Parameters are read back for CURRENT mode only; any mismatch is logged and raised as
        // FcsHardwareException.
        if (!controller.isParametersOK()) {
            String msg = name + " Some parameter values are not the same in CPU and configuration system.";
            FCSLOG.severe(msg);
            throw new FcsHardwareException(msg);
        }
    }

    @Command(type = CommandType.ACTION,
            level = 1,
            description = "Configure controller."
    )
    public void configureController(){
      try {
            // The flag is cleared before the writes and set again only if both succeed. An
            // SDORequestException is logged as a warning and not rethrown, which leaves the flag
            // false.
            controllerConfigured = false;
            configureDigitalInputOfOnlineClamps();
            configureDigitalOutputOfOnlineClamps();
            controllerConfigured = true;
        } catch (SDORequestException ex) {
            FCSLOG.log(Level.WARNING, name, ex);
        }
    }

    public void updateStateAndCheckSensors() {
        // Sensors are refreshed through the autochanger rather than read here, and are then passed
        // to checkSensors with AC_SENSOR_ERROR.
        autochanger.updateStateWithSensors();
        checkSensors(FcsAlert.AC_SENSOR_ERROR, name);
    }

   @Command(type = CommandType.ACTION,
                level = 1,
                description = "Update state from sensors values."
    )
   public void updateState(){
      boolean closed = closeSensors.isOn();
      boolean opened = openSensors.isOn();
      boolean someSensorsInError = (closeSensors.isInError() || openSensors.isInError());
      // Error takes priority over every other state: either pair reporting an error, or both pairs
      // on at once, which contradict each other.
      boolean inError = someSensorsInError || (closed && opened);
      if(inError){
         lockStatus=LockStatus.ERROR;
      } else if(closed){
         lockStatus= LockStatus.CLOSED;
      } else if(opened){
         lockStatus=LockStatus.OPENED;
      } else {
         // With neither pair on and no error, the clamp is between its end positions.
         lockStatus=LockStatus.INTRAVEL;
      }
      // LOCKED is derived, not sensed: the close sensors must be on and the last current sent must
      // be the clamping current. This test runs after the sensor checks and is skipped when they
      // report an error.
      if(closed && !inError){
         //we check also that current sent to controller is the final value
         if(sentCurrent == currentToClamp) {
                lockStatus = LockStatus.LOCKED;
            }
      }
      // Every state update is published, even when lockStatus did not change.
      publishData();
   }

   @Override
   public void updateStateWithSensorsToCheckIfActionIsCompleted() {
      autochanger.updateStateWithSensors();
   }

   @Override
   public boolean isActionCompleted(MobileItemAction action) {
       // Close and unlock end on the commanded value rather than on sensors: they are done once
       // the ramp has written finalCurrentToClose. Open and reopen also need the measured current
       // within 5 mA of currentToOpen, and lock waits for updateState to report LOCKED. Any other
       // action throws IllegalArgumentException.
       if (action == MobileItemAction.CLOSE_ONLINECLAMP_MODE_CURRENT
               ||action == MobileItemAction.UNLOCK_ONLINECLAMP) {
           return sentCurrent == finalCurrentToClose;
      } else if(action == MobileItemAction.REOPEN_ONLINECLAMP_MODE_CURRENT 
              ||action == MobileItemAction.OPEN_ONLINECLAMP_MODE_CURRENT) {
                 return (isOpened() && isCurrentReached(currentToOpen));
           } else if(action == MobileItemAction.LOCK_ONLINECLAMP) {
               return (isLocked());
      }
      throw new IllegalArgumentException(name + " invalid action for ONLINE clamp:" + action);
   }
   
   private boolean isCurrentReached(int currentToReach){
      final int DELTA=5; // uncertainty in current mA for a dummy controller
      // Each call reads the controller and caches the value in currentReadOnController.
      currentReadOnController = controller.readCurrent();
      FCSLOG.finer(() -> "readCurrent=" + currentReadOnController + " currentToReached="+currentToReach);
      // With a target of 1500 mA, a reading of 1496 gives 4 <= 5, so the target counts as reached;
      // a reading of 1494 gives 6, so it does not.
      return Math.abs(currentReadOnController - currentToReach) <= DELTA;
   }
   
   public boolean isAtPosition(int pos){
      //TODO dead band
      final int DELTA=500;// uncertainty for a dummy controller
      // The bound is strict: at position 1000, pos 1499 is within (499 < 500) but pos 1500 is not.
      // The stored position is compared without reading the controller.
      return Math.abs(position - pos) < DELTA;
   }
   
   /**
    * Closes the ONLINE clamp : 
    *    sends a ramp of current from initialCurrentToClose to finalCurrentToClose to the controller.
    * It checks first that the clamp is OPENED or INTRAVEL. 
    */
   @Command(type = CommandType.ACTION, level = 1, 
            description = "Closes the ONLINE clamp.", timeout = TIMEOUT_FOR_CLOSING)
   public void closeClampInCurrentMode() {
        // State is refreshed first so the checks below see the current sensors rather than the
        // last stored status.
        updateStateAndCheckSensors();

      // LOCKED is not CLOSED, so a locked clamp falls into the rejection branch and must be
      // unlocked first; ERROR is rejected too.
      if (isOpened() || isInTravel()) {
         checkConditionsForClosing();
         executeAction(MobileItemAction.CLOSE_ONLINECLAMP_MODE_CURRENT, TIMEOUT_FOR_CLOSING);
         // The command fails unless lockStatus is CLOSED once the action has returned.
         checkCloseSensors();
         updateStateAndCheckSensors();
      } else if (isClosed()) {
         FCSLOG.info(name + " is already CLOSED. Nothing to do.");
      } else {
         throw new RejectedCommandException(name + " has to be OPENED before a close action.");
      }
   }

    @Command(type = CommandType.ACTION, level = 1, 
            description = "Closes the ONLINE clamp in mode PROFILE_POSITION.", timeout = TIMEOUT_FOR_CLOSING)
   public void close() {
       // Delegates to closeClampInCurrentMode, so the clamp is closed in current mode.
       closeClampInCurrentMode();
   }

   private void checkCloseSensors() {
      if (isClosed()){
         FCSLOG.info(name + " is CLOSED");
      } else {
         throw new FailedCommandException(name + " is not CLOSED after close or unlock command.");
      }
   }
   
   private void checkOpenSensors() {
      if (isOpened()) {
         FCSLOG.info(name + " is OPEN");
      } else {
         throw new FailedCommandException(name + " is not OPEN after open or openAndHoming command.");
      }
   }

   /**
    * Opens the ONLINE clamp : 
    *    sends currentToOpen to the controller with a ramp of current from finalCurrentToClose to currentToOpen
    * If the clamp is already OPENED or INTRAVEL, currentToOpen is sent again. 
    */
   @Command(type = CommandType.ACTION, level = 1, 
            description = "Opens the ONLINE clamp.", timeout = TIMEOUT_FOR_OPENING)
   public void openClampInCurrentMode(){
        updateStateAndCheckSensors();
      // Only a CLOSED clamp runs the full open ramp. An OPENED or INTRAVEL clamp just gets
      // currentToOpen again, and LOCKED or ERROR is rejected.
      if (isClosed()) {
         checkConditionsForOpening();
         executeAction(MobileItemAction.OPEN_ONLINECLAMP_MODE_CURRENT, TIMEOUT_FOR_OPENING);
      } else if (isOpened() || isInTravel()) {
         FCSLOG.info(name + " is already OPENED. Send again currentToOpen.");
         executeAction(MobileItemAction.REOPEN_ONLINECLAMP_MODE_CURRENT, TIMEOUT_FOR_OPENING);
      }else {
         throw new RejectedCommandException(name + " has to be CLOSED before an open action.");
      }
      // Both open branches end here, so the command fails unless lockStatus is OPENED afterwards.
      checkOpenSensors();
      updateStateAndCheckSensors();
   }

   /**
    * Opens the ONLINE clamp : 
    *    sends currentToOpen to the controller with a ramp of current from finalCurrentToClose to currentToOpen
    * If the clamp is already OPENED or INTRAVEL, currentToOpen is sent again. 
    */
   @Command(type = CommandType.ACTION, level = 1, 
            description = "Opens the ONLINE clamp in PROFILE_POSITION.", timeout = TIMEOUT_FOR_OPENING)
   public void open(){
       // Delegates to openClampInCurrentMode, so the clamp is opened in current mode.
       openClampInCurrentMode();
   }

   /**
    * Locks the ONLINE clamp.
    */
    @Command(type = CommandType.ACTION, level = 1, 
            description = "Locks the ONLINE clamp : sends currentToClamp to the controller with a ramp of current"
                    + "from currentToClose to currentToRamp.", timeout = TIMEOUT_FOR_OPENING)
    public void lock() {
        updateStateAndCheckSensors();
        // Lock requires CLOSED; the autochanger checks still run inside startAction.
        if (isClosed()) {
            executeAction(MobileItemAction.LOCK_ONLINECLAMP, TIMEOUT_FOR_OPENING);
            updateStateAndCheckSensors();
        } else if (isLocked()) {
                    FCSLOG.info(name + " is already LOCKED. Nothing to do.");
                } else {
                    throw new RejectedCommandException(name + " has to be CLOSED before lock action.");
                }
    }
        
    /**
     * Unlocks the ONLINE clamp : 
     *    sends currentToClamp to the controller  with a ramp of current from currentToClamp to currentToClose
     * It checks first that the clamp is LOCKED. 
     */
    @Command(type = CommandType.ACTION, level = 1, 
            description = "Unlocks the ONLINE clamp : sends currentToClamp to the controller  with a ramp of current"
                    + " from currentToClamp to currentToClose.",
            timeout = TIMEOUT_FOR_CLOSING)
    public void unlock() {
        updateStateAndCheckSensors();
        // Unlock ramps from currentToClamp down to finalCurrentToClose. Once sentCurrent no longer
        // equals currentToClamp, updateState reports CLOSED again, and checkCloseSensors then
        // requires that.
        if (isLocked()) {
            executeAction(MobileItemAction.UNLOCK_ONLINECLAMP, TIMEOUT_FOR_CLOSING);
            checkCloseSensors();
            updateStateAndCheckSensors();
        } else if(isClosed()) {
                    FCSLOG.info(name + " is already CLOSED. Nothing to do.");
                } else {
                    throw new RejectedCommandException(name + " has to be LOCKED before unlock action.");
                }
    }
        
    @Override
    public void startAction( MobileItemAction action) {
        // Every action first enables the controller in CURRENT mode and re-runs the autochanger
        // checks, so a command that passed its own checks can still be refused here.
        enableAndCheckControllerBeforeAction(action);
        autochanger.checkConditionsForActioningOnlineClamps();
        autochanger.checkOnlineClampMotionAllowed();
        
        if (action == MobileItemAction.CLOSE_ONLINECLAMP_MODE_CURRENT) {
            // Closing releases the brake first and then writes the start current. With
            // currentToOpen=1500 and a signed step of +250, the ramp then writes -1250, -1000, ...
            // 0, one value every 250 ms.
            controller.doReleaseBrake();
            initialCurrentToClose = -currentToOpen;
            sendCurrentToControllerAndSaveValue(initialCurrentToClose);
            executeCurrentRamp(initialCurrentToClose, finalCurrentToClose, incrementCurrentToClose);
        } else if(action == MobileItemAction.OPEN_ONLINECLAMP_MODE_CURRENT) {
               // Open, lock and unlock first write the ramp's start value and wait 500 ms, so the
               // brake is released only after that current has been applied.
               sendCurrentToControllerAndSaveValue(finalCurrentToClose);
                    FcsUtils.sleep(500,name);
               controller.doReleaseBrake();
               executeCurrentRamp(finalCurrentToClose, currentToOpen, incrementCurrentToOpen);
           } else if(action == MobileItemAction.REOPEN_ONLINECLAMP_MODE_CURRENT) {
               // Reopen writes currentToOpen directly, without a ramp; completion then waits for
               // the measured current to reach it.
               controller.enableAndReleaseBrake();
               sendCurrentToControllerAndSaveValue(currentToOpen);
           } else if(action == MobileItemAction.LOCK_ONLINECLAMP) {
                sendCurrentToControllerAndSaveValue(finalCurrentToClose);
                    FcsUtils.sleep(500,name);
                controller.doReleaseBrake();
                executeCurrentRamp(finalCurrentToClose, currentToClamp, incrementCurrentToClamp);
            } else if(action == MobileItemAction.UNLOCK_ONLINECLAMP) {
                   sendCurrentToControllerAndSaveValue(currentToClamp);
                    FcsUtils.sleep(500,name);
                   controller.doReleaseBrake();
                   executeCurrentRamp(currentToClamp, finalCurrentToClose, incrementCurrentToClamp);
               } else {
                   // An unknown action is refused before any current is written for it.
                   throw new IllegalArgumentException(name + " invalid action for ONLINE clamp:" + action);
               }
   }

   @Command(type = CommandType.ACTION, level = 3, 
            description = "sent current to control and save this value")
   public void sendCurrentToControllerAndSaveValue(int current) {
      FCSLOG.finest(() -> name + " current to write to controller " + getControllerName() + ":" + current);
      //normally already in mode but just in case
      controller.changeMode(EPOSEnumerations.EposMode.CURRENT);
      // The int is narrowed to short; the configured current ranges lie within -7000..7000, which
      // fits.
      controller.writeCurrent((short) current);
      // sentCurrent is stored and persisted right after each write, including every ramp step, so
      // the saved value follows the ramp. publishData then shows it on the status bus.
      sentCurrent = current;
      subs.getAgentPersistenceService().persistNow();
      publishData();
   }

   @Override
   public void abortAction(MobileItemAction action, long delay) {
      FCSLOG.finer(() -> name + " is ABORTING action " + action.toString() + " within delay " + delay);
      //don't release brake
      controller.activateBrake();
      controller.writeCurrent(0);
      controller.goToSwitchOnDisabled();
   }

   @Override
   public void endAction(MobileItemAction action) {
      FCSLOG.finer(() -> name + " is ENDING action " + action.toString());
      // For close, lock and unlock, the brake is engaged with the last current still applied. For
      // open and reopen, the code waits 1 s, then brakes and cuts the current to 0.
      if(action != MobileItemAction.OPEN_ONLINECLAMP_MODE_CURRENT
              && action != MobileItemAction.REOPEN_ONLINECLAMP_MODE_CURRENT) {
         // ONLY WHEN NOT OPENING
           controller.activateBrake();
      } else {
              FcsUtils.sleep(1000,name);
              controller.activateBrake();
              controller.writeCurrent(0);
          }
      // Every action ends with the controller disabled and a fresh updateState, so lockStatus and
      // the published data reflect the final sensors and sentCurrent.
      controller.goToSwitchOnDisabled();
      FCSLOG.finer(() -> name + " action "  + action.toString() + " is ENDED");
      updateState();
   }
   
   /**
    * To configure the online clamps controllers.
    */
   @Command(type = CommandType.ACTION, level = 1, 
            description = "To configure the online clamps controllers.")
   public void configureDigitalInputOfOnlineClamps(){
      // The four input parameters are written in this order; if one write throws, the ones after
      // it are not written.
      controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput1, 5);
                                
      //Set polarity :bit 0=0 ->active on positive front
      //bit 1 to 7 : AC units configured are not inverted
      controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityPolarity, 0x00);
       
      //Set functionnality mask
      controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityMask, 0x8C20);

      controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityExecutionMask, 0x0030);
   }
   
   @Command(type = CommandType.ACTION, level = 1, 
            description = "To configure the online clamps controllers.")
   public void configureDigitalOutputOfOnlineClamps(){
      // The four output parameters are written in this order; if one write throws, the ones after
      // it are not written.
      controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput1, 0x0000);  

//Set digital output 4 with target current reached         
      controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput4, 0x000F); //F=TARGET CURRENT

      controller.writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityMask, 0x8001);  
      
      //polarity
      //bit 0=0 ->active on positive front
      //bit 1 to 7 : AC units configured are not inverted
     controller.writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityPolarity,0x00);
   }
   
   public StatusDataPublishedByAutochangerOnlineClamp createStatusDataPublishedByOnlineClamp(){
      // Builds a new snapshot on each call from the sensor pairs, lockStatus, sentCurrent and the
      // controller's homing flag; inError is derived from lockStatus, not from the sensors.
      StatusDataPublishedByAutochangerOnlineClamp status=new StatusDataPublishedByAutochangerOnlineClamp();
      status.setLockSensorOn(closeSensors.isOn());
      status.setUnlockSensorOn(openSensors.isOn());
      status.setLockStatus(lockStatus);
      status.setLockSensorInError(closeSensors.isInError());
      status.setUnlockSensorInError(openSensors.isInError());
      status.setInError(lockStatus== LockStatus.ERROR);
      status.setSentCurrent(sentCurrent);
      status.setHomingDone(controller.isHomingDone());
      return status;
   }

   @Override
   public void publishData() {
      subs.publishSubsystemDataOnStatusBus(new KeyValueData(name, createStatusDataPublishedByOnlineClamp()));
   }


   @Override
   public void quickStopAction(MobileItemAction action, long delay) {
       // Only the controller quick stop is issued; no brake or current command is sent here.
       controller.quickStop();
   }

   private void cancelCurrentRamp() {
      // cancel(false) does not interrupt a step that is running. The ramp task itself calls this
      // once the final value is reached, which is the normal way a fixed-rate task ends.
      currentRampHandle.cancel(false);
      FCSLOG.finer(" => current ramp ended");
   }

   private void waitForEndOfCurrentRamp(int timeout) {
      FCSLOG.info(name + " BEGIN WAITING FOR END OF CURRENT RAMP");
      try {
         // A fixed-rate task never completes normally, so get returns only through an exception.
         // Cancellation is the normal end, handled in the CancellationException branch.
         currentRampHandle.get(timeout, TimeUnit.MILLISECONDS);
      } catch (CancellationException ex) {
         if (currentRampHandle.isDone()) {
            FCSLOG.info(name + " CURRENT RAMP ENDED");
         } else {
            FCSLOG.log(Level.SEVERE, name +" during action "+currentAction+" waiting was cancelled before END of CURRENT RAMP ", ex);
         }
      } catch (TimeoutException ex) {
         // On timeout, the ramp is cancelled and the event only logged; no exception reaches the
         // caller, so the action goes on with whatever current was last written.
         FCSLOG.log(Level.SEVERE, name + " CURRENT RAMP IS DURING TOO LONG - timeout=" + timeout, ex);
                  cancelCurrentRamp();
      } catch (InterruptedException ex){
         FCSLOG.log(Level.SEVERE, name + " interrupted while waiting end of current ramp during action="+currentAction, ex);
         throw new FcsHardwareException(name +" interrupted while waiting end of current ramp during action="+currentAction, ex);
      } catch (ExecutionException ex){
        FCSLOG.log(Level.SEVERE, name +" error during action="+currentAction, ex);
         throw new FcsHardwareException(name +" error during action="+currentAction, ex);
      } finally {
         FCSLOG.info(name + " STOP WAITING FOR END OF CURRENT RAMP");
      }
   }

   private void writeCurrentRamp(final int initialValue, final int finalValue, final int increment) {
      FCSLOG.finer(() -> {
          StringBuilder message = new StringBuilder("############################\n");
          message.append(name).append("writeCurrentRamp\n");
              message.append("initialValue=").append(initialValue).append("\n");
              message.append("finalValue=").append(finalValue).append("\n");
              message.append("|increment|=").append(increment).append("\n");
          message.append("period=").append(250).append("\n");
          message.append("waitTime=").append(250).append("\n");
          message.append("############################");
          return message.toString();
      });

      Runnable currentRamp =new Runnable() {
         // The sign of this step decides which of the two tests in finalValueReached applies. If
         // the step is zero, neither test holds, and only the timeout in waitForEndOfCurrentRamp
         // stops the task.
         private final int adjustedStepHeight = FcsUtils.getSignedStepHeight(initialValue, finalValue, increment);
         // Starts at initialValue, which the caller has already written, so the first tick writes
         // initialValue plus one step.
         private int currentValue = initialValue;
         public boolean finalValueReached(){
             boolean reachedUp =  (adjustedStepHeight > 0 && currentValue >= finalValue);
             boolean reachedDown =  (adjustedStepHeight < 0 && currentValue <= finalValue);
             return reachedUp || reachedDown;

         };
         @Override
         public void run() {
            if (!finalValueReached()) {
               // Whole steps are added, so the last value written is the first one at or past
               // finalValue: going from 0 to 1100 with step +250 writes 250, 500, 750, 1000, 1250.
               currentValue += adjustedStepHeight;
               FCSLOG.info("ramp write current " + currentValue);
               sendCurrentToControllerAndSaveValue(currentValue);
            }
            // The test is repeated after the write so the task cancels itself on the same tick
            // that reaches the final value, not one period later.
            if (finalValueReached()) {
               cancelCurrentRamp();
            }
         }
      };

      // The first step runs after 250 ms and then every 250 ms, on the scheduler thread, while the
      // caller blocks in waitForEndOfCurrentRamp.
      currentRampHandle=scheduler.scheduleAtFixedRate(currentRamp,250L,250L,TimeUnit.MILLISECONDS);
   }

   
    public void executeCurrentRamp(int initialCurrent, int finalCurrent, int incrementCurrent) {
        writeCurrentRamp(initialCurrent, finalCurrent, incrementCurrent);
        // Blocks the caller until the ramp cancels itself, fails, or runs past 15 s; every ramp
        // uses TIMEOUT_FOR_OPENING as its limit.
        waitForEndOfCurrentRamp(TIMEOUT_FOR_OPENING);
    }

}
