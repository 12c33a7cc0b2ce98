/*
 * Turns the sampled positions of a MotorSimulator into timed Hall sensor transitions. The
 * constructor builds an ascending table of blade positions at which a sensor changes level, points
 * transitionID at the first entry beyond the initial motor position, and registers a motor
 * listener. Each position sample after the first one of a move fires a HallTransitionImpl for
 * every table entry crossed since the last sample, timed by linear interpolation, and steps
 * transitionID one entry per crossing. The direction is read once per move, on the first sample,
 * and motorStopped resets that so the next move reads it again.
 */
package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;

/**
 * A simulation of the Hall sensors of a blade set. Transitions are generated
 * from the position and direction of the simulated motor.
 */
public class HallSensorSimulator {

    private ArrayList<HallSensorListener> hallListeners = new ArrayList<>();
    private final MotorSimulator simulator;
    private long transitionTime; // of blades as fn of position
    private MotorPosition prevMotorPosition = null;
    /**
     * Next table entry to be crossed; inside the listener it can run to -1 or sensorData.size(),
     * and motorStopped pulls it back into range.
     */
    private int transitionID; // index in sensorData
    /**
     * Direction of the current move, read from the simulator only when prevMotorPosition is null.
     */
    private boolean retracting = false;
    private SensorData sd;
    /**
     * Divides the 10 and 5 units in buildSensorData into fractions of full travel, and multiplies
     * the blade position reported with each transition.
     */
    private double apperture = 800.0;
    private List<SensorData> sensorData = new ArrayList<>();

    /**
     * Builds the sensor transition table and starts following the motor
     * position.
     */
    public HallSensorSimulator(final MotorSimulator simulator) {

        System.out.println("HallSensorSimulator STARTED ************** ");

        this.simulator = simulator;

        double currentPosition = simulator.getInitialMotorPosition();
        System.out.println("HallSensorSimulator:  currentPosition = " + currentPosition);
        buildSensorData();
        transitionID = 0;

        // first transition beyond the initial position
        while (transitionID < sensorData.size() && !(currentPosition < sensorData.get(transitionID).getBladePosition())) {
            transitionID++;
        }
        // If the motor starts beyond every entry, the last entry is used so the index starts
        // inside the table.
        if (transitionID == sensorData.size()) {
            transitionID--;
        }

        simulator.addMotorListener(new MotorListener() {
            @Override
            public void positionChanged(MotorPosition motorPosition) {

                // Once the index has run off either end, samples are ignored until motorStopped
                // brings it back.
                if (transitionID == sensorData.size() || transitionID < 0) {
                    return;
                }
                sd = sensorData.get(transitionID);

                if (prevMotorPosition != null) {
                    // The ^ applies after the comparison, so an extending move fires while the
                    // position is past the entry and a retracting move fires while it is at or
                    // below it; one sample can cross several entries.
                    while (retracting ^ motorPosition.getPosition() > sd.getBladePosition()) {
                        // single pole transition
                        transitionTime = getTransitionTime(motorPosition, sd);
                        // On a retracting move the level is inverted, because the entry is crossed
                        // from the other side.
                        fireHallTransition(new HallTransitionImpl(transitionTime, sd.getSensorID(),
                                retracting ? !sd.isOpen() : sd.isOpen(), retracting, (float) sd.getBladePosition(), (float) (sd.getBladePosition() * apperture)));
                        transitionID = (retracting) ? transitionID - 1 : transitionID + 1;
                        if (transitionID == sensorData.size() || transitionID < 0) {
                            // gone off the end of the sensor data
                            break;
                        }
                        sd = sensorData.get(transitionID);
                    }
                } else {
                    // First sample of a move: nothing is fired because there is no earlier sample
                    // to interpolate from; if the motor is already past the next entry in its
                    // direction, the index steps once and is clamped.
                    retracting = simulator.isRetracting();
                    if (retracting ^ motorPosition.getPosition() > sd.getBladePosition()) {
                        transitionID = (retracting) ? transitionID - 1 : transitionID + 1;
                        if (transitionID < 0) {
                            transitionID = 0;
                        } else if (transitionID == sensorData.size()) {
                            transitionID--;
                        }
                    }
                    // waiting for position to change to create a transition point
                }
                prevMotorPosition = motorPosition;
            }

            @Override
            public void motorStopped() {
                // Clearing the previous sample makes the next positionChanged act as the start of
                // a new move.
                prevMotorPosition = null;
                if (transitionID < 0) {
                    transitionID = 0;
                } else if (transitionID == sensorData.size()) {
                    transitionID--;
                }
            }
        });
    }

