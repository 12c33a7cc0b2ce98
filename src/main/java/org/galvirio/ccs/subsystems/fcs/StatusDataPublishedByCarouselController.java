/*
 * Extends the EPOS controller snapshot with the type of the carousel's position sensor, passing
 * every constructor argument straight to the parent.
 */
package org.galvirio.ccs.subsystems.fcs;

/**
 * Status of the carousel's EPOS controller, with the type of its position sensor.
 */
public class StatusDataPublishedByCarouselController extends StatusDataPublishedByEPOSController {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until setPositionSensorType is called; the constructor does not set it.
     */
    private int positionSensorType;

    public StatusDataPublishedByCarouselController(boolean booted, boolean initialized, boolean inError, String errorRegister,
            int errorHistoryNB, int lastErrorCode, String lastErrorName) {
        super(booted, initialized, inError, errorRegister, errorHistoryNB, lastErrorCode, lastErrorName);
    }

    public int getPositionSensorType() {
        return positionSensorType;
    }

    public void setPositionSensorType(int positionSensorType) {
        this.positionSensorType = positionSensorType;
    }
}
