/*
 * Simulates the carousel's EPOS motor controller without hardware. Position, status word, current
 * and target are kept in fields. Position and status word are also packed into a fake first PDO
 * that is pushed to the simulated CAN interface, so code that reads PDOs sees them. A requested
 * move is played out as a series of timed position steps that stop early when the carousel asks
 * for a halt; at the end, the hyttc580 socket sensors and the carousel state are refreshed from
 * the final position. Control words become status words through a fixed table, and most fault,
 * error and parameter methods return fixed values or do nothing.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSCarousel;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Simulated carousel controller.
 */
public class SimuCarouselController extends CanOpenEPOSCarousel {

    private static final Logger FCSLOG = Logger.getLogger(SimuCarouselController.class.getName());

    /**
     * Found in the lookup tree. writeTargetPosition reads its position, full turn and halt flag
     * and calls its updateStateWithSensors, so it must be resolved before any move.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    /**
     * Lookup-tree neighbour that receives the simulated socket sensors at the end of a move, and
     * the power-save commands.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private SimuTTC580 hyttc580;

    /**
     * Last value given to writeTargetPosition; isTargetReached compares position against it.
     */
    protected int targetPosition;
    protected int ssiPosition;
    /**
     * Compared with actualCurrent in isTargetReached; this class never writes it, so here it keeps
     * its default of 0.
     */
    protected int targetCurrent;
    protected int actualCurrent;

    /**
     * Default constructor
     */
    public SimuCarouselController() {
        super();
        // Default values
        position = 0;
        mode = EPOSEnumerations.EposMode.PROFILE_POSITION;
        simuEnabled = false;
        statusWord = 0x40;
        eposState = EPOSEnumerations.EposState.SWITCH_ON_DISABLED;
    }

    @Override
    public void init() {
        super.init();
        // Both PDOs are zeroed after the parent init, so the bit packing in simulatePosition and
        // simulateStatusWord starts from 0. updateFakePDOData casts the proxy's CAN interface to
        // SimuCanOpenInterface, so init fails with a ClassCastException if another interface is in
        // place.
        updateFakePDOData(cobid1, 0l);
        updateFakePDOData(cobid2, 0l);
    }

    @Override
    public void build() {

        super.build();
        // After the parent build, status word 0x40 is published into the low 16 bits of PDO1. Then
        // a slow profile is set: acceleration 2000, deceleration 1000 and velocity 6800 / 2 =
        // 3400.
        statusWord = 0x40;
        simulateStatusWord(statusWord);

        // default slow trajectory.
        setProfileAcceleration(2000l);
        setProfileDeceleration(1000l);
        setProfileVelocity(6800l / 2);
        

    }



    @Override
    public void goToSwitchOnDisabled() {
        // Only rewrites the status word, publishes it and refreshes the carousel; no command is
        // sent.
        simulateSWITCH_ON_DISABLED();
    }
    

    public void setSsiPosition(int value) {
        // ssiPosition, position and the upper 32 bits of PDO1 all take the same value, so
        // readPosition, readSSIPosition and PDO readers agree.
        this.ssiPosition = value;
        this.position = value;
        simulatePosition(value);

    }

    @Override
    public void setPositionSensorTypeSinusIncrementalEncoder() {

         // Goes through setPositionSensorType, so readParameter(PositionSensorType) returns 8
         // afterwards; the SSI variant below stores 4 the same way.
         setPositionSensorType(8);

    }
    
