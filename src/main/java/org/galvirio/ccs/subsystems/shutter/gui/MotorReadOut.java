package org.galvirio.ccs.subsystems.shutter.gui;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorPosition;

/**
 * The positions an encoder read during the movements of a blade set, with the start time (ns)
 * that is the origin of their plot, 0 when nothing was read since the last reset.
 */
public class MotorReadOut {

    private long startTime;
    private final List<double[]> data = new ArrayList<>();

    public synchronized void reset() {
        startTime = 0;
        data.clear();
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized void addData(List<MotorPosition> positions, long startTime) {
        this.startTime = startTime;
        for (MotorPosition p : positions) {
            data.add(new double[]{p.getTime(), p.getPosition()});
        }
    }

    /**
     * The positions as rows of time (ns) and position.
     */
    public synchronized List<double[]> getData() {
        return new ArrayList<>(data);
    }
}
