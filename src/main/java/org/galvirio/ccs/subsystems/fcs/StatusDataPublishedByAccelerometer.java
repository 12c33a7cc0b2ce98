/*
 * Carries one accelerometer reading on the status bus: three accelerations, three angular
 * velocities, and airmass, azimut, elevation and gravity. It sits on top of the booted and
 * initialized flags handed to StatusDataPublishedByHardware. Each value is a plain field with a
 * getter and setter; it is 0.0 until set, so a status built without setters publishes zeros.
 */
package org.galvirio.ccs.subsystems.fcs;

/**
 * The accelerometer's accelerations (g0), angular velocities (deg/s), and the airmass, azimut,
 * elevation and gravity computed from them.
 */
public class StatusDataPublishedByAccelerometer extends StatusDataPublishedByHardware {

    /**
     * A fixed version id for Java serialization of this status; it stays 1 whatever the fields
     * are.
     */
    private static final long serialVersionUID = 1L;

    private double accelerationX;
    private double accelerationY;
    private double accelerationZ;
    private double angularVelocityX;
    private double angularVelocityY;
    private double angularVelocityZ;
    /**
     * These derived values are only stored as given; nothing here computes them or checks them
     * against the raw measurements.
     */
    private double airmass;
    private double azimut;
    private double elevation;
    private double gravity;

    /**
     * Only the hardware flags are set at construction; every measurement is filled in afterwards
     * through the setters.
     */
    public StatusDataPublishedByAccelerometer(boolean booted, boolean initialized) {
        super(booted, initialized);
    }

    public double getAccelerationX() {
        return accelerationX;
    }

    public void setAccelerationX(double accelerationX) {
        this.accelerationX = accelerationX;
    }

    public double getAccelerationY() {
        return accelerationY;
    }

    public void setAccelerationY(double accelerationY) {
        this.accelerationY = accelerationY;
    }

    public double getAccelerationZ() {
        return accelerationZ;
    }

    public void setAccelerationZ(double accelerationZ) {
        this.accelerationZ = accelerationZ;
    }

    public double getAngularVelocityX() {
        return angularVelocityX;
    }

    public void setAngularVelocityX(double angularVelocityX) {
        this.angularVelocityX = angularVelocityX;
    }

    public double getAngularVelocityY() {
        return angularVelocityY;
    }

    public void setAngularVelocityY(double angularVelocityY) {
        this.angularVelocityY = angularVelocityY;
    }

    public double getAngularVelocityZ() {
        return angularVelocityZ;
    }

    public void setAngularVelocityZ(double angularVelocityZ) {
        this.angularVelocityZ = angularVelocityZ;
    }

    public double getAirmass() {
        return airmass;
    }

    public void setAirmass(double airmass) {
        this.airmass = airmass;
    }

    public double getAzimut() {
        return azimut;
    }

    public void setAzimut(double azimut) {
        this.azimut = azimut;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getGravity() {
        return gravity;
    }

    public void setGravity(double gravity) {
        this.gravity = gravity;
    }
}
