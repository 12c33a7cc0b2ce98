/*
 * Unchecked exception that carries a hardware controller's name and reports it through toString.
 */
package org.galvirio.ccs.subsystem.proxies;

public class HardwareControlNotReady extends RuntimeException {

    final public String hardwareControlerName;

    public HardwareControlNotReady(String hardwareControlerName) {
        this.hardwareControlerName = hardwareControlerName;
    }

    @Override
    public String toString() {
        // No message is passed to the superclass, so getMessage returns null and only this text
        // shows the name.
        return "HardwareControlNotReady for " + hardwareControlerName;
    }
}
