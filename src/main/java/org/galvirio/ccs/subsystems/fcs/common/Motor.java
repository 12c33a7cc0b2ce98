/*
 * Declares a motor's settings and motion data: name, serial number, maximal and nominal velocity,
 * position limits, current and required position, a period, and an EngineState with its change
 * time. move takes a target, optionally with a RunningWay, and incrementPosition adds a
 * displacement to the position.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public interface Motor {

    String getName();

    void move(double position, RunningWay way);

    void move(double position);

    void stop();

    String getSerialNumber();

    void setSerialNumber(String name);

    double getMaximalVelocity();

    void setMaximalVelocity(double velocity);

    double getNominalVelocity();

    void setNominalVelocity(double velocity);

    double getPosition();

    void setEngineState(EngineState aState);

    EngineState getEngineState();

    void setStateChangeTime(long t);

    long getStateChangeTime();

    void setPeriod(double aPeriod);

    double getPeriod();

    double getRequiredPosition();

    void setRequiredPosition(double position);

    double getMinimalPosition();

    void setMinimalPosition(double position);

    double getMaximalPosition();

    void setMaximalPosition(double position);

    void incrementPosition(double increment);

}
