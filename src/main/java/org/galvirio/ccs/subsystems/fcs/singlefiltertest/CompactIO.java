/*
 * Reads and writes one CANopen digital I/O node through the inherited tcpProxy SDO calls.
 * updateValue reads the input object into the public value field under a lock, and getValue
 * returns that field under the same lock, so a reader waits while a read is running.
 * writeDigitalOutput sets one of eight outputs after checking that all devices are booted, and
 * writeMask and checkMask write and verify a mask register.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDevice;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;

/**
 * sdo 0x6000.0x01 is input 0x6200.0x01 is output
 */
public class CompactIO extends CanOpenDevice {
    
    public int value = 0;
    private volatile boolean updatingValue = false;
    private final Lock lock = new ReentrantLock();
    private final Condition valueUpdated = lock.newCondition();
    
    public CompactIO(int nodeID, String serialNB ){
        super(nodeID, serialNB);
    }
    
  
    /**
     * Reads input 0x6000.0x01 into value and returns it. On an SDORequestException a warning is
     * raised and the previous value is returned unchanged, so a failed read looks like an
     * unchanged input.
     */
    public int readNewValue() {
        try {
            value = (int) tcpProxy.readSDO(nodeID, 0x6000, 0x01);
        } catch (SDORequestException ex) {
            String message = name + "=> ERROR IN READING SENSOR:";
            raiseWarning(FcsEnumerations.FcsAlert.SDO_ERROR, message, name, ex);
            
        }
        return value;
    }

  
    /**
     * updateValue holds the lock for its whole read, so a call here blocks on lock() until that
     * read is done. An interrupt during await is only logged, and the loop waits again.
     */
    public int getValue() {
        lock.lock();
        try {
            while (updatingValue) {
                try {
                    valueUpdated.await();
                } catch (InterruptedException ex) {
                    FCSCst.FCSLOG.error(name + ex.getMessage());
                }
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

   
    public void updateValue() {

        lock.lock();
        try {
            this.updatingValue = true;
            this.value = readNewValue();
            FCSCst.FCSLOG.debug(name + " VALUE READ=" + this.value);
        } finally {
            updatingValue = false;
            valueUpdated.signal();
            lock.unlock();
        }
    }

    public void writeDigitalOutput(int outputNB, int value) {
        if (!tcpProxy.allDevicesBooted()) {
            String message = String.format("DAC %s / nodeID=%s is NOT BOOTED", this.getName(), this.nodeID);
            FCSCst.FCSLOG.error(message);
            throw new HardwareNotDetectedException("a CanOpenDIO is missing", this.getName(), this.nodeID, this.serialNB);
        }

        // The boot check comes first, so on an unbooted bus even an out-of-range outputNB gives
        // HardwareNotDetectedException. outputNB is used as the SDO subindex: outputNB 3 writes
        // 0x6200.0x03.
        if (outputNB < 1 || outputNB > 8) {
            throw new IllegalArgumentException("CAN-CBX-DIO8 : input has to be 1..8");
        }
        tcpProxy.writeSDO(nodeID, 0x6200, outputNB, 2, value);
    }

    public void writeMask() {
        tcpProxy.writeSDO(nodeID, 0x2250, 0x01, 1, 0x03);
    }

    /**
     * True only when the mask register 0x2250.0x01 reads exactly 3, the number writeMask writes.
     */
    public boolean checkMask() {
        return (tcpProxy.readSDO(nodeID, 0x2250, 1) == 3);
    }

}
