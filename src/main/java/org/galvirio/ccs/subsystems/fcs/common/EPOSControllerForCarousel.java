/*
 * Drives a carousel EPOS controller through parameter and control-word writes: switching its
 * position sensor between absolute SSI and sinus incremental encoding, defining an absolute
 * position through homing, toggling power save, and reading the holding-brake bit. The SSI switch
 * retries up to 15 times, judging success by the SSI position read back. If the controller faults,
 * it makes one round of fault resets before giving up with an alarm. Both encoder setters add 512
 * when the controller structure reads non-zero. They confirm the write through
 * checkPositionSensorType, which also updates the cached positionSensorType.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.FcsActions;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * Dedicated interfaces to control carousel filters and dispersers.
 */
public interface EPOSControllerForCarousel extends EPOSController {

    /**
     * Returns positionSensorType.
     */
    public int getPositionSensorType();

    /**
     * Updates the positionSensorType variable. (update pojo variable)
     *
     * @param positionSensorType
     */
    void setPositionSensorType(int positionSensorType);

    /**
     * Set holdingBrakes flag.
     *
     * @param holdingBrakes
     */
    void setHoldingBrakes(boolean holdingBrakes);

    /**
     * Returns holdingBrakes pojo variable state. Does not check the controller
     * value. Use with {@link #readHoldingBrakes()} .
     */
    boolean isHoldingBrakes();

    /**
     * Incremented by setPositionSensorTypeEncoderSSI when the controller is still in FAULT after
     * its state is re-read, before fault resets begin.
     */
    PersistentCounter getRecoveryCarouselControllerCounter();

