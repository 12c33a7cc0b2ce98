package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;

/**
 * This class simulates two BladeSetSimulators which between them represent a
 * shutter. The takeImage() methods open one blade set and, after the exposure
 * time, move the other one across to close the shutter.
 *
 */
public class ShutterSimulator {

    static final double MAXCLOSETIME = 2.0;  // move time in seconds used when closing the shutter
    private EventListenerList listeners = new EventListenerList();
    private List<BladeSetSimulator> bladeSetSimulators = new ArrayList<>();

    public ShutterSimulator() {
        // Exactly two blade sets are assumed, because the other set is always found as 1 - index.
        bladeSetSimulators.add(new BladeSetSimulator());
        bladeSetSimulators.get(0).setIndex(0);
        bladeSetSimulators.add(new BladeSetSimulator());
        bladeSetSimulators.get(1).setIndex(1);
    }

    /**
     * Registers listeners on both blade sets.
     */
    public void start() {
        for (int i = 0; i <= 1; i++) {
            addEncoderSimulatorListener(i, new EncoderSimulatorListener() {
                @Override
                public void encoderSimulatorReady(List<MotorPosition> positions) {
                }
            });

            addHallSensorListener(i, new HallSensorListener() {
                @Override
                public void hallSensorTransition(HallTransitionImpl h) {
                }
            });

        }

    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    public void addEncoderSimulatorListener(int index, EncoderSimulatorListener l) {
        bladeSetSimulators.get(index).addEncoderSimulatorListener(l);
    }

    public void removeEncoderSimulatorListener(int index, EncoderSimulatorListener l) {
        bladeSetSimulators.get(index).removeEncoderSimulatorListener(l);
    }

    public void addHallSensorListener(int index, HallSensorListener l) {
        bladeSetSimulators.get(index).addHallSensorListener(l);
    }

    public void removeHallSensorListener(int index, HallSensorListener l) {
        bladeSetSimulators.get(index).removeHallSensorListener(l);
    }

    /**
     * Moves one blade set; when initialize is set, an extending move is limited
     * so that it does not run into the other blade set.
     */
    public void moveToPosition(final int index, float targetPosition, final float moveTimeSeconds, boolean initialize) {

        final BladeSetSimulator bladeSetSimulator = bladeSetSimulators.get(index);

        double currentPosition = bladeSetSimulator.getBladeSetPosition();
        // A target equal to the current position is treated as extending.
        boolean retractBladeSet = targetPosition < currentPosition;

        if (!retractBladeSet && initialize) {
            // opening, check other blade set is retracted 
            double safeTargetPosition = 1.0 - bladeSetSimulators.get(1 - index).getBladeSetPosition();
            if (targetPosition > safeTargetPosition) {
                System.out.println("********* Unsafe operation, end position modified ******* ");
                targetPosition = (float) safeTargetPosition;
                System.out.println("UI: currentPosition " + currentPosition + "targetPosition  " + targetPosition);
            }
        }

        // One-shot listeners that remove themselves on their first notification.
        bladeSetSimulator.addEncoderSimulatorListener(new EncoderSimulatorListener() {
            @Override
            public void encoderSimulatorReady(List<MotorPosition> list) {
                bladeSetSimulator.removeEncoderSimulatorListener(this);
            }
        });

        bladeSetSimulator.addHallSensorListener(new HallSensorListener() {
            @Override
            public void hallSensorTransition(HallTransitionImpl h) {
                bladeSetSimulator.removeHallSensorListener(this);
            }
        });

        bladeSetSimulator.moveToPosition(targetPosition, moveTimeSeconds);

    }

    /**
     * assumes an appropriate shutter position bright-dark(0) or dark-bright(1)
     * index of first bladeSet to open specified by firstBladeSetIndex
     */
    public void takeImage(final int firstBladeSetIndex, final float moveTimeSeconds, float exposureTimeSeconds) {

        // Exposure in milliseconds, truncated: 1.5 s becomes 1500.
        int exposureTime = (int) (1e3f * exposureTimeSeconds);

        final int secondBladeSetIndex = 1 - firstBladeSetIndex;

        // The Swing timer fires once on the event thread. Its delay is counted from just before
        // the opening move starts.
        Timer timer2 = new Timer(exposureTime, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveToPosition(secondBladeSetIndex, 1f, moveTimeSeconds, false);
            }
        });
        timer2.setRepeats(false);
        timer2.start();

        // The first set retracts to 0 to open. The second later extends to 1 without the overlap
        // check.
        moveToPosition(firstBladeSetIndex, 0f, moveTimeSeconds, true);
    }

    /**
     * picks the blade set to open first from the current blade set positions
     *
     */
    public void takeImage(final float moveTimeSeconds, float exposureTimeSeconds) {
        double position0 = bladeSetSimulators.get(0).getBladeSetPosition();
        double position1 = bladeSetSimulators.get(1).getBladeSetPosition();
        // Closed means exactly 0 and 1 in either order. Any other state is only reported.
        if (position0 == 0.0 && position1 == 1.0 || position0 == 1.0 && position1 == 0.0) {
            // The set at 1.0 is the one covering the aperture, so it opens first.
            int firstBladeSetIndex = position0 < position1 ? 1 : 0;
            this.takeImage(firstBladeSetIndex, moveTimeSeconds, exposureTimeSeconds);
        } else {
            System.out.println("ShutterSimulator: reset positions***** ");
        }
    }

    /**
     * Close shutter from whatever state it is in.
     */
    public void closeShutter() {

        double position0 = bladeSetSimulators.get(0).getBladeSetPosition();
        double position1 = bladeSetSimulators.get(1).getBladeSetPosition();

        if (position0 == 0.0 && position1 == 1.0 || position0 == 1.0 && position1 == 0.0) {
            System.out.println("Shutter already closed ***** ");
        } else {

            // The set with the smaller position retracts and the other extends. On a tie, set 1
            // retracts.
            final int firstBladeSetIndex = (position0 < position1) ? 0 : 1;
            final int secondBladeSetIndex = 1 - firstBladeSetIndex;

            if (position0 != 0.0 && position1 != 0.0) {
                // Both sets are partly extended, so the extending move runs on its own thread and
                // both moves start together.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        moveToPosition(secondBladeSetIndex, 1f, (float) MAXCLOSETIME, false);
                    }
                });

                t.start();

                moveToPosition(firstBladeSetIndex, 0f, (float) MAXCLOSETIME, true);
            } else {
                // one blade set is retracted, extend the other one
                moveToPosition(secondBladeSetIndex, 1f, (float) MAXCLOSETIME, true);
            }
        }
    }

}
