/*
 * Numbered power switches on one device; purge-test polling treats a null isSwitchOn as offline.
 */
package org.galvirio.ccs.subsystem.utility;

public interface SwitchControl {
    public int getSwitchDevice();
    public void switchOn(int switchNumber);
    public void switchOff(int switchNumber);
    public Boolean isSwitchOn(int switchNumber);
}
