/*
 * Checks checksum extraction from a SAL XML file. The CCCamera events resource is read from the
 * test classpath, and ChecksumExtractorUtils turns it into a map from topic name to Long checksum.
 * One event topic must map to a fixed expected value.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.InputStream;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.camera.sal.xml.util.ChecksumExtractorUtils;

public class ChecksumXMLExtractorTest
{

    @Test
    public void testExtractChecksums() throws Exception
    {

        // getResourceAsStream returns null if the resource is not on the classpath.
        InputStream is = ChecksumXMLExtractorTest.class.getResourceAsStream("/xml/CCCamera/CCCamera_Events.xml");
        ChecksumExtractorUtils extractor = new ChecksumExtractorUtils();

        Map<String, Long> extractChecksums = extractor.extractChecksumsFromSALXMLInputStream(is);

        System.out.println(extractChecksums);

        Assert.assertEquals(Long.valueOf(177498527l), extractChecksums.get("CCCamera_logevent_fcs_GeneralConfiguration"));

    }

}
