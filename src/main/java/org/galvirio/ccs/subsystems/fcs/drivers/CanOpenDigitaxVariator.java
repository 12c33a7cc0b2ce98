package org.galvirio.ccs.subsystems.fcs.drivers;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.errors.ShortResponseToSDORequestException;

/**
 * <P>
 * Class for CAN controller of AC Motor Digitax.<br>
 * DigitaxST_UserGuide (ref:0448-4666_5)</br>
 *
 */
public class CanOpenDigitaxVariator extends CanOpenDevice {

    /**
     * Mode in which the Variator is configured
     */
    protected DigitaxMode mode;


    /**
     * These objects contain key/value parameters from the configuration.
     */
    Map<String, Integer> paramsForVelocity, paramsForTorque_Profile;

    /**
     * lock object to synchronize the device.
     */
    final Lock lock = new ReentrantLock();

    /**
     * condition object to restart the device.
     */
    final Condition enablingCompleted = lock.newCondition();

    /**
     * enabling boolean to notify the state of the device.
     */
    protected volatile boolean enabling = false;

    /**
     * Constructor for CanOpenDigitaxVariator.
     *
     * @param aName variator name
     * @param aTickMillis ticker delay
     * @param nodeID variator nodeID
     * @param serialNB serial number of object
     * @param paramsForVelocity contain all key/Values for Velocity mode.
     * @param paramsForTorque_Profile contain all key/values for Torque_Profile
     * mode
     *
     */
    public CanOpenDigitaxVariator(String aName, int aTickMillis, String nodeID, String serialNB, Map<String, Integer> paramsForVelocity, Map<String, Integer> paramsForTorque_Profile) {

        super(aName, aTickMillis, nodeID, serialNB);

        // Both maps are kept as given and not copied, so later changes by the caller show up in
        // printParameters and writeParameters.
        this.paramsForVelocity = paramsForVelocity;
        this.paramsForTorque_Profile = paramsForTorque_Profile;
    }

    /**
     * Searches
     * <code>CanOpenProxy</code> Module into the List of module of the
     * interface.
     */
    @Override
    public void initModule() {
        // The module must be registered under the name "tcpProxy"; a module of any other type
        // makes the cast throw ClassCastException.
        tcpProxy = (CanOpenProxy) getModule("tcpProxy");
    }

    /**
     * Change Digitax variator mode.
     *
     * @param modeInString new mode for the variator.
     * @throws SDORequestException
     */
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Change Digitax variator mode .")
    public String changeMode(String modeInString) throws SDORequestException {
        // Trimmed and upper-cased, so " velocity " is accepted; any other name makes valueOf throw
        // IllegalArgumentException.
        DigitaxMode newMode = DigitaxMode.valueOf(modeInString.trim().toUpperCase());
        return changeMode(newMode);
    }

    /**
     * Change Digitax variator mode. This function changes the mode by sending
     * CAN Open SDO (Service Data Objects)
     *
     * @param newMode mode
     * @return String : informs the user on the new mode and that some
     * parameters should be updated.
     *
     * @throws SDORequestException
     */
    public String changeMode(DigitaxMode newMode) throws SDORequestException {
        // Index for mode is 6060 according to CANOpen document on DS-402
        // CANOpen doc "Object Dictionary CiA profile 402" - P183
        writeSDO("6060", "0", "1", newMode.modeInHexa);
        // The mode is recorded only after writeSDO returns, so a failed write leaves the previous
        // mode in place.
        mode = newMode;
        return name + " mode has been changed to: " + newMode.toString() + ". Please check parameters associated with this mode.";
    }

