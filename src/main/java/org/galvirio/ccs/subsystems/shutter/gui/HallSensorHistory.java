package org.galvirio.ccs.subsystems.shutter.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The Hall sensor transitions of a blade set during a movement: time (ns) and position of each,
 * from the position where the movement started. The start time is the origin of the movement's
 * plot; the first data set it when none is set.
 */
public class HallSensorHistory {

    private float startPosition;
    private long startTime;
    private final List<double[]> data = new ArrayList<>();

    public synchronized void setStartPosition(float startPosition) {
        this.startPosition = startPosition;
    }

    public synchronized float getStartPosition() {
        return startPosition;
    }

    /**
     * Forgets the transitions and the start time; the start position stays.
     */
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

    public synchronized void addData(long time, float position) {
        if (startTime == 0) {
            startTime = time;
        }
        data.add(new double[]{time, position});
    }

    /**
     * The transitions as rows of time (ns) and position.
     */
    public synchronized List<double[]> getData() {
        return new ArrayList<>(data);
    }
}
