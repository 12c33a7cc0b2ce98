package org.galvirio.ccs.subsystem.archon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/**
 * Reads what the Archon subsystem wrote: the flux in a FITS image, and the readings of the
 * monitoring photodiode taken during an exposure, which it adds to the image's file.
 */
public class FitsUtilities {

    /** One reading of the photodiode: its time (s) and its current (nA). */
    public static class PDValue {

        private final double time, value;

        public PDValue(double time, double value) {
            this.time = time;
            this.value = value;
        }

        public double getTime() {
            return time;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * The flux of an image: over its amplifiers, the mean of the data section less the mean of
     * the bias section, per second of the exposure time ({@code EXPTIME}; in ADU, when the
     * header gives no exposure time).
     */
    public double getFluxStats(File file) throws FitsException, IOException {
        try (Fits fits = new Fits(file)) {
            BasicHDU<?>[] hdus = fits.read();
            double signal = 0;
            int n = 0;
            for (BasicHDU<?> hdu : hdus) {
                Header h = hdu.getHeader();
                if (hdu instanceof ImageHDU && h.containsKey("DATASEC") && h.containsKey("BIASSEC")) {
                    int[][] pixels = (int[][]) hdu.getKernel();
                    signal += mean(pixels, h.getStringValue("DATASEC")) - mean(pixels, h.getStringValue("BIASSEC"));
                    n++;
                }
            }
            if (n == 0) {
                throw new FitsException("No image with data and bias sections in " + file);
            }
            double exposure = hdus[0].getHeader().getDoubleValue("EXPTIME", 0);
            return exposure > 0 ? signal / n / exposure : signal / n;
        }
    }

    /** The mean of a section {@code [x0:x1,y0:y1]} (1-based, ends included) of an image. */
    private static double mean(int[][] pixels, String section) {
        String[] bounds = section.replaceAll("[\\[\\]\\s]", "").split("[:,]");
        int x0 = Integer.parseInt(bounds[0]), x1 = Integer.parseInt(bounds[1]);
        int y0 = Integer.parseInt(bounds[2]), y1 = Integer.parseInt(bounds[3]);
        double sum = 0;
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                sum += pixels[y - 1][x - 1];
            }
        }
        return sum / ((Math.abs(x1 - x0) + 1) * (Math.abs(y1 - y0) + 1));
    }

    /**
     * Reads a photodiode file: a reading a line, its time and current separated by blanks; blank
     * lines and lines starting with # are skipped.
     */
    public List<PDValue> readPhotoDiodeFile(File file) throws IOException {
        List<PDValue> values = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            values.add(new PDValue(Double.parseDouble(fields[0]), Double.parseDouble(fields[1])));
        }
        return values;
    }

    /**
     * The current while the light was on: the mean of the readings that lie beyond halfway from
     * the first reading (the dark current) to the reading farthest from it.
     */
    public double analyzePhotoDiodeValues(List<PDValue> values) {
        double dark = values.get(0).getValue(), extreme = dark;
        for (PDValue v : values) {
            if (Math.abs(v.getValue() - dark) > Math.abs(extreme - dark)) {
                extreme = v.getValue();
            }
        }
        double half = Math.abs(extreme - dark) / 2, sum = 0;
        int n = 0;
        for (PDValue v : values) {
            if (Math.abs(v.getValue() - dark) > half) {
                sum += v.getValue();
                n++;
            }
        }
        return n == 0 ? dark : sum / n;
    }

    /**
     * Adds the photodiode readings to a FITS file: a binary table {@code extName} of two columns,
     * the times and the currents, starting at {@code tstart}, and in the primary header
     * {@code MONDIODE}, the current while the light was on. The checksums are written again.
     */
    public void updatePhotoDiodeValues(File pdFile, File fitsFile, String extName, String timeColumn, String valueColumn, double tstart)
            throws IOException, FitsException {
        List<PDValue> values = readPhotoDiodeFile(pdFile);
        double[] times = new double[values.size()], currents = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            times[i] = values.get(i).getTime();
            currents[i] = values.get(i).getValue();
        }
        BinaryTableHDU table = BinaryTable.fromColumnMajor(new Object[]{times, currents}).toHDU();
        table.setColumnName(0, timeColumn, "time (s)");
        table.setColumnName(1, valueColumn, "photodiode current (nA)");
        table.getHeader().addValue("EXTNAME", extName, "extension name");
        table.getHeader().addValue("TSTART", tstart, "start of the readings");
        File updated = File.createTempFile(fitsFile.getName(), ".tmp", fitsFile.getAbsoluteFile().getParentFile());
        try (Fits fits = new Fits(fitsFile)) {
            BasicHDU<?>[] hdus = fits.read();
            hdus[0].getHeader().addValue("MONDIODE", analyzePhotoDiodeValues(values), "photodiode current with the light on (nA)");
            fits.addHDU(table);
            fits.setChecksum();
            fits.write(updated);
        } catch (IOException | RuntimeException x) {
            updated.delete();
            throw x;
        }
        Files.move(updated.toPath(), fitsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
