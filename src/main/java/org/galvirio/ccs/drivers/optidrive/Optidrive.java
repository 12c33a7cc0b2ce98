package org.galvirio.ccs.drivers.optidrive;

import org.galvirio.ccs.drivers.modbus.Modbus;
import org.galvirio.ccs.drivers.modbus.ModbusException;

/**
 * Java driver to control frequency converters by Invertek Drives.
 * 
 * This provides access to the Modbus control, status and parameter
 * registers of an Optidrive.
 * 
 * The basic access is good enough for many applications, but specific
 * functions have been defined to simplify access.
 *
 * Register numbers are used throughout. Control and status registers
 * are addressed directly, while parameters are given by their parameter
 * number. In the register map these are offset by 128, so
 * parameter 1 has a 16-bit address of 129, for example.
 */
public class Optidrive {
    /**
     * One Modbus object can be shared by several Optidrive instances through the second
     * constructor, so close() on any of them acts on that shared bus.
     */
    private Modbus mbus;
    /**
     * Stays 0 until open() or the sharing constructor sets it, and every read and write goes to
     * this address.
     */
    private short busAddr;

    // The following are constants used with the control routines
    // where the value is meaningful.

    // Control registers
    public static final short CTRL_CONTROL_WORD = 0x01;
    public static final short CTRL_FREQUENCY_SETPOINT = 0x02;
    public static final short CTRL_MODBUS_RAMP_TIME = 0x04;

    // Status registers
    public static final short STAT_ERROR_AND_STATUS = 0x06;
    public static final short STAT_OUTPUT_FREQUENCY = 0x07;
    public static final short STAT_MOTOR_CURRENT = 0x08;
    public static final short STAT_DIGITAL_INPUT_STATUS = 0x0b;
    public static final short STAT_RATING_ID = 0x0c;
    public static final short STAT_POWER_RATING = 0x0d;
    public static final short STAT_VOLTAGE_RATING = 0x0e;
    public static final short STAT_IO_SOFTWARE_VERSN = 0x0f;
    public static final short STAT_MOTOR_SOFTWARE_VERSN = 0x10;
    public static final short STAT_DRIVE_TYPE = 0x11;
    public static final short STAT_ANALOG_INPUT_1 = 0x14;
    public static final short STAT_ANALOG_INPUT_2 = 0x15;
    public static final short STAT_SPEED_REFERENCE = 0x16;
    public static final short STAT_DC_BUS_VOLTAGE = 0x17;
    public static final short STAT_DRIVE_TEMPERATURE = 0x18;

    // Parameters
    public static final short PARM_MAX_SPEED_LIMIT = 1;
    public static final short PARM_MIN_SPEED_LIMIT = 2;
    public static final short PARM_ACCEL_RAMP_TIME = 3;
    public static final short PARM_DECEL_RAMP_TIME = 4;
    public static final short PARM_STOP_MODE = 5;
    public static final short PARM_ENERGY_SAVE = 6;
    public static final short PARM_MOTOR_RATED_VOLTAGE = 7;
    public static final short PARM_MOTOR_RATED_CURRENT = 8;
    public static final short PARM_MOTOR_RATED_FREQ = 9;
    public static final short PARM_MOTOR_RATED_SPEED = 10;
    public static final short PARM_BOOST_VOLTAGE = 11;
    public static final short PARM_CONTROL_MODE = 12;
    public static final short PARM_TRIP_LOG = 13;
    public static final short PARM_ACCESS_CODE = 14;
    public static final short PARM_DIGITAL_INPUT_FUNC = 15;
    public static final short PARM_ANALOG_INPUT_FORMAT = 16;
    public static final short PARM_EFF_SWITCH_FREQ = 17;
    public static final short PARM_RELAY_OUTPUT_FUNC = 18;
    public static final short PARM_DIGITAL_OUTPUT_LIMIT = 19;
    public static final short PARM_PRESET_SPEED_1 = 20;
    public static final short PARM_PRESET_SPEED_2 = 21;
    public static final short PARM_PRESET_SPEED_3 = 22;
    public static final short PARM_PRESET_SPEED_4 = 23;
    public static final short PARM_SECOND_DECEL_RAMP = 24;
    public static final short PARM_ANALOG_OUTPUT_FUNC = 25;
    public static final short PARM_SKIP_FREQUENCY = 26;
    public static final short PARM_SKIP_FREQENCY_BAND = 27;
    public static final short PARM_VF_ADJUST_VOLTAGE = 28;
    public static final short PARM_VF_ADJUST_FREQUENCY = 29;
    public static final short PARM_START_MODE = 30;
    public static final short PARM_KEYPAD_RESTART_MODE = 31;
    public static final short PARM_DC_INJECTION_ENABLE = 32;
    public static final short PARM_SPIN_START_ENABLE = 33;
    public static final short PARM_BRAKE_CIRCUIT_ENABLE = 34;
    public static final short PARM_ANALOG_INPUT_SCALING = 35;
    public static final short PARM_BAUDRATE_TRIP_TIME = 36;
    public static final short PARM_ACCESS_CODE_DEFN = 37;
    public static final short PARM_PARAMETER_LOCK = 38;
    public static final short PARM_ANALOG_INPUT_OFFSET = 39;
    public static final short PARM_DISPLAY_SCALE_FACTOR = 40;
    public static final short PARM_USER_PI_P_GAIN = 41;
    public static final short PARM_USER_PI_I_TIME_CONST = 42;
    public static final short PARM_USER_PI_MODE = 43;
    public static final short PARM_USER_PI_REFERENCE = 44;
    public static final short PARM_USER_PI_DIGITAL_REFC = 45;
    public static final short PARM_USER_PI_FEEDBACK = 46;
    public static final short PARM_SECOND_ANALOG_FORMAT = 47;

