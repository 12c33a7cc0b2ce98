/*
 * Shows two blade sets beside plots of their motion, moves them with one motor simulator each, and
 * records each set's motion, Hall and read-out data into per-set histories that the plot panel
 * draws. moveToPosition starts one set's simulator and attaches a one-shot listener. The listener
 * copies each position into the assembly and that set's motor history, and on stop it may clear
 * inMotion. takeImage and closeShutter chain two such moves, coordinated by the finalize flag,
 * shared start times and a Swing timer or invokeLater. recordMotorPositions and
 * recordHallSensorPositions accept readings fed in from outside.
 */
package org.galvirio.ccs.subsystems.shutter.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;
import org.galvirio.ccs.subsystems.shutter.common.MotorHistory;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorListener;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorPosition;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorSimulator;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.ShutterSimulator;

public class ShutterUI extends JPanel {

    /**
     * Used as the move time of every closeShutter move.
     */
    static final double MAXCLOSETIME = 2.0; // The time in seconds needed for the blade sets to close at worst
    private final ShutterAssembly assembly;
    private PlotPanel plotPanel;
    /**
     * This list and the two below hold exactly two entries, index 0 and 1 per blade set, and are
     * handed to plotPanel, which sees the same lists.
     */
    private List<MotorHistory> motorHistories = new ArrayList<MotorHistory>();
    private List<HallSensorHistory> hallSensorHistories = new ArrayList<HallSensorHistory>();
    private List<MotorReadOut> motorReadOuts = new ArrayList<MotorReadOut>();
    /**
     * Set true when any move starts and by takeImage; cleared only by the stop of a move that
     * captured finalize as true.
     */
    private boolean inMotion = false;
    /**
     * When false as a move starts, that move's stop leaves inMotion set. takeImage clears it for
     * the first move so that only the second move's stop ends the motion.
     */
    private boolean finalize = true;
    private EventListenerList listeners = new EventListenerList();
    private List<MotorSimulator> simulators = new ArrayList<MotorSimulator>();

    public ShutterUI() {
        super(new BorderLayout());
        simulators.add(new MotorSimulator());
        simulators.add(new MotorSimulator());
        assembly = new ShutterAssembly();
        motorHistories.add(new MotorHistory());
        motorHistories.add(new MotorHistory());
        hallSensorHistories.add(new HallSensorHistory());
        hallSensorHistories.add(new HallSensorHistory());
        motorReadOuts.add(new MotorReadOut());
        motorReadOuts.add(new MotorReadOut());
        plotPanel = new PlotPanel(motorHistories, hallSensorHistories, motorReadOuts);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.add(plotPanel);
        split.add(assembly);
        add(split, BorderLayout.CENTER);
        // Seeds each simulator with the position its blade set is drawn at, so the first move
        // starts from what the assembly shows.
        simulators.get(0).setInitialMotorPosition(assembly.getShutter(0).getShutterPosition());
        simulators.get(1).setInitialMotorPosition(assembly.getShutter(1).getShutterPosition());
    }

    List<MotorHistory> getHistories() {
        return motorHistories;
    }

