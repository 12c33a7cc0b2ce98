/*
 * Turns shutter motion profile JSON resources into OPEN and CLOSE binary-table HDUs and appends
 * them to an existing FITS file. Each test writes a temporary file that holds only a primary HDU
 * with no data. It converts the open and close JSON with ShutterMotionProfileHandler.createHDU and
 * appends both tables with appendHDUsToFitsFile. It then checks the shutter side keyword, the
 * extension names, the row counts and the final file size. The two tests differ only in their
 * input resources, their OBSID and the expected side.
 */
package org.galvirio.ccs.subsystem.imagehandling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.BufferedFile;

import org.junit.Assert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ShutterMotionProfileHandlerTest {

    @BeforeEach
    public void setUp() {
        // This switch is global in FitsFactory and is set before each test, because the side is
        // read through the dotted HIERARCH key.
        FitsFactory.setUseHierarch(true);
    }

    @Test
    public void testMain() throws IOException, FitsException {
        Path outPath = Files.createTempFile("shutterMotionProfile", ".fits");


        // The resources are resolved relative to this test class's package and read whole into a
        // string.
        String openString = new String(ShutterMotionProfileHandlerTest.class.getResourceAsStream("MC_O_20250413_000480_shutterMotionProfileOpen.json").readAllBytes());
        String closeString = new String(ShutterMotionProfileHandlerTest.class.getResourceAsStream("MC_O_20250413_000480_shutterMotionProfileClose.json").readAllBytes());

        Header primHeader = new Header();
        primHeader.addValue("SIMPLE", true, "conforms to FITS standard");
        // BITPIX 8 with NAXIS 0 declares a primary HDU with no data array, and EXTEND true allows
        // extensions to follow it.
        primHeader.addValue("BITPIX", 8L, "array data type");
        primHeader.addValue("NAXIS", 0L, "number of array dimensions");
        primHeader.addValue("EXTEND", true, null);
        primHeader.addValue("COMMENT", "Dummy primary HDU for shutter motion profiles", null);
        primHeader.addValue("OBSID", "MC_O_20250413_000480", null);
        // The data is null, which matches the NAXIS 0 header above.
        ImageHDU primary = new ImageHDU(primHeader, null);

        BinaryTableHDU openHDU = ShutterMotionProfileHandler.createHDU(openString);
        BinaryTableHDU closeHDU = ShutterMotionProfileHandler.createHDU(closeString);

        // The side is taken from the header that createHDU built from the JSON, not from anything
        // the test sets.
        String openside = openHDU.getHeader().getStringValue("HIERARCH.SHUTTER.SIDE");

        Assert.assertEquals("PLUSX", openside);

        Fits fits = new nom.tam.fits.Fits();
        fits.addHDU(primary);

        // The primary HDU is written and the file is closed by try-with-resources before
        // appendHDUsToFitsFile reopens the file by path.
        try ( BufferedFile bf = new BufferedFile(outPath.toString(), "rw")) {
            fits.write(bf);
        }
        
        // Both tables are appended after the primary HDU, open first and then close.
        ShutterMotionProfileHandler.appendHDUsToFitsFile(outPath.toFile(), openHDU, closeHDU);

        System.out.println("Wrote " + outPath);

        System.out.printf("Extensions: %s (%d rows), %s (%d rows)%n", openHDU.getHeader().getStringValue("EXTNAME"), openHDU.getData().getNRows(), closeHDU.getHeader().getStringValue("EXTNAME"), closeHDU.getData().getNRows());
        Assert.assertEquals("OPEN", openHDU.getHeader().getStringValue("EXTNAME"));
        // The open profile yields 366 rows, and the close profile yields the same count.
        Assert.assertEquals(366L, openHDU.getData().getNRows());

        Assert.assertEquals("CLOSE", closeHDU.getHeader().getStringValue("EXTNAME"));
        Assert.assertEquals(366L, closeHDU.getData().getNRows());
        // FITS files are written in 2880-byte blocks, so 54720 bytes is 19 blocks for the primary
        // header plus the two table headers and their data.
        Assert.assertEquals(54720L, Files.size(outPath));
    }

    /**
     * Same flow as testMain with a second pair of resources, expecting side MINUSX.
     */
    @Test
    public void testMainV2() throws IOException, FitsException {
        Path outPath = Files.createTempFile("shutterMotionProfile", ".fits");


        String openString = new String(ShutterMotionProfileHandlerTest.class.getResourceAsStream("MC_C_20251017_000031_shutterMotionProfileOpen.json").readAllBytes());
        String closeString = new String(ShutterMotionProfileHandlerTest.class.getResourceAsStream("MC_C_20251017_000031_shutterMotionProfileClose.json").readAllBytes());

        Header primHeader = new Header();
        primHeader.addValue("SIMPLE", true, "conforms to FITS standard");
        primHeader.addValue("BITPIX", 8L, "array data type");
        primHeader.addValue("NAXIS", 0L, "number of array dimensions");
        primHeader.addValue("EXTEND", true, null);
        primHeader.addValue("COMMENT", "Dummy primary HDU for shutter motion profiles", null);
        primHeader.addValue("OBSID", "MC_O_20251017_000031", null);
        ImageHDU primary = new ImageHDU(primHeader, null);

        BinaryTableHDU openHDU = ShutterMotionProfileHandler.createHDU(openString);
        BinaryTableHDU closeHDU = ShutterMotionProfileHandler.createHDU(closeString);

        String openside = openHDU.getHeader().getStringValue("HIERARCH.SHUTTER.SIDE");

        Assert.assertEquals("MINUSX", openside);

        Fits fits = new nom.tam.fits.Fits();
        fits.addHDU(primary);

        try ( BufferedFile bf = new BufferedFile(outPath.toString(), "rw")) {
            fits.write(bf);
        }
        
        ShutterMotionProfileHandler.appendHDUsToFitsFile(outPath.toFile(), openHDU, closeHDU);

        System.out.println("Wrote " + outPath);

        System.out.printf("Extensions: %s (%d rows), %s (%d rows)%n", openHDU.getHeader().getStringValue("EXTNAME"), openHDU.getData().getNRows(), closeHDU.getHeader().getStringValue("EXTNAME"), closeHDU.getData().getNRows());
        Assert.assertEquals("OPEN", openHDU.getHeader().getStringValue("EXTNAME"));
        Assert.assertEquals(366L, openHDU.getData().getNRows());

        Assert.assertEquals("CLOSE", closeHDU.getHeader().getStringValue("EXTNAME"));
        Assert.assertEquals(366L, closeHDU.getData().getNRows());
        // The same 366-row tables give the same 54720-byte file as the first test.
        Assert.assertEquals(54720L, Files.size(outPath));
    }
}
