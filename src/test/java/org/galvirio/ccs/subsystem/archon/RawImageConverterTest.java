/*
 * Checks that RawImageConverter and ImageHandler turn a synthetic rippled image into valid FITS
 * output for ITL and E2V geometries. Each write test converts the image, with or without overscan
 * and underscan treated as active, and writes it with standard metadata. It then verifies the
 * whole-file checksum and the primary HDU's DETSIZE. One further test skips writing and inspects
 * the statistics the converter stores in each image's "channel" metadata group.
 */
package org.galvirio.ccs.subsystem.archon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

import org.astrogrid.samp.client.SampException;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.drivers.archon.RawImageData;
import org.galvirio.ccs.utilities.ccd.CCDGeometry;
import org.galvirio.ccs.utilities.ccd.CCDType;
import org.galvirio.ccs.utilities.image.FitsCheckSum;
import org.galvirio.ccs.utilities.image.ImageSet;

public class RawImageConverterTest {

    /**
     * Boolean.getBoolean reads a system property, so running with -DkeepFiles=true keeps each
     * written file and prints its path. Without that property, or with any other value, the files
     * are deleted on exit.
     */
    private static final boolean keepFiles = Boolean.getBoolean("keepFiles");

    @Test
    public void testWriteITLFitsFile() throws IOException, FitsException {
        CCDGeometry ccdGeom = CCDType.ITL.getGeometry();
        File file = testWriteFitsFile("imageITL", ccdGeom, createStandardMetaData(), false);
        testCheckSum(file);
        try (Fits read = new Fits(file)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            Assert.assertEquals("[1:4072,1:4000]",
                primary.getHeader().getStringValue("DETSIZE"));
        }
    }

    @Test
    public void testWriteITLFitsFileWithExtraOverscan() throws IOException, FitsException {
        // withOverscan(50) adds overscan to the ITL geometry, yet the expected DETSIZE is the same
        // as in the plain ITL case.
        CCDGeometry ccdGeom = CCDType.ITL.getGeometry().withOverscan(50);
        File file = testWriteFitsFile("imageITLExtraOverscan", ccdGeom, createStandardMetaData(), false);
        testCheckSum(file);
        try (Fits read = new Fits(file)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            Assert.assertEquals("[1:4072,1:4000]",
                primary.getHeader().getStringValue("DETSIZE"));
        }
    }

    @Test
    public void testWriteITLFitsFileWithOverscan() throws IOException, FitsException {
        CCDGeometry ccdGeom = CCDType.ITL.getGeometry();
        File file = testWriteFitsFile("imageITLWithOverscan", ccdGeom, createStandardMetaData(), true);
        testCheckSum(file);
        try (Fits read = new Fits(file)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            Assert.assertEquals("[1:4072,1:4000]",
                primary.getHeader().getStringValue("DETSIZE"));
        }
    }

    /**
     * Both dates come from one clock reading, so the observation date is exactly 2000 ms before
     * the file creation date.
     */
    static Map<String, Map<String, Object>> createStandardMetaData() {
        Map<String, Object> extra = new HashMap<>();
        Date now = new Date();
        Date obs = new Date(now.getTime() - 2000);
        extra.put("ExposureTime", 15.0);
        extra.put("FileCreationDate", now);
        extra.put("ObservationDate", obs);

        Map<String, Map<String, Object>> metaDataMap = new HashMap<>();
        metaDataMap.put("extra", extra);
        return metaDataMap;
    }

    /**
     * Package-visible so FitsUtilitiesTest can reuse it. Under the FITS checksum convention, the
     * ones'-complement 32-bit sum over a whole file with correct CHECKSUM keywords is 0xFFFFFFFF.
     * Any other result means the bytes changed after the checksum was written.
     */
    static void testCheckSum(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        long checksum = FitsCheckSum.checksum(bytes);
        Assert.assertEquals(0xFFFFFFFFL, checksum);
    }

    @Test
    public void testWriteE2VFitsFile() throws IOException, FitsException {
        CCDGeometry ccdGeom = CCDType.E2V.getGeometry();
        File file = testWriteFitsFile("imageE2V", ccdGeom, createStandardMetaData(), false);
        testCheckSum(file);
        try (Fits read = new Fits(file)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            Assert.assertEquals("[1:4096,1:4004]",
                primary.getHeader().getStringValue("DETSIZE"));
        }
    }

    @Test
    public void testWriteE2VFitsFileWithOverscan() throws IOException, FitsException {
        CCDGeometry ccdGeom = CCDType.E2V.getGeometry();
        File file = testWriteFitsFile("imageE2VWithOVerscan", ccdGeom, createStandardMetaData(), true);
        testCheckSum(file);
        try (Fits read = new Fits(file)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            Assert.assertEquals("[1:4096,1:4004]",
                primary.getHeader().getStringValue("DETSIZE"));
        }
    }

    @Test
    public void testFitsFileHeaders() {
        CCDGeometry ccdGeom = CCDType.E2V.getGeometry();
        RawImageData testImage = RawImageData.createRippledImage(ccdGeom);
        RawImageConverter converter = new RawImageConverter(testImage, ccdGeom);
        ImageSet imageSet = converter.getImageSet();
        for (ImageSet.Image image : imageSet.getImages()) {
            Map<String, Map<String, Object>> metaData = image.getMetaData();
            // The statistics are read from each image's "channel" metadata group.
            Map<String, Object> imageMetaData = metaData.get("channel");
            // Metadata values are stored as Object, so casting to Double and then to double
            // selects the assertEquals overload that takes a tolerance. AVERAGE must therefore
            // fall within 990 to 1010.
            Assert.assertEquals(1000, (double) (Double) imageMetaData.get("AVERAGE"), 10);
            // The expected STDEV is 200/√2 ≈ 141.4 with tolerance 10, so values from about 131.4
            // to 151.4 pass. The bias average and spread below are checked to within 1.
            Assert.assertEquals(200 / Math.sqrt(2), (double) (Double) imageMetaData.get("STDEV"), 10);
            Assert.assertEquals(100, (double) (Double) imageMetaData.get("AVGBIAS"), 1);
            Assert.assertEquals(10, (double) (Double) imageMetaData.get("STDVBIAS"), 1);

        }
    }

    /**
     * The overscan flag goes straight to the three-argument converter constructor. The file is
     * written with the given metadata and returned for the caller to inspect.
     */
    private File testWriteFitsFile(String name, final CCDGeometry ccdGeom,
        Map<String, Map<String, Object>> metaDataMap, boolean treatOverAndUnderscanAsActive)
        throws FitsException, IOException, SampException {
        RawImageData testImage = RawImageData.createRippledImage(ccdGeom);
        RawImageConverter converter = new RawImageConverter(testImage, ccdGeom, treatOverAndUnderscanAsActive);

        File tempFile = File.createTempFile(name, "fits");
        if (keepFiles) {
            System.out.println("testWriteFitsFile: " + tempFile);
        } else {
            tempFile.deleteOnExit();
        }
        ImageHandler imageHandler = new ImageHandler();
        imageHandler.writeImage(tempFile, converter, metaDataMap);
        return tempFile;
    }

}
