package org.galvirio.ccs.drivers.archon;

import org.galvirio.ccs.utilities.ccd.CCDGeometry;

/**
 * A frame as the Archon controller reads it: one line per readout line, each line holding the
 * pixels of amplifier 1, then those of amplifier 2, and so on, each amplifier's part being a
 * segment's readout width.
 */
public class RawImageData {

    /** The ripple of the synthetic image: its mean, amplitude and period (pixels). */
    static final int SIGNAL = 1000, RIPPLE = 200, PERIOD = 16;
    /** The bias of the synthetic image and its alternating noise. */
    static final int BIAS = 100, BIAS_NOISE = 10;

    private final int width, height;
    private final int[] data;

    public RawImageData(int width, int height, int[] data) {
        if (data.length != width * height) {
            throw new IllegalArgumentException("A " + width + " x " + height + " frame needs " + width * height + " pixels, not " + data.length);
        }
        this.width = width;
        this.height = height;
        this.data = data;
    }

    /**
     * A synthetic frame of that geometry: active pixels ripple along the diagonal around 1000
     * with an amplitude of 200 (a standard deviation of 200/sqrt(2)); the prescan and overscans
     * read a bias of 100 that alternates by 10 from pixel to pixel.
     */
    public static RawImageData createRippledImage(CCDGeometry geometry) {
        int segmentWidth = geometry.getSegmentReadoutWidth();
        int height = geometry.getSegmentReadoutHeight();
        int width = segmentWidth * geometry.getSegmentCount();
        int[] data = new int[width * height];
        int firstActive = geometry.getPrescan(), lastActive = firstActive + geometry.getSegmentActiveWidth();
        int[] ripple = new int[PERIOD];
        for (int i = 0; i < PERIOD; i++) {
            ripple[i] = (int) Math.round(SIGNAL + RIPPLE * Math.sin(2 * Math.PI * i / PERIOD));
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int column = x % segmentWidth;
                int value;
                if (y < geometry.getSegmentActiveHeight() && column >= firstActive && column < lastActive) {
                    value = ripple[(column + y) % PERIOD];
                } else {
                    value = BIAS + ((column + y) % 2 == 0 ? BIAS_NOISE : -BIAS_NOISE);
                }
                data[y * width + x] = value;
            }
        }
        return new RawImageData(width, height, data);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixels, line after line. */
    public int[] getData() {
        return data;
    }
}
