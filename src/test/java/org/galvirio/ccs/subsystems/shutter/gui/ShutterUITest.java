/*
 * Tests the shutter GUI and the simulated shutter, using JUnit 5. The first test launches
 * ShutterUI.main, types times into the first two text fields, and clicks Take image. It then reads
 * the time series the panel records for each blade set. The second test drives a ShutterSimulator
 * directly and collects its Hall-sensor transitions and final encoder positions through listeners
 * registered for sets 0 and 1.
 */
package org.galvirio.ccs.subsystems.shutter.gui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.ui.GuiTestSupport;
import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.ShutterSimulator;
import org.junit.jupiter.api.Test;

/**
 * The shutter panel in its window, taking an image with the times typed in; and the older
 * simulated shutter the window drives beside it.
 */
public class ShutterUITest {

    /**
     * Every wait in this class allows 10 s and fails with the same message.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        GuiTestSupport.waitFor(10_000, "condition not met in time", condition);
    }

    private static double[] last(List<double[]> data) {
        // Returns the newest sample; an empty history throws IndexOutOfBoundsException.
        return data.get(data.size() - 1);
    }

    @Test
    public void takeImageMovesEachBladeSetInTheMoveTime() throws Exception {
        ShutterUI.main(new String[0]);
        List<JFrame> frames = new ArrayList<>();
        // main shows the frame later, so the test polls all frames for a visible one titled
        // Shutter and uses the first match.
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && "Shutter".equals(f.getTitle())) {
                    frames.add((JFrame) f);
                }
            }
            return !frames.isEmpty();
        });
        JFrame frame = frames.get(0);
        try {
            ShutterUI ui = find(frame, ShutterUI.class).get(0);
            SwingUtilities.invokeAndWait(() -> {
                List<JTextField> times = find(frame, JTextField.class);
                // Field 0 gets 0.5 and field 1 gets 1.0. The checks below take 0.5 s as the time
                // each blade set's move must last. The later 0.2 in field 1 is called an exposure
                // shorter than the move.
                times.get(0).setText("0.5");
                times.get(1).setText("1.0");
                for (AbstractButton b : find(frame, AbstractButton.class)) {
                    if (b.getText().equals("Take image")) {
                        b.doClick();
                    }
                }
            });
            waitFor(() -> !ui.isInMotion());
            // History 1 is read as the opening set and history 0 as the closing set. Column 0 is
            // in nanoseconds, hence the 1e-9 below. Column 3 must end at 0.0 for the opening set
            // and at 1.0 for the closing set.
            List<double[]> opening = ui.getHistories().get(1).getData(), closing = ui.getHistories().get(0).getData();
            assertEquals(0.0, last(opening)[3]);
            assertEquals(1.0, last(closing)[3]);
            // Elapsed time from first to last sample must be 0.5 s within 0.1 s. For example,
            // samples at 1.0e9 ns and 1.55e9 ns give 0.55 s, which passes.
            assertEquals(0.5, (last(opening)[0] - opening.get(0)[0]) * 1e-9, 0.1);
            assertEquals(0.5, (last(closing)[0] - closing.get(0)[0]) * 1e-9, 0.1);
            // an exposure shorter than the move: the motion ends with the closing move, not before
            SwingUtilities.invokeAndWait(() -> {
                find(frame, JTextField.class).get(1).setText("0.2");
                for (AbstractButton b : find(frame, AbstractButton.class)) {
                    if (b.getText().equals("Take image")) {
                        b.doClick();
                    }
                }
            });
            // Waits for motion to start first; otherwise the next wait could succeed at once,
            // before the second click took effect.
            waitFor(ui::isInMotion);
            waitFor(() -> !ui.isInMotion());
            // With 0.2 s in field 1 and a 0.5 s move, history 1 must now end at 1.0, not at 0.0 as
            // after the first image.
            assertEquals(1.0, last(ui.getHistories().get(1).getData())[3]);
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void simulatedShutterCrossesTheHallSensorsOfEachBladeSet() throws Exception {
        ShutterSimulator shutter = new ShutterSimulator();
        // Copy-on-write lists, because the listeners add to them while the test thread polls their
        // sizes.
        List<List<HallTransitionImpl>> crossed = List.of(new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
        List<Double> ends = new CopyOnWriteArrayList<>();
        for (int i = 0; i <= 1; i++) {
            final int index = i;
            shutter.addHallSensorListener(i, h -> crossed.get(index).add(h));
            // Each recorded end is the set index plus its last encoder position. So [1.0, 1.0]
            // means set 0 ended at 1 and set 1 ended at 0.
            shutter.addEncoderSimulatorListener(i, positions -> ends.add(index + positions.get(positions.size() - 1).getPosition()));
        }
        shutter.takeImage(0.3f, 0.3f);
        waitFor(() -> ends.size() == 2);
        assertEquals(List.of(1.0, 1.0), ends);
        for (int i = 0; i <= 1; i++) {
            List<HallTransitionImpl> t = crossed.get(i);
            // Each set must cross 72 transitions. Set 1's transitions are reverse, with positions
            // falling from first to last, while set 0's rise.
            assertEquals(72, t.size());
            assertEquals(i == 1, t.get(0).isReverse());
            assertTrue(i == 1 ? t.get(0).getPosition() > t.get(71).getPosition() : t.get(0).getPosition() < t.get(71).getPosition());
        }
    }
}