    // Constants for register bounds.
    private static final int MIN_CTRL_REG_NUMBER = 1;
    private static final int MAX_CTRL_REG_NUMBER = 4;
    private static final int MIN_STAT_REG_NUMBER = 6;
    private static final int MAX_STAT_REG_NUMBER = 24;
    private static final int MIN_PARM_NUMBER = 1;
    private static final int MAX_PARM_NUMBER = 47;
    /**
     * Parameter n lives at register 128 + n, so parameters 1..47 map to registers 129..175.
     */
    private static final int PARM_BASE_REGISTER = 128;

    /**
     * Create a new Optidrive controller with a single device.
     */
    public Optidrive() {
        // The bus address is left at 0 here, and open() sets it.
        this.mbus = new Modbus();
    }

    /**
     * Create a new Optidrive controller that will use the bus
     * from a previous controller.
     *
     * @param od The controller to get the bus from.
     * @param busAddr The bus address of the device.
     */
    public Optidrive(Optidrive od, int busAddr) {
        // The bus object is shared, not reopened, so od must already be open for this instance to
        // talk to the device.
        this.mbus = od.mbus;
        // The cast keeps only the low 16 bits, so 65537 would become address 1.
        this.busAddr = (short) busAddr;
    }

    /**
     * Open a serial channel to an Optidrive controller.
     *
     * @param index The index of the serial device.
     *
     * @param serial The serial protocol to use.
     *
     * @param busAddr The bus address of the target device.
     *
     * @throws OptidriveException if the open failed. The exception
     * will have additional information if it is available.
     */
    public void open(int index, String serial, int busAddr)
        throws OptidriveException {
        open(null, index, serial, busAddr);
    }

    /**
     * Open a serial channel to an Optidrive controller on a particular
     * host.
     *
     * @param node The name of the host to open a connection to.
     *
     * @param index The index of the serial device.
     *
     * @param serial The serial protocol to use.
     *
     * @param busAddr The bus address of the target device.
     *
     * @throws OptidriveException if the open failed. The exception
     * will have additional information if it is available.
     */
    public void open(String node, int index, String serial, int busAddr)
        throws OptidriveException {
        try {
            mbus.open(node, index, serial);
        } catch (ModbusException e) {
            // Only the message is carried over, and the Modbus exception itself is not attached as
            // the cause.
            throw new OptidriveException(e.getMessage());
        }
        // Set only after the bus opened, so a failed open keeps the previous address.
        this.busAddr = (short) busAddr;
    }

    /**
     * Close a serial channel.
     *
     * @throws OptidriveException if any error was detected. The
     * exception will have additional information if it is available.
     */
    public void close() throws OptidriveException {
        try {
            mbus.close();
        } catch (ModbusException e) {
            throw new OptidriveException(e.getMessage());
        }
    }

