/*
 * Keeps a bus's name and baud rate, and leaves driver loading and bus open and close steps to
 * subclasses.
 */
package org.galvirio.ccs.drivers.canopen;

/**
 *
 * Abstract class that defines the behavior of a Can Bus.
 */
public abstract class CanBus {

    String name;
    /**
     * Kept as text; no format or range check is made.
     */
    String baudRate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public abstract void loadDriver();

    public abstract void unLoadDriver();

    public abstract void canOpen();

    public abstract void canClose();
}
