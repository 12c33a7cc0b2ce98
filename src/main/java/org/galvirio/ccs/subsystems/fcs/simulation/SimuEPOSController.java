/*
 * Simulates a generic EPOS controller purely in memory: position, target, current, status word and
 * an enabled flag live in fields, and nothing is published to a CAN bus. Moves finish instantly by
 * setting position to the target. Enabling runs the parent's goToOperationEnable and then sets
 * simuEnabled, which alone answers isEnabled. Control words map to status words through a fixed
 * table, profile parameters are read back from the parent's stored values, and fault, error
 * history and most parameter methods return fixed answers or do nothing.
 * SimuLoaderCarrierController extends it and replaces writeTargetPosition with a stepped motion.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.Map;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOS;

public class SimuEPOSController extends CanOpenEPOS {

    private static final Logger FCSLOG = Logger.getLogger(SimuEPOSController.class.getName());
    
    /**
     * Target from the last writeTargetPosition; in this class position equals it right after that
     * call.
     */
    protected int targetPosition;
    protected int ssiPosition;
    protected int targetCurrent;
    protected int actualCurrent;

    /**
     * Default constructor
     */
    public SimuEPOSController() {
        super();
        // Default values
        position = 0;
        mode = EPOSEnumerations.EposMode.PROFILE_POSITION;
        simuEnabled = false;
        statusWord = 0x40;
        eposState = EPOSEnumerations.EposState.SWITCH_ON_DISABLED;
    }  
   
    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "For simulator only : Update position with a position given as argument.")
    public void setPosition(int actualPosition) {
        this.position = actualPosition;
    }

    @Override
    public boolean isTargetReached() {
        // Either match is enough. Both current fields start at 0, so until writeCurrent stores a
        // non-zero value the result is true.
        return (this.position == this.targetPosition || (this.actualCurrent == this.targetCurrent));
    }

    @Override
    public void enable() {
        // goToOperationEnable already sets simuEnabled; isEnabled reports only this flag.
        this.goToOperationEnable();
        this.simuEnabled = true;
    }
    
    @Override
    public void goToOperationEnable() {
        super.goToOperationEnable();
        this.simuEnabled = true;
    }
    
    @Override
    public void goToSwitchOnDisabled(){
        // Voltage is disabled through the parent, then the flag is cleared so isEnabled returns
        // false.
        this.disableVoltage();
        this.simuEnabled = false;
    }

    @Override
    public boolean isEnabled() {
        return this.simuEnabled;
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
    public void writeTargetPosition(int position) {
        // Instant move: position jumps to the target, so isTargetReached is true right after the
        // call.
        this.targetPosition = position;
        this.position = position;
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
    public long readParameter(EPOSEnumerations.EposParameter parameter) {
        // Only the three profile values are read back from the parent's stored settings; any other
        // parameter reads as 0.
        switch (parameter) {
            case ProfileVelocity: {
                return getProfileVelocity();
            }
            case ProfileAcceleration: {
                return getProfileAcceleration();
            }
            case ProfileDeceleration: {
                return getProfileDeceleration();
            }
            default: {
                break;
            }
        }
        return 0l;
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
    

    /**
     * Read the profile velocity. Always 0 in simulation.
     *
     * @return 0.
     */
    @Override
    public long readProfileVelocity() {
        return 0l;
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
        this.errorHistory = new int[0];
    }

    @Override
    public String updateAndDisplayErrorHistory() {
        this.updateErrorHistory();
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

        // Same table as the carousel simulation: 0 gives 0x40, 6 gives 0x21, 7 gives 0x23, 15
        // gives 0x27, and any other word is echoed back. Only the field changes; no PDO is
        // published.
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

    }
    

    @Command(type = Command.CommandType.ACTION, level = 3, description = "Enable controller and go to relative position. Doesn't check condition. DANGER !!!! ")
    @Override
    public void enableAndWriteRelativePosition(int pos) {
        // Enables, switches to profile-position mode, then targets the current position plus pos;
        // at 500 with pos 200 the target is 700. writeTargetPosition is called virtually, so a
        // subclass override such as the loader carrier's stepped move runs here before the control
        // word is written.
        this.enable();
        this.changeMode(EPOSEnumerations.EposMode.PROFILE_POSITION);
        this.writeTargetPosition(position + pos);
        this.writeControlWord(EPOSEnumerations.ControlWord.RELATIVE_POSITION_AND_MOVE);
    }

    public void postStart() {
        FCSLOG.info(name + " BEGIN postStart");
        FCSLOG.info(name + " END postStart");
    }
}