    @Override
    public void setPositionSensorTypeEncoderSSI() {

         setPositionSensorType(4);

    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "In PROFILE_POSITION mode this methods set the target position.")
    @Override
    public void writeTargetPosition(int absolutePosition) throws FcsHardwareException {
        this.targetPosition = absolutePosition;

        


        FCSLOG.info(name + " => carousel is rotating.");
        FCSLOG.info(name + " => initial position=" + position);
        FCSLOG.info(name + " => target position=" + absolutePosition);
        // The move runs in iterNB = 10 slices: nine intermediate positions spaced by step, each
        // followed by a 50 ms sleep and a halt check, then a jump to the exact target. Example:
        // from 0 to a target of 1000, step is 100, giving positions 100 to 900 and then 1000.
        // Integer division truncates, so a target of 1005 still steps by 100, and a distance under
        // 10 gives step 0, so the position stays put until the final jump.
        int iterNB = 10;
        // The start point comes from the carousel, not from this controller's position field,
        // which is what the log line above prints.
        int initialPosition = carousel.getPosition();
        int step = (absolutePosition - initialPosition) / iterNB;
        FCSLOG.info("step=" + step);

        try {
            for (int i = 1; i < iterNB; i++) {
                int newPos = initialPosition + i * step;
                setSsiPosition(newPos);

                FCSLOG.info(name + " i=" + i + ", position=" + position);

                try {

                    Thread.sleep(50);

                    // check to avoid running infinitely after a halt is requested :
                    if (carousel.getHaltRequired().get()) {
                        FCSLOG.fine(() -> name + " STOP simulated carousel motion.");
                        
                        return;
                    }

                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before rethrowing; the outer catch then only
                    // logs this exception, so it does not reach the caller.
                    Thread.currentThread().interrupt();
                    throw new FcsHardwareException(name + " sleep was interrupted.", ex);
                }
            }

            // to finish on the exact final position, we simulate the last step of the motion
            int finalPos = absolutePosition % carousel.getFullTurn();
            setSsiPosition(finalPos);

            // simulate microswitch sensors as well
            hyttc580.simulateSocketSensors(finalPos);

            carousel.updateStateWithSensors();
        } catch (FcsHardwareException ex) {
            // Any FcsHardwareException from the steps, sensors or state update is only logged at
            // SEVERE, and the method returns normally.
            FCSLOG.log(Level.SEVERE, name + " should not raise an Exception:", ex);
        }

    }

    public void updateFakePDOData(int cobid, long newPdo) {

        // The value is stored locally only when the COB-ID matches pdo1 or pdo2, but it is
        // forwarded to the simulated CAN interface in every case.
        if (cobid == cobid1) {
            setPdo1(newPdo);
        } else if (cobid == cobid2) {
            setPdo2(newPdo);
        }

        ((SimuCanOpenInterface) tcpProxy.getCanInterface()).simulatePDOData(cobid, newPdo);
    }

    /**
     * Append actual position to existing pdo1 of the carousel controller It is
     * concatenated with the first 16 bits (statusWord)
     *
     * @param pos
     */
    public void simulatePosition(int pos) {
        FCSLOG.finer("simulate carousel position : " + pos);

        // Position goes into bits 32 to 63, and the mask keeps the existing low 32 bits, which
        // hold the status word. Example: pos 1000 with pdo1 0x40 gives (1000 << 32) | 0x40.
        long pdo = Long.valueOf(pos);
        pdo = pdo << 32;
        long mask = (1l << 32) - 1;

        long newpdo = pdo | ((getPdo1()) & mask);

        updateFakePDOData(cobid1, newpdo);
    }

    /**
     * Append statusWord to existing pdo1 Use the last 32bits (actual position
     * for carousel)
     *
     * @param sw
     */
    public void simulateStatusWord(int sw) {
        FCSLOG.finer("simulate carouselController statusWord : " + sw);

        long pdo = Long.valueOf(sw);
        // Clears the low 16 bits of pdo1 and ORs in sw, leaving the position in the upper half.
        // Example: pdo1 (1000 << 32) | 0x40 with sw 0x21 gives (1000 << 32) | 0x21.
        long mask = ((1l << 16) - 1);
        mask = ~mask;

        long newpdo = pdo | ((getPdo1()) & mask);
        updateFakePDOData(cobid1, newpdo);
    }

    public void simulateSWITCH_ON_DISABLED() {
        statusWord = 0x40;
        simulateStatusWord(statusWord);
        carousel.updateStateWithSensors();
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "For simulator only : Update position with a position given as argument.")
    public void setPosition(int actualPosition) {
        // Only the field changes; unlike setSsiPosition, this leaves ssiPosition and PDO1 as they
        // were.
        this.position = actualPosition;
    }

