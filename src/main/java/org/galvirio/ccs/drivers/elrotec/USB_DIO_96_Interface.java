package org.galvirio.ccs.drivers.elrotec;

/**
 *
 * Interface for the AIO USB_DIO_96 card (Accesio)
 *
 */
public interface USB_DIO_96_Interface {

    /**
     * Each method drives the card outputs to mimic one loader state.
     */
    void simulateAutochangerEmpty();

    void simulateAutochangerHoldFilter();

    void simulateLockout();

    void simulateNoLockout();

}
