/*
 * Builds a serializable sample of random readings and a noisy time-driven sine wave, plus size
 * numbered map entries; only the sine has a getter.
 */
package org.galvirio.ccs.subsystem.demo.bus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.galvirio.ccs.bus.annotations.DataAttributes;

@DataAttributes(units = "uniteless")
public class DemoData implements Serializable {

    static Random r = new Random();

    @DataAttributes(units = "Some Description")
    private final double temp;

    @DataAttributes(units = "Some Description")
    private final double value;

    @DataAttributes(units = "Some Description")
    private final double sine;

    private final Map<String, Double> otherData = new HashMap<>();

    public DemoData(int size) {
        temp = r.nextDouble();
        value = r.nextGaussian();
        double currentTime = System.currentTimeMillis();
        double period = 300000.0; // period is 5 mins
        // Position within the period, e.g. 450000 ms gives dt 150000, half a cycle, so sin is 0.
        double dt = currentTime % period;
        // Amplitude 20 plus uniform noise in [-1, 1).
        sine = 20.0 * Math.sin(2 * Math.PI / period * dt) + 2 * r.nextDouble() - 1;
        // Size zero or below leaves the map empty.
        for (int i = 0; i < size; i++) {
            otherData.put(String.valueOf(i), (double) i);
        }
    }

    public double getSineValue ()
    {
        return sine;
    }
}