    public boolean isInMotion() {
        return inMotion;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * Listeners run synchronously on the calling thread, in the order EventListenerList returns
     * them.
     */
    private void fireChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    /**
     * Moves a blade set to the target position
     * @param index
     * @param targetPosition
     * @param moveTimeSeconds
     * @param initialize 
     */
    public void moveToPosition(final int index, float targetPosition, float moveTimeSeconds, boolean initialize) {
        // index must be 0 or 1, since the other set is addressed as 1 - index.
        float currentPosition = assembly.getShutter(index).getShutterPosition();
        System.out.println("UI: currentPosition " + currentPosition + "targetPosition  " + targetPosition);
        boolean retractBladeSet = targetPosition < currentPosition;
        // A move that initializes starts a new sequence: it records this set's start position and
        // clears all histories and read-outs of both sets.
        if (initialize) {
            hallSensorHistories.get(index).setStartPosition(currentPosition);
            for (int i = 0; i <= 1; i++) {
                motorHistories.get(i).reset();
                hallSensorHistories.get(i).reset();
                motorReadOuts.get(i).reset();
            }
        } else {
            // A follow-on move borrows the other set's start time, so both sets are plotted
            // against one time origin.
            hallSensorHistories.get(index).setStartTime(hallSensorHistories.get(1 - index).getStartTime());
            motorHistories.get(index).setStartTime(motorHistories.get(1 - index).getStartTime());
        }
        // Only an initializing inward move is capped so the two positions sum to at most 1; e.g.
        // other set at 0.3 and target 0.9 gives a cap of 0.7.
        if (!retractBladeSet && initialize) {    // Blade set to move in
            float safeTargetPosition = 1.f-assembly.getShutter(1 - index).getShutterPosition();
            if (targetPosition > safeTargetPosition) {
                System.out.printf("Unsafe operation, end position modified \n");
                targetPosition = safeTargetPosition;
                System.out.println("UI: currentPosition " + currentPosition + "targetPosition  " + targetPosition);
            }
        }
        final MotorSimulator motor = simulators.get(index);
        // Captures finalize now, because takeImage changes the field between its two moves; the
        // listener must act on the value in force when its own move began.
        final boolean finalizeMove = finalize;
        // A new listener per move, removed on stop, so each listener serves exactly one move.
        motor.addMotorListener(new MotorListener() {

            @Override
            public void positionChanged(MotorPosition p) {
                assembly.getShutter(index).setShutterPosition((float) p.getPosition());
                assembly.repaint();
                motorHistories.get(index).addData(p.getTime(), p.getAcceleration(), p.getVelocity(), p.getPosition());
            }

            @Override
            public void motorStopped() {
                if (finalizeMove) {
                    inMotion = false;
                    fireChangeListeners();
                }
                motor.removeMotorListener(this);
            }
        });
        // Set and announced before the simulation starts, so change listeners see the motion
        // before any position arrives.
        inMotion = true;
        fireChangeListeners();
        motor.simulateMovement(targetPosition, moveTimeSeconds);
    }

    /**
     * Take an image of an assumed duration
     */
    void takeImage(final int firstMotorIndex, final float moveTimeSeconds, float exposureTimeSeconds) {
        // The plot window spans the whole sequence, e.g. move 2 s plus exposure 3 s gives 5 s.
        plotPanel.setTimePeriod(moveTimeSeconds + exposureTimeSeconds);
        // Converts to whole milliseconds, truncating: 2.5 s gives 2500, and 0.0004 s gives 0.
        int exposureTime = (int) (1000 * exposureTimeSeconds);
        final int secondMotorIndex = 1 - firstMotorIndex;
        inMotion = true;
        fireChangeListeners();
        // Fires once on the event thread exposureTime ms after start(), counted from just before
        // the first move; it then moves the other set to 1.
        Timer timer1 = new Timer(exposureTime, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                finalize = true;
                moveToPosition(secondMotorIndex, 1.f, moveTimeSeconds, false);
            }
        });
        timer1.setRepeats(false);
        timer1.start();
        // Timer starts before the first move, so the exposure delay includes the first move's
        // duration.
        finalize = false;
        moveToPosition(firstMotorIndex, 0.f, moveTimeSeconds, true);
    }

    /**
     * Plots only the movement time and always starts a fresh, initializing sequence.
     */
    void moveToPosition(final int bladeSetIndex, float targetPosition, float movementTime) {
        plotPanel.setTimePeriod(movementTime);
        moveToPosition(bladeSetIndex, targetPosition, movementTime, true);
    }

    /**
     * Take an image of an assumed duration
     */
    void takeImage(final float moveTimeSeconds, float exposureTimeSeconds) {
        final float position0 = assembly.getShutter(0).getShutterPosition();
        final float position1 = assembly.getShutter(1).getShutterPosition();
        System.out.println("UI: " + position0 + " " + position1 + " *******");
        // Ready only when one set is exactly at 0 and the other exactly at 1; any other pair,
        // including both at 0, is refused.
        if ((position0 == 0.f && position1 == 1.f) || (position0 == 1.f && position1 == 0.f)) {
            // E.g. position0 0 and position1 1 give first index 1: set 1 goes to 0, then set 0
            // goes to 1.
            int firstMotorIndex = position0 < position1 ? 1 : 0;
            takeImage(firstMotorIndex, moveTimeSeconds, exposureTimeSeconds);
        } else {
            System.out.println(" ****** Shutter not ready for taking image.******");
        }
    }

    /**
     * Close the shutter
     */
    public void closeShutter() {
        float position0 = assembly.getShutter(0).getShutterPosition();
        float position1 = assembly.getShutter(1).getShutterPosition();
        // The same 0-and-1 pair that takeImage requires counts as closed.
        if ((position0 == 0.f && position1 == 1.f) || (position0 == 1.f && position1 == 0.f)) {
            System.out.println("Shutter already closed ***** ");
        } else {
            // The first set is the one with the smaller position; on a tie it is set 1.
            final int firstBladeSetIndex = position0 < position1 ? 0 : 1;
            final int secondBladeSetIndex = 1 - firstBladeSetIndex;
            // With a set at 0, one move of the other set to 1 closes the shutter; e.g. 0 and 0.4
            // give second index 1, which moves to 1. Otherwise, e.g. 0.3 and 0.6, set 0 goes to 0
            // and set 1 to 1.
            if (position0 == 0.f || position1 == 0.f) {
                moveToPosition(secondBladeSetIndex, 1.f, (float) MAXCLOSETIME, true);
            } else {
                // The first move initializes; the second then runs on the event thread without
                // initializing, so both sets move at once and this move skips the inward cap.
                moveToPosition(firstBladeSetIndex, 0.f, (float) MAXCLOSETIME, true);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        moveToPosition(secondBladeSetIndex, 1.f, (float) MAXCLOSETIME, false);
                    }
                });
            }
        }
    }

    /**
     * Aligns read-outs to a shared origin: the other set's read-out start time if positive, else
     * the first sample's time. In that second case h must be non-empty.
     */
    void recordMotorPositions(int motorIndex, List<MotorPosition> h) {
        final int otherMotorIndex = 1 - motorIndex;
        long t0;
        if (motorReadOuts.get(otherMotorIndex).getStartTime() > 0) {
            t0 = motorReadOuts.get(otherMotorIndex).getStartTime();
        } else {
            t0 = h.get(0).getTime();
        }
        motorReadOuts.get(motorIndex).addData(h, t0);
    }

    /**
     * Appends one transition's time and position to that set's Hall history.
     */
    void recordHallSensorPositions(int sensorIndex, HallTransitionImpl h) {
        hallSensorHistories.get(sensorIndex).addData(h.getTransitionTime(), h.getPosition());
    }

    /**
     * Shows the panel in a window, with the times and buttons that drive it, and drives a
     * ShutterSimulator the same way, whose encoder read-outs and Hall transitions the panel plots.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ShutterUI ui = new ShutterUI();
            ShutterSimulator simulator = new ShutterSimulator();
            for (int i = 0; i <= 1; i++) {
                final int index = i;
                // Copies the loop index into a final local so each lambda routes data to its own
                // set.
                simulator.addEncoderSimulatorListener(i, positions -> ui.recordMotorPositions(index, positions));
                simulator.addHallSensorListener(i, h -> ui.recordHallSensorPositions(index, h));
            }
            JTextField moveTime = new JTextField("2", 4);
            JTextField exposureTime = new JTextField("3", 4);
            JButton takeImage = new JButton("Take image");
            JButton closeShutter = new JButton("Close shutter");
            // Each button drives the panel and the ShutterSimulator with the same times; text that
            // Float.parseFloat rejects throws out of the listener before either is driven.
            takeImage.addActionListener(e -> {
                float move = Float.parseFloat(moveTime.getText());
                float exposure = Float.parseFloat(exposureTime.getText());
                ui.takeImage(move, exposure);
                simulator.takeImage(move, exposure);
            });
            closeShutter.addActionListener(e -> {
                ui.closeShutter();
                simulator.closeShutter();
            });
            // The button update is deferred to the event thread and reads inMotion when it runs;
            // both buttons stay disabled while a move is in progress.
            ui.addChangeListener(e -> SwingUtilities.invokeLater(() -> {
                takeImage.setEnabled(!ui.isInMotion());
                closeShutter.setEnabled(!ui.isInMotion());
            }));
            JPanel controls = new JPanel();
            controls.add(new JLabel("Move time (s)"));
            controls.add(moveTime);
            controls.add(new JLabel("Exposure time (s)"));
            controls.add(exposureTime);
            controls.add(takeImage);
            controls.add(closeShutter);
            JFrame frame = new JFrame("Shutter");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(ui, BorderLayout.CENTER);
            frame.add(controls, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
