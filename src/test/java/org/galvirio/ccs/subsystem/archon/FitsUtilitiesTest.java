/*
 * Tests FitsUtilities on FITS files built from a synthetic E2V image and on a stored photodiode
 * readings resource. Inputs are first written to temp files, since the utilities take File
 * arguments. The tests then check the computed flux, the parsed and reduced photodiode values, and
 * the headers and checksum after photodiode data is merged into a FITS file. Both photodiode tests
 * read the same 226-reading resource, so they expect the same -15.3 result.
 */
package org.galvirio.ccs.subsystem.archon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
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

public class FitsUtilitiesTest {

    @Test
    public void testFluxStats() throws FitsException, IOException {
        CCDGeometry ccdGeom = CCDType.E2V.getGeometry();
        // Metadata has two levels: the outer key names a group, here "extra", and the inner map
        // holds that group's keyword values.
        Map<String, Object> extra = new HashMap<>();
        extra.put("ExposureTime", 15.0);
        Map<String, Map<String, Object>> metaDataMap = new HashMap<>();
        metaDataMap.put("extra", extra);
        File file = testWriteFitsFile("imageE2V", ccdGeom, metaDataMap);
        FitsUtilities fitsUtil = new FitsUtilities();
        double fluxStats = fitsUtil.getFluxStats(file);
        Assert.assertEquals(239.0, fluxStats, 1.0);
    }

    @Test
    public void testReadPDValues() throws IOException {
        File tmp = File.createTempFile("pdvalues", "txt");
        tmp.deleteOnExit();
        // The resource is copied out because readPhotoDiodeFile takes a File. REPLACE_EXISTING is
        // required because createTempFile has already created the empty file, and without it
        // Files.copy would throw.
        try (InputStream resourceAsStream = FitsUtilitiesTest.class.getResourceAsStream("/pd-values.txt")) {
            Files.copy(resourceAsStream, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FitsUtilities fitsUtil = new FitsUtilities();
        List<FitsUtilities.PDValue> data = fitsUtil.readPhotoDiodeFile(tmp);
        Assert.assertEquals(226, data.size());
        double result = fitsUtil.analyzePhotoDiodeValues(data);
        Assert.assertEquals(-15.3, result, 0.1);
    }

    @Test
    public void testUpdatePhotoDiodeValues() throws IOException, FitsException {
        File tmp = File.createTempFile("pdvalues", "txt");
        tmp.deleteOnExit();
        try (InputStream resourceAsStream = FitsUtilitiesTest.class.getResourceAsStream("/pd-values.txt")) {
            Files.copy(resourceAsStream, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CCDGeometry ccdGeom = CCDType.E2V.getGeometry();
        Map<String, Map<String, Object>> metaDataMap = new HashMap<>();
        // An empty metadata map is enough here, since only the headers added by
        // updatePhotoDiodeValues are checked.
        File fits = testWriteFitsFile("imageE2V", ccdGeom, metaDataMap);
        FitsUtilities fitsUtil = new FitsUtilities();
        fitsUtil.updatePhotoDiodeValues(tmp, fits, "xxx", "aaa", "bbb", 0.0);

        try (Fits read = new Fits(fits)) {
            read.read();
            BasicHDU primary = read.getHDU(0);
            // MONDIODE must match the -15.3 that analyzePhotoDiodeValues gives for the same
            // resource in testReadPDValues.
            Assert.assertEquals(-15.3, primary.getHeader().getDoubleValue("MONDIODE"), 0.1);
            // The photodiode table is expected as the last HDU. Its EXTNAME and TSTART echo the
            // first string and the final number passed above, and its 226 rows match the 226
            // readings parsed from the file.
            BasicHDU last = read.getHDU(read.getNumberOfHDUs() - 1);
            Assert.assertEquals(0.0, last.getHeader().getDoubleValue("TSTART"), 0.000001);
            Assert.assertEquals("xxx", last.getHeader().getStringValue("EXTNAME"));
            Assert.assertEquals(226, last.getHeader().getIntValue("NAXIS2"));
            Assert.assertEquals(16, last.getHeader().getIntValue("NAXIS1"));
        }

        // After the file is rewritten, its FITS checksum must still be valid. This reuses the
        // shared check from RawImageConverterTest.
        RawImageConverterTest.testCheckSum(fits);

    }

    /**
     * Unlike the RawImageConverterTest helper, this uses the two-argument converter constructor
     * and always marks the file for deletion on exit.
     */
    private File testWriteFitsFile(String name, final CCDGeometry ccdGeom,
        Map<String, Map<String, Object>> metaDataMap)
        throws FitsException, IOException, SampException {
        RawImageData testImage = RawImageData.createRippledImage(ccdGeom);
        RawImageConverter converter = new RawImageConverter(testImage, ccdGeom);

        File tempFile = File.createTempFile(name, "fits");
        tempFile.deleteOnExit();
        ImageHandler imageHandler = new ImageHandler();
        imageHandler.writeImage(tempFile, converter, metaDataMap);
        return tempFile;
    }
}
