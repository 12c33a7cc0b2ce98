package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The motion of a motor during a movement: acceleration, velocity and position at each time (ns).
 * The start time is the origin of the movement's plot; the first data set it when none is set.
 */
public class MotorHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private long startTime;
    private final List<double[]> data = new ArrayList<>();

    public synchronized void reset() {
        startTime = 0;
        data.clear();
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void addData(long time, double acceleration, double velocity, double position) {
        if (startTime == 0) {
            startTime = time;
        }
        data.add(new double[]{time, acceleration, velocity, position});
    }

    /**
     * The data as rows of time (ns), acceleration, velocity and position.
     */
    public synchronized List<double[]> getData() {
        return new ArrayList<>(data);
    }
}