    /**
     * Read a single register.
     *
     * @param nmbr The register to read. Control registers are 1..4,
     * status registers 6..24 and parameters 129..175.
     *
     * @throws OptidriveException if any error was detected. The
     * exception will have additional information if it is available.
     */
    public short readRegister(int nmbr) throws OptidriveException {
        try {
            // No range check here, so any register number is sent as given. The cast keeps the low
            // 16 bits, so 65537 becomes register 1. The first element of the returned array is the
            // single value.
            return mbus.readRegisters(busAddr, (short) nmbr, (short) 1)[0];
        } catch (ModbusException e) {
            throw new OptidriveException(e.getMessage());
        }
    }

    /**
     * Read one or more registers.
     *
     * @param nmbr The first register to read. Control registers are 1..4,
     * status registers 6..24 and parameters 129..175.
     *
     * @param count The number of consecutive (in a numerical sense)
     * registers to read. These must be in the same block of registers
     * - no crossing between control, parameter and status register
     * groups.
     *
     * @throws OptidriveException if any error was detected. The
     * exception will have additional information if it is available.
     */
    public short[] readRegisters(int nmbr, int count)
        throws OptidriveException {
        try {
            // Neither the start nor the count is checked here, so a block that crosses register
            // groups is not rejected by this method.
            return mbus.readRegisters(busAddr, (short) nmbr, (short) count);
        } catch (ModbusException e) {
            throw new OptidriveException(e.getMessage());
        }
    }

    /**
     * Write a value to a register.
     *
     * @param nmbr The register number.
     *
     * @param value The value to write to the register.
     *
     * @throws OptidriveException if the write failed.
     */
    public void writeRegister(int nmbr, int value) throws OptidriveException {
        try {
            // Only the low 16 bits of value are sent, so 65535 and -1 write the same word, and
            // 40000 arrives as -25536.
            mbus.writeRegister(busAddr, (short) nmbr, (short) value);
        } catch (ModbusException e) {
            throw new OptidriveException(e.getMessage());
        }
    }

    /**
     * Get a control register value.
     *
     * @param ctrl The register number, 1..4 by internal Modbus controller
     * addressing. These correspond to the CTRL_* constants defined in
     * this class.
     *
     * @return The current value of the requested register.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short getControl(int ctrl) throws OptidriveException {
        // The number is validated before any bus traffic, so a bad number fails without touching
        // the device.
        checkControlReg(ctrl);
        return readRegister(ctrl);
    }

    /**
     * Get one or more consecutive control register values.
     *
     * @param ctrl The register to begin reading at. This is from 1..4
     * by internal Modbus controller addressing. These correspond to
     * the CTRL_* constants defined in this class.
     *
     * @param count The number of consecutive registers to read. For
     * example, if ctrl=1 and count=3, the function would return
     * the values of registers 1, 2 and 3.
     *
     * @return The current values of the requested registers.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short[] getControl(int ctrl, int count) throws OptidriveException {
        // The check covers the whole block, not just the first register.
        checkControlReg(ctrl, count);
        return readRegisters(ctrl, count);
    }

    /**
     * Set the value of a control register.
     *
     * @param ctrl The register to set. This is from 1..4 (use CTRL_*
     * constants from this class), and corresponds to Modbus internal
     * controller addressing.
     *
     * @param value The new register value. This is not any way range
     * checked.
     */
    public void setControl(int ctrl, int value) throws OptidriveException {
        checkControlReg(ctrl);
        // Only the register number is checked, and the value is passed through and truncated to 16
        // bits by writeRegister.
        writeRegister(ctrl, value);
    }

