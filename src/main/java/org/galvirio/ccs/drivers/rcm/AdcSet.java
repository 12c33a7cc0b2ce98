/*
 * Reads a run of consecutive ADC registers through BaseSet in one call and multiplies each raw
 * integer by the set's scale. Subclasses supply only the base register, count and scale.
 */
package org.galvirio.ccs.drivers.rcm;

/**
 * A block of board ADC registers, each read as a raw value times a scale.
 */
abstract class AdcSet {

    private final BaseSet bss;
    private final int base;
    private final int count;
    private final float scale;

    AdcSet(BaseSet bss, int base, int count, float scale) {
        this.bss = bss;
        this.base = base;
        this.count = count;
        this.scale = scale;
    }

    public float readAdc(int adc) throws RcmException {
        return readAdcs(adc, 1)[0];
    }

    public float[] readAdcs() throws RcmException {
        return readAdcs(0, count);
    }

    public float[] readAdcs(int first, int num) throws RcmException {
        // The range must lie within 0..count-1, and num 0 passes the check. With scale 0.001, a
        // raw 1500 becomes 1.5.
        if (first < 0 || num < 0 || first + num > count) {
            throw new RcmException("Invalid ADC range: " + first + ", " + num);
        }
        int[] raw = new int[num];
        bss.read(base + first, raw);
        float[] values = new float[num];
        for (int j = 0; j < num; j++) {
            values[j] = raw[j] * scale;
        }
        return values;
    }
}
