/*
 * Drives one of two autochanger linear-rail truck controllers, each paired at build time with its
 * twin, so that a fault reset on one brakes and disables the other unless that one is itself in
 * fault. Homing compares the SSI encoder reading, offset by the configured ribbon minimum, with
 * the controller's position. It redefines the position only when they differ by 10 increments or
 * more, then verifies the result. Two pairs of methods write and then check the digital input and
 * output configuration; the check methods collect each read value into a shared builder and flag
 * before logging the outcome.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForLinearRail;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * EPOS controller for the trucks of the linear rails.
 */
public class CanOpenEPOSLinearRailTruck extends CanOpenEPOSWithPDO implements EPOSControllerForLinearRail {
    
    static final Logger FCSLOG = Logger.getLogger(CanOpenEPOSLinearRailTruck.class.getName());
    /**
     * Set by homing and checkHomingNeeded; false from the start of homing until it succeeds.
     */
    private boolean homingDone;
    /**
     * Brake flag kept for publication; its setter publishes at once.
     */
    private boolean brakeActivatedPub = false;

    /**
     * Subtracted from the SSI reading to get the position the controller is expected to hold;
     * volatile so a changed value is visible to any thread calling homing.
     */
    @ConfigurationParameter(range = "0..10000000", units = "unitless", description = "Minimal position of the encoder ribbon.", category = "controller")
    private volatile int encoderRibbonMinValue;

    /**
     * The twin truck, found by name in build; faultReset acts on it.
     */
    private CanOpenEPOSLinearRailTruck otherAcTruckController;

    /**
     * Shared state of the two check commands: each check resets its flag and builder, and the
     * private helpers write into them, so the helpers work only after that reset.
     */
    private boolean configDigitalInputOK = true;
    private boolean configDigitalOutputOK = true;
    private StringBuilder configDigitalInputSb;
    private StringBuilder configDigitalOutputSb;
    
    @Override
    public boolean isBrakeActivatedPub() {
        return brakeActivatedPub;
    }

    @Override
    public void setBrakeActivatedPub(boolean brakeActivatedToPublish) {
        this.brakeActivatedPub = brakeActivatedToPublish;
        // Publishes right away, so each change of the flag is sent at once.
        publishData();
    }
    
    @Override
    public void init() {
        super.init();
        hasEncoder = true;
    }

