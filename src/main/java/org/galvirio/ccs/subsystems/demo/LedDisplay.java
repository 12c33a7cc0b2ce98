/*
 * A byte of LED states, set whole or one indexed LED at a time.
 */
package org.galvirio.ccs.subsystems.demo;

public interface LedDisplay {

    public void setLedValue(byte value);
    public byte getLedValue();
    public void setLed(int index, boolean on);
    
}
