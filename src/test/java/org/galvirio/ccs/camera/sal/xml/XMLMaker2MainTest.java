/*
 * Runs the generator's main on captured standard output and reads the printed XML twice: once with
 * a regular expression that pairs each MTCamera telemetry topic with its checksum, and once with
 * ChecksumExtractorUtils. Both reads must give the same map.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.camera.sal.xml.util.ChecksumExtractorUtils;

/** The generator's main prints the REB power topics, whose checksums the extractor reads back. */
public class XMLMaker2MainTest {

    @Test
    public void rebPowerTopicsAtLevel1() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is restored in finally even if main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            XMLMaker2Main.main(new String[]{"MAIN_CAMERA", "rebpower", "1"});
        } finally {
            System.setOut(stdout);
        }
        String xml = out.toString(StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<SALTelemetry>\\s*<Subsystem>MTCamera</Subsystem>\\s*<EFDB_Topic>(\\w+)</EFDB_Topic>\\s*<Checksum>(\\d+)</Checksum>").matcher(xml);
        // A LinkedHashMap keeps the print order, so the key list comparison also checks that the
        // three topics appear in that order.
        Map<String, Long> checksums = new java.util.LinkedHashMap<>();
        while (m.find()) {
            checksums.put(m.group(1), Long.valueOf(m.group(2)));
        }
        Assert.assertEquals(List.of("MTCamera_rebpower_analog", "MTCamera_rebpower_digital", "MTCamera_rebpower_dphi"), List.copyOf(checksums.keySet()));
        // The whole XML is the assertion message, so it is shown on failure.
        Assert.assertTrue(xml, xml.contains("<EFDB_Name>I</EFDB_Name>"));
        Assert.assertEquals(checksums, new ChecksumExtractorUtils()
                .extractChecksumsFromSALXMLInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
