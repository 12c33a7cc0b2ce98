package org.galvirio.ccs.subsystems.fcs;

/**
 * Status of a safety-PLC gateway with the bytes it last read.
 */
public class StatusDataPublishedByPlutoGateway extends StatusDataPublishedByHardware {

    private static final long serialVersionUID = 1L;

    private final int[] readValues;

    public StatusDataPublishedByPlutoGateway(boolean booted, boolean initialized, int[] readValues) {
        super(booted, initialized);
        this.readValues = readValues.clone();
    }

    public int[] getReadValues() {
        return readValues.clone();
    }
}
