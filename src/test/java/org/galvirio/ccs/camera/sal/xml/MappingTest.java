/*
 * Tests the default Mapping. Each case passes a slash-separated path to match and checks the
 * location, the pattern name and the path left once the matched segments are removed. setup builds
 * a fresh mapping before every test and pins its pattern count.
 */
package org.galvirio.ccs.camera.sal.xml;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MappingTest {

    private Mapping mapping;

    @Before
    public void setup() {
        mapping = Mapping.defaultMapping();
        //assert a certain number of mappings, update if you add/remove one.
        Assert.assertEquals(12, mapping.getPatternList().size());
    }

    @Test
    public void testLegacy() {
        Mapping.Match match = mapping.match("R22/Reb0/xyz");
        Assert.assertNotNull(match);
        Assert.assertEquals("xyz", match.getPathAfterMatch());
        Assert.assertEquals("R22Reb0", match.getLocation());
        Assert.assertEquals("reb", match.getPatternName());
    }

    @Test
    public void testFlexible() {
        // Segments before the matched part stay in the remaining path, so
        // "periodicTasks/monitor-check/" is kept ahead of "xyz" while R22/Reb0 is removed.
        Mapping.Match match = mapping.match("periodicTasks/monitor-check/R22/Reb0/xyz");
        Assert.assertNotNull(match);
        Assert.assertEquals("periodicTasks/monitor-check/xyz", match.getPathAfterMatch());
        Assert.assertEquals("R22Reb0", match.getLocation());
        Assert.assertEquals("reb", match.getPatternName());
    }

    @Test
    public void testCCD() {
        // This is the ccd pattern rather than reb, and the location joins only the raft and sensor
        // ("R22" + "S11"), so "Reb1" appears in neither the location nor the remaining path.
        Mapping.Match match = mapping.match("R22/Reb1/S11/abcd");
        Assert.assertNotNull(match);
        Assert.assertEquals("R22S11", match.getLocation());
        Assert.assertEquals("ccd", match.getPatternName());
        Assert.assertEquals("abcd", match.getPathAfterMatch());
    }

    @Test
    public void testRTD() {
        // The location is "RTD-00" without the "CLP-" prefix, and the segments on both sides of
        // the matched one are rejoined as "Cold_Temp/limitHi".
        Mapping.Match match = mapping.match("Cold_Temp/CLP-RTD-00/limitHi");
        Assert.assertNotNull(match);
        Assert.assertEquals("RTD-00", match.getLocation());
        Assert.assertEquals("rtd", match.getPatternName());
        Assert.assertEquals("Cold_Temp/limitHi", match.getPathAfterMatch());
    }

    @Test
    public void testTrimHeaters() {
        // One segment is split here: "ColdHtr1_I" gives location "Htr1", and its "I" suffix stays
        // in the remaining path as "Trim_Htrs/I/blah".
        Mapping.Match match = mapping.match("Trim_Htrs/ColdHtr1_I/blah");
        Assert.assertNotNull(match);
        Assert.assertEquals("Htr1", match.getLocation());
        Assert.assertEquals("trim", match.getPatternName());
        Assert.assertEquals("Trim_Htrs/I/blah", match.getPathAfterMatch());
    }
}
