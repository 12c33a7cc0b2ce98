package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

/**
 * RefrigState keeps track of the state of the refrigerator system.  The
 *   power, control and alarm states are packed into a single int.
 */
public class RefrigState1 implements Serializable {

    public static final String KEY = "RefrigState";

    /**
     * Each compressor gets 2 bits, so 8 compressors fill bits 0 to 15 and the heater fields start
     * at bit 16.
     */
    public static final int MAX_COMPRESSORS = 8;

    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    public static final int POWER_TRIPPED = 2;

    public static final int CONTROL_OFF = 0;
    public static final int CONTROL_ON = 1;
    public static final int CONTROL_AUTO = 2;
    public static final int CONTROL_NONE = 3;

    /**
     * Layout: compressor power 0-15, heater power 16-17, heater control 18-19, alarm disabled 20.
     * All fields fit below the sign bit.
     */
    private static final int NUM_CMPR_POWER_BITS = 2;
    private static final int NUM_HEATER_POWER_BITS = 2;
    private static final int HEATER_POWER_BIT_NUM = NUM_CMPR_POWER_BITS * MAX_COMPRESSORS;
    private static final int NUM_HEATER_CONTROL_BITS = 2;
    private static final int HEATER_CONTROL_BIT_NUM = HEATER_POWER_BIT_NUM + NUM_HEATER_POWER_BITS;
    private static final int ALARM_DISABLED_BIT_NUM = HEATER_CONTROL_BIT_NUM + NUM_HEATER_CONTROL_BITS;

    /**
     * Holds only the packed fields; counts, timing, power and temperature are kept in separate
     * fields.
     */
    private int systemState;
    private int numCmprs;
    private int tickMillis;
    private double heaterPower;
    private double loadTemp;

    private static final long serialVersionUID = 6334818327504457789L;

    /**
     * set the complete system state.
     * @param state the system state
     */
    void setSystemState(int state) {
        systemState = state;
    }

    /**
     * get the complete system state.
     * @return the system state
     */
    int getSystemState() {
        return systemState;
    }

    /**
     * set the power state of a specified compressor.
     * @param cmpr the compressor number {0:7}
     * @param state the compressor power state
     */
    public void setCmprPowerState(int cmpr, int state) {
        // Compressor 3 uses bits 6-7. No range check is made: compressor 8 would map to bits 16-17
        // and overwrite the heater power state.
        setSystemStateBits(NUM_CMPR_POWER_BITS, NUM_CMPR_POWER_BITS * cmpr, state);
    }

    /**
     * get the power state of a specified compressor.
     * @param cmpr the compressor number {0:7}
     * @return the compressor power state
     */
    public int getCmprPowerState(int cmpr) {
        return getSystemStateBits(NUM_CMPR_POWER_BITS, NUM_CMPR_POWER_BITS * cmpr);
    }

    /**
     * set the power state of the heater.
     * @param state the heater power state
     */
    public void setHeaterPowerState(int state) {
        setSystemStateBits(NUM_HEATER_POWER_BITS, HEATER_POWER_BIT_NUM, state);
    }

    /**
     * get the state of the heater power state.
     * @return the heater power state
     */
    public int getHeaterPowerState() {
        return getSystemStateBits(NUM_HEATER_POWER_BITS, HEATER_POWER_BIT_NUM);
    }

    /**
     * set the heater control state.
     * @param state the heater control state
     */
    public void setHeaterControlState(int state) {
        setSystemStateBits(NUM_HEATER_CONTROL_BITS, HEATER_CONTROL_BIT_NUM, state);
    }

    /**
     * get the heater control state
     */
    public int getHeaterControlState() {
        return getSystemStateBits(NUM_HEATER_CONTROL_BITS, HEATER_CONTROL_BIT_NUM);
    }

    /**
     * set the system to ignore alarm coditions.
     * @param value true for ignoring alarm conditions
     */
    public void setAlarmDisabled(boolean value) {
        setSystemStateBit(ALARM_DISABLED_BIT_NUM, value);
    }

    /**
     * test if the system disables alarm conditions
     * @return true if the system disables alarm conditions.
     */
    public boolean isAlarmDisabled() {
        return isSystemStateBitSet(ALARM_DISABLED_BIT_NUM);
    }

    /**
     * set the number of installed compressors.
     * @param value the number of installed compreessors
     */
    public void setNumCmprs(int value) {
        numCmprs = value;
    }

    /**
     * get the number of installed compressors.
     * @return the number of installed compressors
     */
    public int getNumCmprs() {
        return numCmprs;
    }

    /**
     * set the update period.
     * @param value the update period in milliseconds
     */
    public void setTickMillis(int value) {
        tickMillis = value;
    }

    /**
     * get the update period.
     * @return the update period in milliseconds.
     */
    public int getTickMillis() {
        return tickMillis;
    }

    /**
     * set the heater power
     * @param value the heater power
     */
    public void setHeaterPower(double value) {
        heaterPower = value;
    }

    /**
     * get the heater power.
     * @return the heater power.
     */
    public double getHeaterPower() {
        return heaterPower;
    }

    /**
     * get the load temperature
     * @return the load temperature
     */
    public double getLoadTemp() {
        return loadTemp;
    }

    /**
     * set the load temperature
     * @param value the load temperature
     */
    public void setLoadTemp(double value) {
        loadTemp = value;
    }
 
    /**
     * Clears the field and then writes the value, masked to nBits, so other fields are kept. For
     * example, nBits 2, bitNum 4, value 2 gives mask 3, clears bits 4-5 and ORs in 0x20. A value
     * of 5 would be stored as 1.
     */
    private void setSystemStateBits(int nBits, int bitNum, int value) {
        int mask = (1 << nBits) - 1;
        systemState = (systemState & (~(mask << bitNum))) | ((value & mask) << bitNum);
    }

    private int getSystemStateBits(int nBits, int bitNum) {
        // The mask drops any copied sign bits from the arithmetic shift, so the result is always
        // in 0 to 2^nBits-1.
        return (systemState >> bitNum) & ((1 << nBits) - 1);
    }

    private void setSystemStateBit(int bitNum, boolean value) {
        if (value) {
            systemState |= (1 << bitNum);
        } else {
            systemState &= ~(1 << bitNum);
        }
    }

    private boolean isSystemStateBitSet(int bitNum) {
        return ((systemState >> bitNum) & 0x1) != 0;
    }
}