    /**
     * Read a status register value.
     *
     * @param stat The register to read. This is from 6..24 (use STAT_*
     * constants from this class), and corresponds to Modbus internal
     * controller addressing.
     *
     * @return The current value of the register.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short getStatus(int stat) throws OptidriveException {
        // Numbers in 6..24 with no STAT_ constant, such as 9 or 0x12, are still accepted and read.
        checkStatusReg(stat);
        return readRegister(stat);
    }

    /**
     * Read one or more consecutive status registers.
     *
     * @param stat The register to begin reading at. This is from 6..24
     * by internal Modbus controller addressing.
     *
     * @param count The number of consecutive registers to read. For
     * example, if stat=6 and count=3, the function would return
     * the values of registers 6, 7 and 8.
     *
     * @return The current values of the requested registers.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short[] getStatus(int stat, int count) throws OptidriveException {
        // The whole block must stay within 6..24, or nothing is read.
        checkStatusReg(stat, count);
        return readRegisters(stat, count);
    }

    /**
     * The value of a parameter.
     *
     * @param parm The parameter to read. This is from 1..47 (use PARM_*
     * constants from this class), and corresponds to the parameter
     * number, not the register number used by this library.
     * For example, parm=1 reads register 129.
     *
     * @return The current value of the register.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short getParameter(int parm) throws OptidriveException {
        checkParameter(parm);
        // The offset is applied only after the parameter number passes the check, so parm=47 reads
        // register 175.
        return readRegister(PARM_BASE_REGISTER + parm);
    }

    /**
     * Get one or more consecutive drive parameters.
     *
     * @param parm The parameter to begin reading at. This is from 1..47,
     * and corresponds to the parameter number, not the register number.
     * For example, if parm=10 and count=3, the
     * function would return the values of parameters 10, 11 and 12
     * (reading registers 138, 139 and 140).
     *
     * @param count The number of consecutive parameters to read.
     *
     * @return The current values of the requested registers.
     *
     * @throws OptidriveException if a problem was detected with the
     * arguments, or the device could not be read.
     */
    public short[] getParameters(int parm, int count)
        throws OptidriveException {
        checkParameter(parm, count);
        // The check is on parameter numbers, so the last register read is at most 128 + 47 = 175.
        return readRegisters(PARM_BASE_REGISTER + parm, count);
    }

    /**
     * Set the value of a parameter.
     *
     * @param parm The parameter to set. This is from 1..47 (use PARM_*
     * constants from this class), and corresponds to the parameter
     * number, not the register number.
     *
     * @param value The new register value. This is not any way range
     * checked.
     */
    public void setParameter(int parm, int value) throws OptidriveException {
        checkParameter(parm);
        // The offset is the same as for reads, so parm=3 writes register 131.
        writeRegister(PARM_BASE_REGISTER + parm, value);
    }

    /* Function to verify that a control register number passed in is
     * within bounds.
     */
    private static void checkControlReg(int ctrl) throws OptidriveException {
        // Both bounds are inclusive, so 1..4 pass, and 0 and 5 are rejected.
        if (ctrl < MIN_CTRL_REG_NUMBER || ctrl > MAX_CTRL_REG_NUMBER) {
            throw new OptidriveException("Invalid control register number");
        }
    }

    /* As above but for a block.
     */
    private static void checkControlReg(int ctrl, int count)
        throws OptidriveException {
        // count below 1 is rejected, so a zero-length read is never sent. ctrl+count-1 is the last
        // register of the block: ctrl=3, count=2 ends at 4 and passes, while count=3 ends at 5 and
        // fails.
        if (ctrl < MIN_CTRL_REG_NUMBER || count < 1 ||
            ctrl+count-1 > MAX_CTRL_REG_NUMBER) {
            throw new OptidriveException("Invalid control register number");
        }
    }

    /* Same as checkControlReg but for status registers.
     */
    private static void checkStatusReg(int stat) throws OptidriveException {
        // Register 5, between the control and status groups, fails both this check and the control
        // check.
        if (stat < MIN_STAT_REG_NUMBER || stat > MAX_STAT_REG_NUMBER) {
            throw new OptidriveException("Invalid status register number");
        }
    }

    /* As above but for a block of status registers.
     */
    private static void checkStatusReg(int stat, int count)
        throws OptidriveException {
        // stat=22, count=3 ends at 24 and passes, while count=4 ends at 25 and is rejected.
        if (stat < MIN_STAT_REG_NUMBER || count < 1 ||
            stat+count-1 > MAX_STAT_REG_NUMBER) {
            throw new OptidriveException("Invalid status register number");
        }
    }

    /* Same as checkControlReg but for parameters.
     */
    private static void checkParameter(int parm) throws OptidriveException {
        // This range is in parameter numbers, before the 128 offset is added.
        if (parm < MIN_PARM_NUMBER || parm > MAX_PARM_NUMBER) {
            throw new OptidriveException("Invalid parameter number");
        }
    }

    /* As above but for a block of parameters.
     */
    private static void checkParameter(int parm, int count)
        throws OptidriveException {
        // parm=45, count=3 ends at parameter 47 and passes, while count=4 ends at 48 and is
        // rejected.
        if (parm < MIN_PARM_NUMBER || count < 1 ||
            parm+count-1 > MAX_PARM_NUMBER) {
            throw new OptidriveException("Invalid parameter number");
        }
    }
}
