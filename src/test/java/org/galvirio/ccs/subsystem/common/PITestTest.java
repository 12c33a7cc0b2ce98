/*
 * Runs the PITest program with a temporary CSV path as its only argument and reads back what it
 * wrote. The file must have exactly 401 lines, and in the last one column 1 must be within 0.1 of
 * 290 and column 3 within 1.0 of 400.
 */
package org.galvirio.ccs.subsystem.common;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The PI test program heats its refrigerated load back to where it started, 290 K. */
public class PITestTest {

    @Test
    public void heatsTheLoadBackToItsStartingTemperature() throws Exception {
        File csv = File.createTempFile("pitest", ".csv");
        csv.deleteOnExit();
        PITest.main(new String[]{csv.getPath()});
        List<String> rows = Files.readAllLines(csv.toPath());
        Assert.assertEquals(401, rows.size());
        String[] last = rows.get(400).split(",");
        Assert.assertEquals(290.0, Double.parseDouble(last[1].trim()), 0.1);
        Assert.assertEquals(400.0, Double.parseDouble(last[3].trim()), 1.0);
    }
}