    public MotorSimulator getMotorSimulator() {
        return this.simulator;
    }

    public void addHallSensorListener(HallSensorListener l) {
        hallListeners.add(l);
    }

    public void removeHallSensorListener(HallSensorListener l) {
        hallListeners.remove(l);
    }

    private void fireHallTransition(HallTransitionImpl h) {
        // Iterates over a copy so a listener can remove itself from inside its callback without
        // breaking the loop.
        ArrayList<HallSensorListener> ll = new ArrayList<>(hallListeners);
        for (HallSensorListener l : ll) {
            l.hallSensorTransition(h);
        }
    }

    private static class SensorData {

        double bladePosition;
        int sensorID;
        boolean open;

        public SensorData(double bladePosition, int sensorID, boolean open) {
            this.bladePosition = bladePosition;
            this.sensorID = sensorID;
            this.open = open;
        }

        public double getBladePosition() {
            return bladePosition;
        }

        public int getSensorID() {
            return sensorID;
        }

        public boolean isOpen() {
            return open;
        }

    }

    public void buildSensorData() {

        System.out.println("HallSensorSimulator building sensor data ************** ");

        boolean open = false;
        // With apperture 800, offset is 0.0125 and width 0.00625; 36 transitions give a spacing of
        // 0.96875/35 ≈ 0.02768, so the last pair sits at 0.98125 and 0.9875.
        double offset = 10.0 / apperture; // overshoot past end positions
        double transitionWidth = 5.0 / apperture; // arbitrary
        int nMagnet = 9;
        int nSensor = 4;
        int nTransition = nMagnet * nSensor;
        double transitionSpacing = ((1.0 - 2.0 * offset - transitionWidth) / (nTransition - 1));

        double bladePosition = offset;

        // Each sensor and magnet pair adds a closed entry and an open entry one width later,
        // giving 72 entries in ascending order because the width is smaller than the spacing.
        for (int id = 1; id <= nSensor; id++) {
            for (int n = 1; n <= nMagnet; n++) {
                sensorData.add(new SensorData(bladePosition, id, open));
                System.out.println("BuildSensorData: position " + bladePosition + " id " + id + " open " + open);
                sensorData.add(new SensorData(bladePosition + transitionWidth, id, !open));
                System.out.println("BuildSensorData: position " + (bladePosition + transitionWidth) + " id " + id + " open " + !open);
                bladePosition += transitionSpacing;
            }
        }
    }

    /**
     * linear interpolation between two motor positions
     *
     */
    long getTransitionTime(MotorPosition motorPosition, SensorData sd) {

        long currentTime = motorPosition.getTime();
        long prevTime = prevMotorPosition.getTime();
        double prevPosition = prevMotorPosition.getPosition();
        double currentPosition = motorPosition.getPosition();
        double transitionPosition = sd.getBladePosition();

        // Example: previous sample (1000, 0.10), current (1100, 0.20) and entry 0.125 give 1000 +
        // 100 × 0.025 / 0.1 = 1025; prevMotorPosition must already be set.
        return (prevTime + (long) ((currentTime - prevTime) * (transitionPosition - prevPosition) / (currentPosition - prevPosition)));

    }

}
