package org.galvirio.ccs.subsystem.archon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.archon.RawImageData;
import org.galvirio.ccs.utilities.ccd.CCDGeometry;
import org.galvirio.ccs.utilities.image.ImageSet;

/**
 * Cuts an Archon frame into the images of its amplifiers, with the header keywords of each:
 * its name and sections ({@code EXTNAME}, {@code CHANNEL}, {@code DATASEC}, {@code DETSEC},
 * {@code BIASSEC}, in the namespace "channel") and the statistics of its active pixels
 * ({@code AVERAGE}, {@code STDEV}) and of its serial overscan ({@code AVGBIAS},
 * {@code STDVBIAS}). The set's namespace "ccd" holds {@code DETSIZE}.
 */
public class RawImageConverter {

    private final RawImageData data;
    private final CCDGeometry geometry;
    private final boolean treatOverAndUnderscanAsActive;
    private ImageSet imageSet;

    public RawImageConverter(RawImageData data, CCDGeometry geometry) {
        this(data, geometry, false);
    }

    /**
     * @param treatOverAndUnderscanAsActive whether the whole readout of a segment, prescan and
     * overscans included, is its data section
     */
    public RawImageConverter(RawImageData data, CCDGeometry geometry, boolean treatOverAndUnderscanAsActive) {
        int width = geometry.getSegmentReadoutWidth() * geometry.getSegmentCount();
        if (data.getWidth() != width || data.getHeight() != geometry.getSegmentReadoutHeight()) {
            throw new IllegalArgumentException("A " + data.getWidth() + " x " + data.getHeight() + " frame is not the readout of "
                    + geometry.getSegmentCount() + " segments of " + geometry.getSegmentReadoutWidth() + " x " + geometry.getSegmentReadoutHeight());
        }
        this.data = data;
        this.geometry = geometry;
        this.treatOverAndUnderscanAsActive = treatOverAndUnderscanAsActive;
    }

    public CCDGeometry getGeometry() {
        return geometry;
    }

    public synchronized ImageSet getImageSet() {
        if (imageSet == null) {
            imageSet = convert();
        }
        return imageSet;
    }

    private ImageSet convert() {
        int w = geometry.getSegmentReadoutWidth(), h = geometry.getSegmentReadoutHeight();
        int x0 = treatOverAndUnderscanAsActive ? 0 : geometry.getPrescan();
        int x1 = treatOverAndUnderscanAsActive ? w : x0 + geometry.getSegmentActiveWidth();
        int y1 = treatOverAndUnderscanAsActive ? h : geometry.getSegmentActiveHeight();
        int biasX0 = geometry.getPrescan() + geometry.getSegmentActiveWidth();
        List<ImageSet.Image> images = new ArrayList<>();
        for (int channel = 1; channel <= geometry.getSegmentCount(); channel++) {
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                System.arraycopy(data.getData(), y * data.getWidth() + (channel - 1) * w, pixels, y * w, w);
            }
            Map<String, Object> keywords = new LinkedHashMap<>();
            keywords.put("EXTNAME", geometry.getSegmentName(channel));
            keywords.put("CHANNEL", channel);
            keywords.put("DATASEC", section(x0, x1, 0, y1));
            if (!treatOverAndUnderscanAsActive) {
                keywords.put("DETSEC", geometry.getDetSec(channel));
            }
            keywords.put("BIASSEC", section(biasX0, w, 0, geometry.getSegmentActiveHeight()));
            double[] active = statistics(pixels, w, x0, x1, 0, y1);
            double[] bias = statistics(pixels, w, biasX0, w, 0, geometry.getSegmentActiveHeight());
            keywords.put("AVERAGE", active[0]);
            keywords.put("STDEV", active[1]);
            keywords.put("AVGBIAS", bias[0]);
            keywords.put("STDVBIAS", bias[1]);
            Map<String, Map<String, Object>> metaData = new LinkedHashMap<>();
            metaData.put("channel", keywords);
            images.add(new ImageSet.Image(w, h, pixels, metaData));
        }
        Map<String, Map<String, Object>> setMetaData = new LinkedHashMap<>();
        setMetaData.put("ccd", new LinkedHashMap<>(Map.of("DETSIZE", geometry.getDetSize())));
        return new ImageSet(setMetaData, images);
    }

    /** A FITS section of the columns x0 to x1 and lines y0 to y1 (0-based, ends excluded). */
    static String section(int x0, int x1, int y0, int y1) {
        return "[" + (x0 + 1) + ":" + x1 + "," + (y0 + 1) + ":" + y1 + "]";
    }

    /** The mean and standard deviation of a rectangle of an image {@code width} wide; NaN when empty. */
    static double[] statistics(int[] pixels, int width, int x0, int x1, int y0, int y1) {
        double sum = 0, sum2 = 0;
        long n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                double v = pixels[y * width + x];
                sum += v;
                sum2 += v * v;
                n++;
            }
        }
        double mean = sum / n;
        return new double[]{mean, Math.sqrt(Math.max(0, sum2 / n - mean * mean))};
    }
}
