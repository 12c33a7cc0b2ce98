/*
 * Wraps a CANopen digital I/O node. It reads the node's input word at index 0x6000, subindex 1,
 * into a cached hex string, and it writes single digital outputs and a mask value. updateValue
 * refreshes the cache while holding a lock and raises a flag for the duration. getHexaValue takes
 * the same lock and waits while that flag is set. getValue returns the cache without locking.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDevice;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.errors.ShortResponseToSDORequestException;

public class CompactIOModule extends CanOpenDevice {

    /**
     * Cached inputs as lowercase hex with no prefix; the value stays "0" until the first
     * successful read and keeps its last value when a read fails.
     */
    public String hexaValue = "0";

    private volatile boolean updatingValue = false;
    private final Lock lock = new ReentrantLock();
    private final Condition valueUpdated = lock.newCondition();

    public CompactIOModule() {
    }

    public CompactIOModule(int nodeID, String serialNB) {
        super(nodeID, serialNB);
    }

    /**
     * An SDO error raises an alarm, and a short response only logs a warning; in both cases the
     * previous cache is returned. A read of 255 stores "ff".
     */
    public String readNewHexaValue() {
        try {
            hexaValue = Long.toHexString(tcpProxy.readSDO(nodeID, 0x6000, 1));
        } catch (SDORequestException ex) {
            String mes = name + ": ERROR IN READING SENSOR:";
            raiseAlarm(FcsAlerts.CAN_BUS_READING_ERROR, mes, name, ex);
        } catch (ShortResponseToSDORequestException ex) {
            String mes = name + ": GOT A STRANGE RESPONSE IN READING SENSOR:";
            FCSCst.FCSLOG.warning(mes + ex);
        }
        return hexaValue;
    }

    public String getHexaValue() {
        lock.lock();
        try {
            while (updatingValue) {
                try {
                    valueUpdated.await();
                } catch (InterruptedException ex) {
                    FCSCst.FCSLOG.error(name + ex.getMessage());
                }
            }
            return hexaValue;
        } finally {
            lock.unlock();
        }
    }

    public String getValue() {
        FCSCst.FCSLOG.debug(name + hexaValue);
        return hexaValue;
    }

    public void updateValue() {
        lock.lock();
        try {
            // The flag is raised while the lock is held and cleared in finally, so a failed read
            // still wakes a waiting reader.
            updatingValue = true;
            hexaValue = readNewHexaValue();
            FCSCst.FCSLOG.debug(name + " HEXA VALUE READ=" + hexaValue);

        } finally {
            updatingValue = false;
            valueUpdated.signal();
            lock.unlock();
        }
    }

    // SDO address : 0x6200
    // outputNB can only be 1..8 
    public String writeDigitalOutput(int outputNB, int value) {

        // Refuses any write unless every device on the proxy has booted, throwing
        // HardwareNotDetectedException before the range check.
        if (!tcpProxy.allDevicesBooted()) {
            String message = String.format("DAC %s / nodeID=%s is NOT BOOTED", getName(), nodeID);
            FCSCst.FCSLOG.error(message);
            throw new HardwareNotDetectedException("a CanOpenDIO is missing", getName(), nodeID, serialNB);
        }

        if (outputNB < 1 || outputNB > 8) {
            throw new IllegalArgumentException("CAN-CBX-DIO8 : input has to be 1..8");
        }

        // Node, index, subindex and value are all passed as hex strings, so output 5 with value 1
        // sends "5" and "1".
        return tcpProxy.writeSDO(Integer.toHexString(nodeID), "6200", Integer.toHexString(outputNB), "2", Integer.toHexString(value));
    }

    public String writeMask() {
        return tcpProxy.writeSDO(Integer.toHexString(nodeID), "2250", "1", "1", "3");
    }

    /**
     * True only when the read-back value equals the 3 that writeMask writes.
     */
    public boolean checkMask() {
        long value = tcpProxy.readSDO(nodeID, 0x2250, 1);
        return (value == 3);
    }

}