    /**
     * Read current mode. This function sends CAN Open SDO (Service Data
     * Objects)
     *
     * @return the mode
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public String readMode() throws SDORequestException, ShortResponseToSDORequestException {
        // Object 6061 reports the active mode, while 6060, written in changeMode, sets it.
        String modeInHexa = readSDO("6061", "0").trim().toUpperCase();
        // A code matching no DigitaxMode throws IllegalArgumentException and leaves mode
        // unchanged.
        DigitaxMode readMode = DigitaxMode.getMode(modeInHexa);
        mode = readMode;
        return readMode.toString();
    }

    /**
     * Returns the list of parameters for given mode.
     *
     * @param modeInString String corresponding to the mode
     * @return list of parameters for given mode
     */
    public static String displayListParameters(String modeInString) {
        StringBuilder sb = new StringBuilder("List of parameters for mode: ");
        sb.append(modeInString).append("\n");
        // The name must be an exact enum constant name; it is neither trimmed nor upper-cased
        // here.
        Parameter[] params = DigitaxMode.valueOf(modeInString).parameters;
        for (Parameter param : params) {
            sb.append(param.display()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns the list of all parameters
     *
     * @return list of all parameters
     */
    public static String displayListParameters() {
        StringBuilder sb = new StringBuilder("List of parameters : ");
        sb.append("\n");
        Parameter[] params = Parameter.values();
        for (Parameter param : params) {
            sb.append(param.display()).append("\n");
        }
        return sb.toString();
    }

    public int readTorque_actual_value() throws SDORequestException, ShortResponseToSDORequestException {
        // The string must match the enum constant name exactly.
        return readParameter("torque_actual_value");
    }

    /**
     * Retrieves the setting parameters for a mode.
     *
     * @param modeInString String corresponding to the mode
     * @return values of all parameters related to this mode
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public String readParameters(String modeInString) throws SDORequestException, ShortResponseToSDORequestException {
        StringBuilder sb = new StringBuilder("Value set for the parameters for the mode : ");
        sb.append(modeInString).append("\n");
        // The name must match exactly; readParameters() passes the name returned by readMode,
        // which does.
        Parameter[] params = DigitaxMode.valueOf(modeInString).parameters;
        for (Parameter param : params) {
            String valueInHexa = this.readSDO(param.index, param.subindex);
            // Parsed through BigInteger so that hex replies above 7FFFFFFF are accepted.
            int valueInt = new BigInteger(valueInHexa, 16).intValue();
            sb.append(param.toString()).append("=").append(valueInt).append("\n");
        }
        return sb.toString();
    }

    /**
     * Retrieves the setting parameters for the current mode.
     *
     * @return values of all parameters related to this mode
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public String readParameters() throws SDORequestException, ShortResponseToSDORequestException {
        // Also refreshes the mode field as a side effect of readMode.
        String modeInString = readMode();
        return readParameters(modeInString);
    }

    /**
     * Retrieves the value of a parameter
     *
     * @param parameterName
     * @return value of the parameter with this name
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public int readParameter(String parameterName) throws SDORequestException, ShortResponseToSDORequestException {
        Parameter param = Parameter.valueOf(parameterName);
        return readParameter(param);
    }

    /**
     * Retrieves the value of a parameter
     *
     * @param param this parameter
     * @return value of the parameter
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public int readParameter(Parameter param) throws SDORequestException, ShortResponseToSDORequestException {
        // Parsing through BigInteger accepts a full 4-byte reply: "FFFFFFFF" is 4294967295, and
        // intValue gives -1.
        String valueInHexa = this.readSDO(param.index, param.subindex);
        //New BigInteger because response on 4 bytes
        int value = new BigInteger(valueInHexa, 16).intValue();
        int bits = 8 * Integer.parseInt(param.size);
        if (param.signed && bits < 32) {
            value = (value << (32 - bits)) >> (32 - bits);
        }
        return value;
    }

    /**
     * Displays parameters according to Mode.
     *
     * @param modeInString aMode
     * @return message containing all parameters with mode specified
     */
    public String printParameters(String modeInString) {
        // Trimmed and upper-cased like changeMode; an unknown name throws
        // IllegalArgumentException.
        DigitaxMode aMode = DigitaxMode.valueOf(modeInString.trim().toUpperCase());
        Map<String, Integer> paramsMap = null;
        switch (aMode) {
            case VELOCITY:
                paramsMap = paramsForVelocity;
                break;
            case TORQUE_PROFILE:
                paramsMap = paramsForTorque_Profile;
                break;
        }
        // The map comes from the constructor, so it must not be null for this call to succeed.
        return printParameters(paramsMap);
    }

    /**
     * Prints parameters.
     *
     * @param paramMap map of the parameters.
     * @return message with all the parameters
     */
    public String printParameters(Map<String, Integer> paramMap) {
        StringBuilder sb = new StringBuilder(name);
        sb.append("Parameters in configuration file:\n");
        for (Map.Entry<String, Integer> entry : paramMap.entrySet()) {
            String paramName = entry.getKey();
            // Unboxing means a null value in the map throws NullPointerException.
            int value = entry.getValue();
            sb.append("key=").append(paramName).append("/value=").append(value).append("\n");
        }
        return sb.toString();
    }

    /**
     * Write all parameters that correspond to this mode according to what has
     * been set in the configuration.
     *
     * @param modeInString VELOCITY or TORQUE_PROFILE
     * @throws SDORequestException
     * @throws ErrorInCommandExecutionException
     */
    public void writeParameters(String modeInString) throws SDORequestException, ErrorInCommandExecutionException {
        // Unlike changeMode, the name is not trimmed or upper-cased, so it must be "VELOCITY" or
        // "TORQUE_PROFILE" exactly.
        DigitaxMode aMode = DigitaxMode.valueOf(modeInString);
        writeParameters(aMode);
    }

    /**
     * Write all parameters that correspond to this mode according to what has
     * been set in the configuration.
     *
     * @param mode
     * @throws SDORequestException
     * @throws ErrorInCommandExecutionException
     */
    public void writeParameters(DigitaxMode mode) throws SDORequestException, ErrorInCommandExecutionException {
        String modeInString = mode.toString();
        Map<String, Integer> paramsMap = null;
        switch (mode) {
            case VELOCITY:
                paramsMap = paramsForVelocity;
                break;
            case TORQUE_PROFILE:
                paramsMap = paramsForTorque_Profile;
                break;
        }
        // Both checks run before any SDO is sent, so a missing or empty configuration writes
        // nothing to the device.
        if (paramsMap == null) {
            throw new ErrorInCommandExecutionException(getName() + "parameters for mode :" + modeInString + "are NULL");
        }
        if (paramsMap.isEmpty()) {
            throw new ErrorInCommandExecutionException(getName() + "parameters for mode :" + modeInString + "are not defined.");
        }
        writeParameters(paramsMap);
    }

    /**
     * Writes all parameters
     *
     * @param paramMap the list of parameters and their values
     * @throws SDORequestException
     */
    public void writeParameters(Map<String, Integer> paramMap) throws SDORequestException {
        // Entries are written in map iteration order. A failing write or an unknown key stops the
        // loop, and the entries already sent stay written on the device.
        for (Map.Entry<String, Integer> entry : paramMap.entrySet()) {
            String paramName = entry.getKey();
            int value = entry.getValue();
            // Each key must be a Parameter constant name, or valueOf throws
            // IllegalArgumentException partway through the loop.
            writeParameter(paramName, value);
        }
    }

    /**
     * Write parameter with the value given as argument.
     *
     * @param parameterName name of the parameter to be set to a value
     * @param value new value
     * @return msg indicating the parameter and its value has been sent.
     * @throws SDORequestException
     */
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Set Digitax Variator parameter with the value given as argument.")
    public String writeParameter(String parameterName, int value) throws SDORequestException {
        Parameter param = Parameter.valueOf(parameterName);
        return writeParameter(param, value);
    }

    /**
     * Write parameter with the value given as argument.
     *
     * @param param name of the parameter to be set to a value
     * @param value new value
     * @return msg indicating the parameter and its value has been sent.
     * @throws SDORequestException
     */
    public String writeParameter(Parameter param, int value) throws SDORequestException {
        // toHexString writes a negative value in two's complement whatever the parameter size; -1
        // becomes "ffffffff". The signed flag is not consulted here.
        writeSDO(param.index, param.subindex, param.size, Integer.toHexString(value));
        return String.format("%s has been written to the Digitax Variator CPU, value=%d", param.toString(), value);
    }

    /**
     * Marks the device as initialized; no hardware initialization is needed.
     *
     * @return
     * @throws java.lang.Exception
     */
    public String initializeHardware() throws Exception {
        // Only the flag is set; nothing is sent to the device.
        initialized = true;
        return this.getName() + ": no hardware initialization for this device to be done.";
    }

    /**
     * Checks whether the Variator is enabled, waiting for a running enabling
     * to complete.
     *
     * @return
     * @throws SDORequestException
     * @throws ShortResponseToSDORequestException
     */
    public boolean isEnable() throws SDORequestException, ShortResponseToSDORequestException {
        lock.lock();
        try {
            // The wait ends only once enabling is false and enablingCompleted has been signalled.
            // An interrupt is logged and the wait resumes.
            while (enabling) {
                try {
                    enablingCompleted.await();
                } catch (InterruptedException e) {
                    fcslog.debug(getName() + " INTERRUPTED during waiting for the actuator beeing enable");
                }
            }
            // The status word gives the drive's reported state, so a drive in fault or still
            // switching on reads as not enabled.
            String statusWordInHexa = readStatusWord();
            int statusWord = Integer.parseInt(statusWordInHexa, 16);
            return EPOSEnumerations.EposState.fromStatusWord(statusWord) == EPOSEnumerations.EposState.OPERATION_ENABLE;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reset Variator.
     *
     * @throws SDORequestException
     */
    public void faultReset() throws SDORequestException {
        // Because the reset acts on a rising edge, bit 7 must be back at 0 before a repeated reset
        // has any effect.
        writeControlWord("80"); //Fault reset : 1000 0000 7bit==1 on rising edge(0->1)
    }

    /**
     * Enable Variator.
     *
     * @return
     * @throws SDORequestException
     */
    public String enable() throws SDORequestException {
        lock.lock();
        try {
            // Set under the lock, so isEnable cannot test the status word while the two writes
            // below are in progress.
            enabling = true;
            //Shutdown
            shutdown();
            //Switch on + Enable Operation
            switchOnEnableOperation();
            return name + " ENABLE";
        } finally {
            // Runs even when a write throws, so a waiter in isEnable is never left blocked by a
            // failed enable.
            enabling = false;
            // signal wakes only one waiter, and it must be called while the lock is still held.
            enablingCompleted.signal();
            lock.unlock();
        }
    }

    /**
     * Disable Variator
     *
     * @return String
     * @throws SDORequestException
     */
    public void shutdown() throws SDORequestException {
        writeControlWord("6"); //shutdown enable (6 = 0110)
    }

    /**
     * Start/reset the Variator
     *
     * @throws SDORequestException
     */
    public void switchOnEnableOperation() throws SDORequestException {
        writeControlWord("F");  //0xf=00001111

    }

    /**
     * To save the current setting to non volatile memory.
     *
     * @return
     * @throws SDORequestException
     */
    public Object saveParameters() throws SDORequestException {
        // The "4" size matches the eight hex digits of the value sent.
        return writeSDO("1010", "1", "4", "65766173");
    }

    /**
     * Load default setting parameters.
     *
     * @return
     * @throws SDORequestException
     */
    public Object restoreParameters() throws SDORequestException {
        // The "4" size matches the eight hex digits of the value sent.
        return writeSDO("1011", "1", "4", "64616F6C");
    }

    public void writeControlWord(String value) throws SDORequestException {
        // Object 6040 is the 2-byte control word; value is a hex string without prefix, such as
        // "F".
        writeSDO("6040", "0", "2", value);
    }


    public String readControlWord() throws SDORequestException, ShortResponseToSDORequestException {
        return readSDO("6040", "0");
    }

    public String readStatusWord() throws SDORequestException, ShortResponseToSDORequestException {

        // Object 6041 is the status word, which this class reads only on request.
        return readSDO("6041", "0");
    }

    /**
     * Quick stop of the variator according to the current mode.
     *
     * @throws SDORequestException
     */
    public void quickStop() throws SDORequestException {
        // mode must first be set by changeMode or readMode; a null mode makes this switch throw
        // NullPointerException.
        switch (mode) {
            case VELOCITY:
                writeControlWord("B");//0x6040=B(hex)= 1011 (bin) execute stop.
                break;
            case TORQUE_PROFILE:
                writeControlWord("B");//0x6040=B(hex)= 1011 (bin) execute stop.
                break;
        }
    }

    /**
     * Prints the static parameter tables only and never contacts a device.
     */
    public static void main(String[] args) {
        System.out.println(displayListParameters("VELOCITY"));
        System.out.println(displayListParameters("TORQUE_PROFILE"));
        System.out.println(displayListParameters());
    }

    /**
     * Indicates all modes implemented/wrapped in this API.
     */
    public enum DigitaxMode {
        // Declare your parameters for the defined mode

        VELOCITY("2",
                Parameter.vl_target_velocity,
                Parameter.vl_velocity_demand,
                Parameter.vl_control_effort,
                Parameter.vl_velocity_min_max_amount,
                Parameter.vl_velocity_acceleration,
                Parameter.vl_velocity_deceleration,
                Parameter.vl_dimension_factor,
                Parameter.vl_pole_number),
        
        TORQUE_PROFILE("4",
                Parameter.target_torque,
                Parameter.torque_actual_value,
                Parameter.motor_rated_current,
                Parameter.torque_slope,
                Parameter.torque_profile_type);

        /**
         * This code is written to object 6060 by changeMode and compared against the 6061 reply by
         * getMode.
         */
        private final String modeInHexa;
        /**
         * This is the parameter list shown and read for the mode; it is separate from the
         * configuration maps that writeParameters sends.
         */
        private final Parameter[] parameters;

        /**
         * DigitaxMode constructor
         *
         * @param modeToHexa
         * @param params parameters associated with this mode
         */
        DigitaxMode(String modeToHexa, Parameter... params) {
            modeInHexa = modeToHexa;
            parameters = params;
        }

        String getModeInHexa() {
            return modeInHexa;
        }

        public static DigitaxMode getMode(String hexa) {
            for (DigitaxMode mode : DigitaxMode.values()) {
                // Matching is on exact text after upper-casing, so the reply must be, for example,
                // "2" for VELOCITY.
                if (mode.getModeInHexa().equals(hexa.toUpperCase())) {
                    return mode;
                }
            }
            // Reached only when no mode matched, so an unknown code always throws and the method
            // never returns null.
            throw new IllegalArgumentException(hexa + ": this mode doesn't exist in DigitaxVariator.DigitaxMode ENUM");
        }
    }

    /**
     * Comprehensive list of Parameters
     */
    public enum Parameter {
        target_torque("6071", "00", "2", true),
        torque_actual_value("6077", "00", "2", true),
        motor_rated_current("6075", "00", "4", false),
        torque_slope("6087", "00", "4", true),
        torque_profile_type("6088", "00", "1", true),
        vl_target_velocity("6042", "00", "2", true),
        vl_velocity_demand("6043", "00", "2", true),
        vl_control_effort("6044", "00", "2", true),
        vl_velocity_min_max_amount("6046", "00", "4", false),
        vl_velocity_acceleration("6048", "01", "4", true),
        vl_velocity_deceleration("6049", "02", "4", true),
        vl_dimension_factor("604C", "00", "4", true),
        vl_pole_number("604D", "00", "1", false);

        /**
         * index and subindex are hex strings passed straight to readSDO and writeSDO; size is a
         * byte count.
         */
        String index;
        String subindex;
        String size;
        /**
         * Used by display and readParameter; writeParameter does not apply it.
         */
        boolean signed;

        Parameter(String index, String subindex, String size, boolean signed) {
            this.index = index;
            this.subindex = subindex;
            this.size = size;
            this.signed = signed;
        }

        public String display() {
            StringBuilder sb = new StringBuilder(this.toString());
            sb.append("/index=").append(index);
            sb.append("/subindex=").append(subindex);
            sb.append("/size=").append(size).append(" bytes");
            if (signed) {
                sb.append("/SIGNED");
            } else {
                sb.append("/UNSIGNED");
            }
            return sb.toString();
        }
    }

}
