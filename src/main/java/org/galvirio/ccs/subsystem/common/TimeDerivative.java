/*
 * Outputs each input's rate of change per second, keeping the last point seen for each input name.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.HashMap;

public class TimeDerivative extends UnaryOpModule {

    private static final long serialVersionUID = 1651568845441246380L;

    class Point {

        long time;
        double data;

        Point(long t, double d) {
            time = t;
            data = d;
        }
    }

    HashMap<String, Point> lastPoint = new HashMap<>();

    @Override
    public Object processInput(String input, String output, Object val, long timeStamp) {
        Point p = lastPoint.get(input);
        Double result = null;
        // The first value, or one no newer than the last, yields null; e.g. 2.0 and then 5.0 500
        // ms later gives 6.0.
        if (p != null && p.time < timeStamp) {
            result = ((Double) val - p.data) / (timeStamp - p.time) * 1000;
        }
        // Stored even when no result is produced, so an out-of-order value replaces the reference
        // point.
        lastPoint.put(input, new Point(timeStamp, (Double) val));
        return result;
    }

}
