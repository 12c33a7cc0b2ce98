/*
 * Reads and writes a bias board's registers through the controller's register commands, each
 * address an offset from the slot's base address. Offset 0 holds the enable bitfield. Six blocks
 * of eight per-channel registers follow at offsets 1, 9, 17, 25, 33 and 41, for LV voltage, HV
 * voltage, LV current, HV current, LV order and HV order. Channels count from 1, so channel c of a
 * block starting at offset k sits at base+k+c-1.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Bias board control. 
 */
public class BiasControl extends BoardControl {

    /**
     * ReflexController's constructor creates one of these for a slot whose status reports the BIAS
     * type.
     */
    BiasControl(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }
    
    @Override
    public BoardType getBoardType() {
        return BoardType.BIAS;
    }
    
    public void setBiasEnable(int bitfield) throws DriverException {
        ctl.writeRegister(baseAddress, bitfield);
    }

    public int getBiasEnable() throws DriverException {
        return ctl.readRegister(baseAddress);
    }

    /**
     * No range check is made, so channel 0 of a block reaches the last register of the block
     * before it, and channel 9 reaches the first register of the next.
     */
    public void setLVVoltage(int channel, int v) throws DriverException {
        ctl.writeRegister(baseAddress+1+(channel-1), v);
    }

    public int getLVVoltage(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+1+(channel-1));
    }

    /**
     * Example: for slot DM1 (number 4) the base is 0x10050000, so setHVVoltage(3, v) writes
     * register 0x10050000+9+2 = 0x1005000B.
     */
    public void setHVVoltage(int channel, int v) throws DriverException {
        ctl.writeRegister(baseAddress+9+(channel-1), v);
    }

    public int getHVVoltage(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+9+(channel-1));
    }

    public void setLVCurrent(int channel, int v) throws DriverException {
        ctl.writeRegister(baseAddress+17+(channel-1), v);
    }

    public int getLVCurrent(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+17+(channel-1));
    }

    public void setHVCurrent(int channel, int v) throws DriverException {
        ctl.writeRegister(baseAddress+25+(channel-1), v);
    }

    public int getHVCurrent(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+25+(channel-1));
    }

    public void setLVOrder(int channel, int order) throws DriverException {
        ctl.writeRegister(baseAddress+33+(channel-1), order);
    }

    public int getLVOrder(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+33+(channel-1));
    }

    public void setHVOrder(int channel, int order) throws DriverException {
        ctl.writeRegister(baseAddress+41+(channel-1), order);
    }

    public int getHVOrder(int channel) throws DriverException {
        return ctl.readRegister(baseAddress+41+(channel-1));
    }    
    
}