    @Override
    public boolean isTargetReached() {
        // Either match is enough. With both current fields at 0, the result is true whatever the
        // position.
        return (this.position == this.targetPosition || (this.actualCurrent == this.targetCurrent));
    }

    @Override
    public boolean isParametersOK() {
        return true;
    }

    @Override
    public void defineAbsolutePosition(int position) {
        this.position = position;
    }

    @Override
    public void writeParameters(EPOSEnumerations.EposMode mode) {
    }

    @Override
    public void writeParameter(EPOSEnumerations.EposParameter param, int value) {
        // Only the position sensor type is stored; every other parameter write is dropped.
        if (param == EPOSEnumerations.EposParameter.PositionSensorType) {
            setPositionSensorType(value);
        }
    }

    @Override
    public long readParameter(EPOSEnumerations.EposParameter parameter) {
        // Only the position sensor type is tracked; any other parameter reads as 0.
        if (parameter == EPOSEnumerations.EposParameter.PositionSensorType) {
            return this.positionSensorType;
        }

        return 0l;
    }

    @Override
    public void writeParameters(Map<String, Integer> map) {
    }

    @Override
    public void writeCurrent(int aValue) {
        this.actualCurrent = aValue;
    }

    @Override
    public void stopAction() {
    }

    @Override
    public int readPosition() {
        return position;
    }

    @Override
    public int readSSIPosition() {
        return ssiPosition;
    }

    @Override
    public int readCurrent() {
        return actualCurrent;
    }

    @Override
    public EPOSEnumerations.EposMode readMode() {
        return mode;
    }

    @Override
    public int readStatusWord() {
        return statusWord;
    }

    @Override
    public void activatePowerSave() {
        // Power save only updates the hyttc580 simulation; this controller's fields are left as
        // they are.
        hyttc580.simulatePowerSaveActivated();
        FCSLOG.info(name + ": POWER SAVE activated (simulation).");
    }

    @Override
    public void deactivatePowerSave() {
        hyttc580.simulatePowerSaveDeactivated();
       FCSLOG.info(name + ": POWER SAVE deactivate command executed (simulation).");
    }

    @Override
    public void quickStop() {
        FCSLOG.finest(() -> name + " quickStop done.");
    }

    @Override
    public int getErrorHistoryNB() {
        return 0;
    }

    @Override
    public int readErrorRegister() {
        return 0;
    }

    @Override
    public void updateErrorHistory() {
        errorHistory = new int[0];
    }

    @Override
    public String updateAndDisplayErrorHistory() {
        updateErrorHistory();
        return "No ERROR";
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check if the Controller is in fault.")
    @Override
    public void checkFault() {
    }

    @Override
    public void checkFault(boolean withPublication) {
    }

    @Override
    public String readParametersForMode(EPOSEnumerations.EposMode mode) {
        return getName() + ":no parameter to read.";
    }

    @Override
    public void checkParameters(EPOSEnumerations.EposMode aMode) {
    }
    

    @Override
    public void writeControlWord(int w) {
        FCSLOG.finer(name + " writeControlWord : 0x" + Integer.toHexString(w) + " (in decimal:" + w + ")");

        // Fixed table: 0 gives 0x40, 6 gives 0x21, 7 gives 0x23, 15 gives 0x27, and any other word
        // is echoed back as the status word. The result is then written into the low 16 bits of
        // PDO1.
        switch (w) {
            case 0:
                statusWord = 0x40;
                break;
            case 6:
                statusWord = 0x21;
                break;
            case 7:
                statusWord = 0x23;
                break;
            case 15:
                statusWord = 0x27;
                break;
            default:
                statusWord = w;
                break;
        }
        simulateStatusWord(statusWord);
        FCSLOG.info(name + " statusWord = 0x" + Integer.toHexString(statusWord));
    }

}
