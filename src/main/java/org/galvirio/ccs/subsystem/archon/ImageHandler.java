package org.galvirio.ccs.subsystem.archon;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsDate;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.NullDataHDU;
import nom.tam.fits.utilities.FitsCheckSum;

import org.astrogrid.samp.Message;
import org.astrogrid.samp.client.DefaultClientProfile;
import org.astrogrid.samp.client.HubConnection;
import org.astrogrid.samp.client.SampException;
import org.galvirio.ccs.utilities.image.ImageSet;

/**
 * Writes the images of a readout to a FITS file: a primary header with the set's keywords and
 * the metadata given, then one image extension per amplifier with its keywords; every HDU
 * carries its CHECKSUM and DATASUM. When the system property
 * {@code org.galvirio.ccs.archon.samp} is true, the file is then sent to the image viewers of the
 * SAMP hub that jsamp finds (its {@code SAMP_HUB} setting, else the standard lock file).
 */
public class ImageHandler {

    /** The header keywords of the metadata names the subsystem gives. */
    private static final Map<String, String> KEYWORDS = Map.of("ExposureTime", "EXPTIME",
            "FileCreationDate", "DATE", "ObservationDate", "DATE-OBS");

    public void writeImage(File file, RawImageConverter converter, Map<String, Map<String, Object>> metaData)
            throws FitsException, IOException, SampException {
        ImageSet imageSet = converter.getImageSet();
        try (Fits fits = new Fits()) {
            BasicHDU<?> primary = new NullDataHDU();
            addKeywords(primary.getHeader(), imageSet.getMetaData());
            addKeywords(primary.getHeader(), metaData);
            FitsCheckSum.setDatasum(primary.getHeader(), 0);
            fits.addHDU(primary);
            for (ImageSet.Image image : imageSet.getImages()) {
                int[][] pixels = new int[image.getHeight()][image.getWidth()];
                for (int y = 0; y < image.getHeight(); y++) {
                    System.arraycopy(image.getData(), y * image.getWidth(), pixels[y], 0, image.getWidth());
                }
                BasicHDU<?> hdu = Fits.makeHDU(pixels);
                addKeywords(hdu.getHeader(), image.getMetaData());
                fits.addHDU(hdu);
                // The data's sum from its big-endian bytes: much faster than nom.tam summing the HDU.
                ByteBuffer bytes = ByteBuffer.allocate(4 * image.getData().length);
                bytes.asIntBuffer().put(image.getData());
                FitsCheckSum.setDatasum(hdu.getHeader(), FitsCheckSum.checksum(bytes.array()));
            }
            fits.write(file);
        }
        if (Boolean.getBoolean("org.galvirio.ccs.archon.samp")) {
            display(file);
        }
    }

    /**
     * Adds each value under its keyword: a known metadata name under its keyword, a name longer
     * than a keyword as {@code HIERARCH <namespace>.<name>}.
     */
    private static void addKeywords(Header header, Map<String, Map<String, Object>> metaData) throws FitsException {
        for (Map.Entry<String, Map<String, Object>> namespace : metaData.entrySet()) {
            for (Map.Entry<String, Object> e : namespace.getValue().entrySet()) {
                String key = KEYWORDS.getOrDefault(e.getKey(), e.getKey());
                if (key.length() > 8) {
                    key = "HIERARCH." + namespace.getKey() + "." + key;
                }
                Object value = e.getValue();
                if (value instanceof Date) {
                    header.addValue(key, FitsDate.getFitsDateString((Date) value), null);
                } else if (value instanceof Double || value instanceof Float) {
                    header.addValue(key, ((Number) value).doubleValue(), null);
                } else if (value instanceof Number) {
                    header.addValue(key, ((Number) value).longValue(), null);
                } else if (value instanceof Boolean) {
                    header.addValue(key, (Boolean) value, null);
                } else if (value != null) {
                    header.addValue(key, value.toString(), null);
                }
            }
        }
    }

    /** Asks the viewers of the SAMP hub, if one runs, to load the file. */
    private static void display(File file) throws SampException {
        HubConnection connection = DefaultClientProfile.getProfile().register();
        if (connection == null) {
            return;
        }
        try {
            connection.notifyAll(new Message("image.load.fits").addParam("url", file.toURI().toString()).addParam("name", file.getName()));
        } finally {
            connection.unregister();
        }
    }
}