    @Override
    default boolean isTargetReached() {
        // Target reached is bit 10 of the status word; for example, 0x0400 shifted right by 10 and
        // masked with 1 gives 1, so true.
        return ((getStatusWord() >> 10) & 1) == 1;
    }

    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "GoToSwitchOnDisabled and set PositionSensorType to Absolute encoder SSI : 4")
    default void setPositionSensorTypeEncoderSSI() {
        FCSLOG.info(getName() + " setting PositionSensorType Absolute encoder SSI");
        final long beginTime = System.currentTimeMillis();
        int nbTryMax = 15;
        int nbRecoverMax = 4;
        boolean controlerFailed = false;
        boolean swapDone = false;
        int i = 0;
        // The post-increment means i counts attempts 1 to 15, so on success i is the number of
        // tries logged below.
        while (!swapDone && i++ < nbTryMax) {
            goToSwitchOnDisabled();
            doSetEncoderSSI();
            int ssiPosition = readSSIPosition();
            // An SSI position within plus or minus 1 is taken as the encoder not having switched,
            // so the sensor type is put back to sinus incremental and the loop retries.
            if (Math.abs(ssiPosition) <= 1) {
                FCSLOG.info("Error after doSetEncoderSSI, ssiPosition = " + ssiPosition
                        + ". We go back to TypeSinusIncrementalEncoder and retry (" + i + "/" + nbTryMax + ")");
                doSetSinusIncrementalEncoder();
            } else {
                swapDone = true;
            }
            updateEposState();
            // The fault check runs even after a good SSI read; a fault cancels swapDone so the
            // loop keeps trying.
            boolean inFault = isInState(EPOSEnumerations.EposState.FAULT);
            if (inFault) {
                swapDone = false;
                FCSLOG.info("StatusWord= " + this.readStatusWord() + ", FAULT= " + inFault);
                // Only one recovery is allowed per call; a second fault raises an alarm and
                // returns without the final revert below.
                if (controlerFailed) {
                    raiseAlarm(FcsAlerts.IN_FAULT, "Controller faulted too many times while trying to change Carousel mode. Carousel's controller in fault, should be resetted manually.", getName());
                    checkFault();
                    return;
                }
                controlerFailed = true;
                updateEposState();
                int j = 0;
                long recoveryStart = System.currentTimeMillis();
                if (isInState(EPOSEnumerations.EposState.FAULT)) {
                    getRecoveryCarouselControllerCounter().increment();
                }
                // At most nbRecoverMax (4) cycles of disable voltage then fault reset, each with
                // about 410 ms of sleeps, stopping as soon as the state leaves FAULT.
                while (isInState(EPOSEnumerations.EposState.FAULT) && j++ < nbRecoverMax) {
                    FcsUtils.sleep(200, "Sleep before fault reset");
                    writeControlWord(EPOSEnumerations.ControlWord.DISABLE_VOLTAGE);
                    FcsUtils.sleep(10, "Sleep after controler disable voltage");
                    writeControlWord(EPOSEnumerations.ControlWord.FAULT_RESET);
                    FcsUtils.sleep(200, "Sleep after fault reset");
                    updateEposState();
                }
                if (isInState(EPOSEnumerations.EposState.FAULT)) {
                    raiseAlarm(FcsAlerts.IN_FAULT, "We failed to clear the controller's error " + nbRecoverMax + " times in a row for " + j * 2 * 200 + "ms, while trying to change Carousel mode. Carousel's controller in fault, should be resetted manually.", getName());
                    // After this alarm the method does not return; it reverts to sinus incremental
                    // and the outer loop goes on with the next try.
                    checkFault();
                } else {
                    long recoveryDuration = System.currentTimeMillis() - recoveryStart;
                    FcsActions.GeneralAction.RECOVERY_CAROUSEL_CONTROLLER.publishDurationPerElement(getSubsystem(), recoveryDuration, getPath());
                    FCSLOG.info(getName() + " successfully cleared the controller's error in " + j + " tries in " + recoveryDuration + "ms.");
                }
                // Whether or not the fault was cleared, the sensor type is set back to sinus
                // incremental before the next attempt.
                doSetSinusIncrementalEncoder();
            }
        }
        // swapDone is false here when every try failed or the last one ended in a fault.
        if (swapDone) {
            FCSLOG.info("We successfully switched the controller mode to absolute/SSI. It took " + i + " tries in" + (System.currentTimeMillis() - beginTime) + "ms.");
        } else {
            raiseAlarm(FcsAlerts.HARDWARE_ERROR," after setPositionSensorTypeEncoderSSI, ssiPosition = " + readSSIPosition() + " we go back to TypeSinusIncrementalEncoder", getName());
            doSetSinusIncrementalEncoder();
        }

    }

    default void doSetEncoder(int val) {

        int controllerStructure = readControllerStructure();
        // For example, with val 4 a structure of 0 writes 4, and any other structure writes 4 +
        // 512 = 516.
        int valueToWrite = (controllerStructure == 0) ? val : val + 512;
        writeParameter(EPOSEnumerations.EposParameter.PositionSensorType, valueToWrite);
        // Waits 80 ms for the mode change before polling the parameter.
        FcsUtils.sleep(80, "Switch encoder mode");
        checkPositionSensorType(valueToWrite);
    }

    default void doSetEncoderSSI() {
        doSetEncoder(4);
    }

    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "GoToSwitchOnDisabled and set PositionSensorType to Sinus Incremental Encoder : 8")
    default void setPositionSensorTypeSinusIncrementalEncoder() {
        FCSLOG.info(getName() + " setting PositionSensorType Sinus Incremental Encoder");
        goToSwitchOnDisabled();
        doSetSinusIncrementalEncoder();
    }

    default void doSetSinusIncrementalEncoder() {
        int val = 8;
        int controllerStructure = readControllerStructure();
        // Same offset rule as doSetEncoder: 8 or 520, but without the 80 ms pause before checking.
        int valueToWrite = (controllerStructure == 0) ? val : val + 512;
        writeParameter(EPOSEnumerations.EposParameter.PositionSensorType, valueToWrite);
        checkPositionSensorType(valueToWrite);
    }

    default void checkPositionSensorType(int sensortype) {
        // Polls the PositionSensorType parameter every 2 ms for up to 500 ms until it equals the
        // written value.
        FcsUtils.checkAndWaitConditionWithTimeoutAndFixedDelay(
                ()
                -> sensortype == readParameter(EPOSEnumerations.EposParameter.PositionSensorType),
                null,
                getName() + " check position sensory type is " + sensortype + " after switching mode ",
                getName() + ": couldn't change position sensor type during time allocated of 500ms",
                500L, 2L);
        // The cached sensor type is updated only once the check call returns.
        setPositionSensorType(sensortype);
    }

    /**
     * Define the actual position as position given as argument.
     *
     */
    @Override
    @Command(type = Command.CommandType.ACTION, level = 3,
            description = "Define the actual position as position given as argument.")
    default void defineAbsolutePosition(int position) {
        FCSLOG.finer(() -> getName() + " Defining Absolute Position:" + position);
        // If the first mode change has not taken effect, the mode is set again after 500 ms;
        // checkEposMode then verifies HOMING.
        changeMode(EPOSEnumerations.EposMode.HOMING);
        if (EPOSEnumerations.EposMode.HOMING != (readMode())) {
            FcsUtils.sleep(500, "Controller change mode");
            changeMode(EPOSEnumerations.EposMode.HOMING);
        }
        checkEposMode(EPOSEnumerations.EposMode.HOMING);
        // Home position and homing method are written before the drive is enabled, so the
        // ABSOLUTE_POSITION control word homes onto the given position; checkHomingDone then waits
        // for completion.
        writeParameter(EPOSEnumerations.EposParameter.HomePosition, position);
        writeParameter(EPOSEnumerations.EposParameter.HomingMethod, 35);
        goToOperationEnable();
        writeControlWord(EPOSEnumerations.ControlWord.ABSOLUTE_POSITION);
        checkHomingDone();
    }

    default void activatePowerSave() {
        // Read-modify-write of one parameter, so only bit 13 changes and the other output bits
        // keep their values.
        int val = (int) readParameter(EPOSEnumerations.EposParameter.DigitalOutputFonctionnalityState);
        writeParameter(EPOSEnumerations.EposParameter.DigitalOutputFonctionnalityState, FcsUtils.force2one(val, 13));
        publishData();
        FCSLOG.info(getName() + ": POWER SAVE activated.");
    }

    default void deactivatePowerSave() {
        int val = (int) readParameter(EPOSEnumerations.EposParameter.DigitalOutputFonctionnalityState);
        writeParameter(EPOSEnumerations.EposParameter.DigitalOutputFonctionnalityState, FcsUtils.force2zero(val, 13));
        publishData();
        FCSLOG.info(getName() + ": POWER SAVE deactivate command executed.");
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Read bit holding brake into DigitalOutputFonctionnalityState. For carousel. index:2078 subindex:1 bit:2")
    default boolean readHoldingBrakes() {
        int digitalOutput = (int) readParameter(EPOSEnumerations.EposParameter.DigitalOutputFonctionnalityState);
        // The holding brake is bit 2; for example, a parameter value of 4 (binary 100) gives true.
        boolean holdingBrakes = ((digitalOutput >> 2) & 1) == 1;
        setHoldingBrakes(holdingBrakes); // update pojo
        return holdingBrakes;
    }

}
