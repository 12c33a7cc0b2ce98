/*
 * Draws three stacked strips, position, velocity and acceleration, and takes the i-th entry of
 * each of the three history lists together as one blade set. A Swing timer repaints every 100 ms,
 * and each paint reads fresh copies of the data, so the plot follows the histories as they fill.
 * paintComponent first finds the shared time origin and end, then sets each strip's value range
 * and draws through a Strip that maps nanosecond times and values to pixels.
 */
package org.galvirio.ccs.subsystems.shutter.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import org.galvirio.ccs.subsystems.shutter.common.MotorHistory;

/**
 * Plots of the blade sets' movements against time, redrawn ten times a second: position (the
 * motor's as a line, the encoder's read-out as dots, the Hall transitions as a staircase),
 * velocity and acceleration. The time axis runs from the earliest start time of the histories
 * over the time period, or longer when the data do.
 */
public class PlotPanel extends JPanel {

    private static final Color[] COLORS = {Color.BLUE, Color.RED};
    /**
     * Strip k plots column 3 - k of a motor row: position (3), velocity (2), acceleration (1).
     */
    private static final String[] TITLES = {"Position", "Velocity", "Acceleration"};

    private final List<MotorHistory> motorHistories;
    private final List<HallSensorHistory> hallSensorHistories;
    private final List<MotorReadOut> motorReadOuts;
    private volatile float timePeriod = 1f;

    public PlotPanel(List<MotorHistory> motorHistories, List<HallSensorHistory> hallSensorHistories, List<MotorReadOut> motorReadOuts) {
        this.motorHistories = motorHistories;
        this.hallSensorHistories = hallSensorHistories;
        this.motorReadOuts = motorReadOuts;
        setPreferredSize(new Dimension(500, 450));
        setBackground(Color.WHITE);
        new Timer(100, e -> repaint()).start();
    }

    public void setTimePeriod(float timePeriod) {
        this.timePeriod = timePeriod;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // origin is the earliest non-zero start time of all histories, 0 meaning not set; with
        // start times 5.0e9, 0 and 4.8e9 it is 4.8e9.
        long origin = Long.MAX_VALUE;
        double end = timePeriod;
        for (int i = 0; i < motorHistories.size(); i++) {
            for (long t : new long[]{motorHistories.get(i).getStartTime(), hallSensorHistories.get(i).getStartTime(), motorReadOuts.get(i).getStartTime()}) {
                if (t > 0) {
                    origin = Math.min(origin, t);
                }
            }
        }
        // end, in seconds, is the larger of timePeriod and the latest motor sample after origin: a
        // sample 1.5e9 ns after origin with timePeriod 1 gives 1.5.
        for (MotorHistory h : motorHistories) {
            for (double[] row : h.getData()) {
                end = Math.max(end, (row[0] - origin) * 1e-9);
            }
        }
        int height = getHeight() / TITLES.length;
        for (int k = 0; k < TITLES.length; k++) {
            // Position uses a fixed 0 to 1 scale. Velocity and acceleration are symmetric around
            // zero at the largest absolute value, so a peak of -0.3 gives -0.3 to 0.3. When every
            // value is zero the range falls back to 1, which avoids dividing by zero in point.
            double range = 1;
            if (k > 0) {
                range = 0;
                for (MotorHistory h : motorHistories) {
                    for (double[] row : h.getData()) {
                        range = Math.max(range, Math.abs(row[3 - k]));
                    }
                }
                range = range == 0 ? 1 : range;
            }
            Strip strip = new Strip(k * height, height, origin, end, k == 0 ? 0 : -range, range);
            g.setColor(Color.BLACK);
            g.drawRect(Strip.LEFT, strip.top + 15, getWidth() - Strip.LEFT - 10, height - 25);
            g.drawString(TITLES[k], Strip.LEFT + 5, strip.top + 12);
            for (int i = 0; i < motorHistories.size(); i++) {
                g.setColor(COLORS[i]);
                int[] last = null;
                for (double[] row : motorHistories.get(i).getData()) {
                    int[] p = strip.point(row[0], row[3 - k]);
                    if (last != null) {
                        g.drawLine(last[0], last[1], p[0], p[1]);
                    }
                    last = p;
                }
                // Read-out dots and the Hall staircase appear only in the position strip.
                if (k > 0) {
                    continue;
                }
                for (double[] row : motorReadOuts.get(i).getData()) {
                    int[] p = strip.point(row[0], row[1]);
                    g.fillOval(p[0] - 2, p[1] - 2, 4, 4);
                }
                g.setColor(COLORS[i].darker().darker());
                HallSensorHistory hall = hallSensorHistories.get(i);
                last = null;
                // The staircase starts at the start position. For transitions from 0 to 10 and
                // then to 20, it rises at the first time from 0 to 10, runs flat at 10 to the
                // second time, then rises to 20.
                double position = hall.getStartPosition();
                for (double[] row : hall.getData()) {
                    int[] p = strip.point(row[0], row[1]);
                    int before = strip.point(row[0], position)[1];
                    if (last != null) {
                        g.drawLine(last[0], before, p[0], before);
                    }
                    g.drawLine(p[0], before, p[0], p[1]);
                    position = row[1];
                    last = p;
                }
            }
        }
    }

    /**
     * Maps times (ns) and values into one plot strip.
     */
    private class Strip {

        static final int LEFT = 40;
        final int top, height;
        final long origin;
        final double end, low, high;

        Strip(int top, int height, long origin, double end, double low, double high) {
            this.top = top;
            this.height = height;
            this.origin = origin;
            this.end = end;
            this.low = low;
            this.high = high;
        }

        int[] point(double time, double value) {
            int width = getWidth() - LEFT - 10;
            int x = LEFT + (int) (width * (time - origin) * 1e-9 / end);
            // Example: height 150, range -2 to 2 and value 0 give y = top + 140 - 62, since the
            // 125 px of usable height is scaled by 0.5 and truncated.
            int y = top + height - 10 - (int) ((height - 25) * (value - low) / (high - low));
            return new int[]{x, y};
        }
    }
}