    @Override
    public void build() {
        super.build();
        final ComponentLookup lookup = subs.getComponentLookup();
        // A name containing "Xminus" pairs with acTruckXplusController; any other name pairs with
        // acTruckXminusController. The cast fails if the component found is of another class.
        if (getName().contains("Xminus")) {
            otherAcTruckController = (CanOpenEPOSLinearRailTruck) lookup.getComponentByPath("acTruckXplusController");                        
        } else {
            otherAcTruckController = (CanOpenEPOSLinearRailTruck) lookup.getComponentByPath("acTruckXminusController");                        
        }
    }
    
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "return true if homing is done: the controller knows its absolute position.")
    public boolean isHomingDone() {
        return homingDone;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Do homing of the controller.")
    public void homing() {
        // Homing requires an initialized controller, checked before any read.
        checkInitialized();
        homingDone = false;
 
        // the purpose of reading SSI encoder is to get supposedly the absolute (real) position of the controller.
        int ssiPosition = readSSIPosition();
        // Example: SSI 12050 with a ribbon minimum of 12000 gives pos 50. A current position of 45
        // differs by 5, under 10, so no homing runs; a current position of 0 differs by 50, so
        // doHoming(50) follows.
        int pos = ssiPosition - encoderRibbonMinValue;
        FCSLOG.finer(() -> getName() + " ssiPosition=" + ssiPosition + ", position=" + pos);
        // Compare position with expected position. Tolerance of 10 increments on the encoder.
        if ((Math.abs(pos - readPosition()) < 10)) {
            // Homing is already done
            FCSLOG.info(getName() + " no homing to be done.");
            homingDone = true;
        } else {
            doHoming(pos);
            // Published only after a real homing; the branch with no homing publishes nothing.
            publishData();
        }
    }

    @Override
    public void checkHomingNeeded() {
        // Takes the flag from the controller itself instead of from earlier calls to homing.
        homingDone = checkHomingStatusOnController();
    }

    /**
     * Order matters: the mode is saved first, the controller is enabled so the position can be
     * defined, and the result is verified; then the saved mode is restored and the brake applied.
     * If checkHomingDone throws, the remaining steps are skipped and homingDone stays false.
     */
    private void doHoming(int pos) {
        FCSLOG.finer(() -> getName() + " ==> BEGIN homing");
        EPOSEnumerations.EposMode myMode = readMode();
        goToOperationEnable();
        defineAbsolutePosition(pos);
        checkHomingDone(pos);
        homingDone = true;
        changeMode(myMode);
        activateBrakeAndDisable();
        FCSLOG.finer(() -> getName() + " ==> END homing");
    }

    private void checkHomingDone(int pos) {
        // Busy-waits on isTargetReached for about 500 ms by wall clock, logging at info on every
        // pass, then checks once more.
        long timeout = 500;//ms
        long timeStart = System.currentTimeMillis();
        long duration = 0;
        while (!isTargetReached() && duration <= timeout) {
            FCSLOG.info(getName() + " homing target not yet reached. duration=" + duration);
            duration = System.currentTimeMillis() - timeStart;
        }
        // Unlike the 10-increment check in homing, this needs the exact position; otherwise the
        // truck is braked and disabled before the exception.
        if (isTargetReached() && pos == readPosition()) {
            writeControlWord(EPOSEnumerations.ControlWord.SWITCH_ON);
        } else {
            activateBrakeAndDisable();
            throw new FcsHardwareException(getName() + " couldn't do homing : target is not reached.");
        }
    }

    @Override
    public void faultReset() {
        super.faultReset();
        // The twin's state is re-read first. If the twin is in FAULT it is left alone; otherwise
        // it is braked, disabled and published.
        otherAcTruckController.updateEposState();
        if (otherAcTruckController.getEposState() != EPOSEnumerations.EposState.FAULT) {
            otherAcTruckController.activateBrakeAndDisable();
            otherAcTruckController.publishData();
        }
    }
    
    @Override
    @Command(type = Command.CommandType.ACTION, level = 3, description = "To configure the autochanger linear rails controllers.")
    public void configureDigitalInputOfLinearRails() {
        // 0x9 >> 1 is 4 and 0x0 | 48 is 48. checkConfigDigitalInputOfLinearRails expects the same
        // five values, so a change here must be made there too.
        writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput1, 0x9 >> 1);
        writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput2, 0x5);
        writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityPolarity, 0x0);
        writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityMask, 0x0 | 48);
        writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityExecutionMask, 0x0 | 48);
    }
    
    @Command(type = Command.CommandType.QUERY, level = 1, description = "check configuration of digital input of linear rail controller.")
    public void checkConfigDigitalInputOfLinearRails() {
        configDigitalInputOK = true;
        configDigitalInputSb = new StringBuilder();
        configDigitalInputSb.append(" Configuration of Digital Input:");

        checkParamInput(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput1, 
                0x9 >> 1);
        checkParamInput(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput2, 
                0x5);
        checkParamInput(EPOSEnumerations.Parameter.DigitalInputFonctionnalityPolarity, 
                0x0);
        checkParamInput(EPOSEnumerations.Parameter.DigitalInputFonctionnalityMask, 
                0x0 | 48);
        checkParamInput(EPOSEnumerations.Parameter.DigitalInputFonctionnalityExecutionMask, 
                0x0 | 48);
        
        if (configDigitalInputOK) {
            FCSLOG.info(configDigitalInputSb.toString());
        } else {
            FCSLOG.severe(configDigitalInputSb.toString());
        }
        
    }
    
    /**
     * Any mismatch clears the shared flag for the whole check. The read value is appended as
     * param=value; whether it matches or not, so the log lists every parameter.
     */
    private void checkParamInput(EPOSEnumerations.Parameter param, int configValue) {
        int paramValue = (int) readParameter(param);
        if (configValue != paramValue) {
            configDigitalInputOK = false;
        }
        configDigitalInputSb.append(param).append("=");
        configDigitalInputSb.append(paramValue).append(";");
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "To configure the autochanger linear rails controllers.")
    public void configureDigitalOutputOfLinearRails() {
        // The mask is written as 0 first and set to 0x8005 (0x8000 + 0x4 + 0x1) only after the
        // three output configurations and the polarity; 0x1 + 0x2 + 0x4 + 0x8 is 15. The check
        // method compares only the final mask value.
        writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityMask, 
                0x0);
        writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput1, 
                0x1 + 0x2 + 0x4 + 0x8);
        writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput2, 
                0x0);
        writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput3, 
                0x2);
        writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityPolarity, 
                0x4);
        writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityMask, 
                0x8000 + 0x4 + 0x1);
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "check configuration of digital output of linear rail controller.")
    public void checkConfigDigitalOutputOfLinearRails() {
        // Same pattern as the input check, over the values written by
        // configureDigitalOutputOfLinearRails.
        configDigitalOutputOK = true;
        configDigitalOutputSb = new StringBuilder();
        configDigitalOutputSb.append(" Configuration of Digital Output:");

        checkParamOutput(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput1, 
                0x1 + 0x2 + 0x4 + 0x8);
        checkParamOutput(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput2, 
                0x0);
        checkParamOutput(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput3, 
                0x2);
        checkParamOutput(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityPolarity, 
                0x4);
        checkParamOutput(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityMask, 
                0x8000 + 0x4 + 0x1);

        if (configDigitalOutputOK) {
            FCSLOG.info(configDigitalOutputSb.toString());
        } else {
            FCSLOG.severe(configDigitalOutputSb.toString());
        }

    }

    private void checkParamOutput(EPOSEnumerations.Parameter param, int configValue) {
        int paramValue = (int) readParameter(param);
        if (configValue != paramValue) {
            configDigitalOutputOK = false;
        }
        configDigitalOutputSb.append(param).append("=");
        configDigitalOutputSb.append(paramValue).append(";");
    }
    
    /**
     * Does not call super.shutdown, so the base shutdown steps are skipped for this controller.
     */
    @Override
    public void shutdown() {
        // no shutdown for the EPOS controller for linear rail.
    }
}
