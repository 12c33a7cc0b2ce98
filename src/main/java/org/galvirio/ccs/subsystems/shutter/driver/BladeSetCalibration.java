package org.galvirio.ccs.subsystems.shutter.driver;

import java.util.ArrayList;

/**
 * The Hall sensor calibration of a blade set: the position of each sensor transition met in a
 * sweep, in travel order, and the status of the sweep (0 when it went well, see MovementStatus).
 */
public class BladeSetCalibration {

    private final ArrayList<Item> data = new ArrayList<>();
    private int status;

    public ArrayList<Item> getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * One transition: the sensor, its count within the run of that sensor, the position (mm),
     * whether the sensor went open, and whether the sweep ran in reverse.
     */
    public static class Item {

        private final int sensor;
        private final int index;
        private final float position;
        private final boolean open;
        private final boolean reverse;

        public Item(int sensor, int index, float position, boolean open, boolean reverse) {
            this.sensor = sensor;
            this.index = index;
            this.position = position;
            this.open = open;
            this.reverse = reverse;
        }

        public int getSensor() {
            return sensor;
        }

        public int getIndex() {
            return index;
        }

        public float getPosition() {
            return position;
        }

        public boolean isOpen() {
            return open;
        }

        public boolean isReverse() {
            return reverse;
        }
    }
}
