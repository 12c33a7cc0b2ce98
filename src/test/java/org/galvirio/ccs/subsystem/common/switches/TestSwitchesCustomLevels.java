/*
 * These tests check SwitchesOnOffCustomLevels in its text form "[NAME-On|Off:level, ...]". They
 * build it with addSwitchCustomLevel and compare toString, and parse strings and query the result
 * by switch name and position. They also expect rejection with a message that quotes the offending
 * entry: IllegalArgumentException for a repeated switch and position, TypeConversionException for
 * a bad level or position.
 */
package org.galvirio.ccs.subsystem.common.switches;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.utilities.conv.TypeConversionException;

public class TestSwitchesCustomLevels {
    
    @Test
    public void testConversionToString() throws Exception{
        SwitchesOnOffCustomLevels aCustomLevels = new SwitchesOnOffCustomLevels();
        aCustomLevels.addSwitchCustomLevel("SW1", true, 3);
        aCustomLevels.addSwitchCustomLevel("SW2", false, 2);
        // SW1 is added a second time with the other position, so the pair is distinct and
        // accepted.
        aCustomLevels.addSwitchCustomLevel("SW1", false, 3);
        aCustomLevels.addSwitchCustomLevel("SW6", false, 22);
        
        // The expected text keeps insertion order, joins entries with ", " and writes positions as
        // On or Off.
        Assert.assertEquals("[SW1-On:3, SW2-Off:2, SW1-Off:3, SW6-Off:22]", aCustomLevels.toString());
    }
    
    @Test
    public void testConversionFromString() throws Exception{
        // Some commas here have no space after them, so parsing has to accept both "," and ", ".
        // SW0 has level 0 to check a zero level.
        String aCustomLevelsStr = "[SW1-On:4,SW23-Off:23, SW1-Off:43, SW66-Off:22,SW0-Off:0]";
        SwitchesOnOffCustomLevels aCustomLevels = new SwitchesOnOffCustomLevels(aCustomLevelsStr);
        
        Assert.assertNotNull(aCustomLevels.getCustomLevelForSwitchPosition("SW1", false));
        Assert.assertNotNull(aCustomLevels.getCustomLevelForSwitchPosition("SW1", true));
        // SW23 is defined only for Off, so the On lookup yields null.
        Assert.assertNull(aCustomLevels.getCustomLevelForSwitchPosition("SW23", true));
        Assert.assertNotNull(aCustomLevels.getCustomLevelForSwitchPosition("SW23", false));
        Assert.assertNotNull(aCustomLevels.getCustomLevelForSwitchPosition("SW66", false));
        Assert.assertNotNull(aCustomLevels.getCustomLevelForSwitchPosition("SW0", false));
        
        Assert.assertEquals(4L, aCustomLevels.getCustomLevelForSwitchPosition("SW1", true).getCustomLevel());
        Assert.assertEquals(43L, aCustomLevels.getCustomLevelForSwitchPosition("SW1", false).getCustomLevel());
        Assert.assertEquals(23L, aCustomLevels.getCustomLevelForSwitchPosition("SW23", false).getCustomLevel());
        Assert.assertEquals(22L, aCustomLevels.getCustomLevelForSwitchPosition("SW66", false).getCustomLevel());
        Assert.assertEquals(0L, aCustomLevels.getCustomLevelForSwitchPosition("SW0", false).getCustomLevel());
        
        Set<String> aSwitches = aCustomLevels.getSwitchNamesWithCustomLevels();
        // The string has five entries but only four names, because both SW1 entries count as one
        // switch.
        Assert.assertEquals(4L, aSwitches.size());
        Assert.assertTrue(aSwitches.contains("SW1"));
        Assert.assertTrue(aSwitches.contains("SW23"));
        Assert.assertTrue(aSwitches.contains("SW66"));
        Assert.assertTrue(aSwitches.contains("SW0"));
    }
    
    @Test
    public void testDuplicateSwitchDefinition() throws Exception{
        // SW1-On appears twice. Because "SW1-On:4" is a prefix of "SW1-On:43", the message check
        // below passes if either entry is quoted.
        String aCustomLevelsStr = "[SW1-On:4,SW23-Off:23, SW1-On:43]";
        try {
            new SwitchesOnOffCustomLevels(aCustomLevelsStr);
            // This line is reached only if the constructor does not throw, and it then fails the
            // test.
            Assert.assertTrue(false);
        }catch(IllegalArgumentException e){
            Assert.assertTrue(e.getMessage().contains("SW1-On:4"));
        }
    }
    
    @Test
    public void testInvalidLevel() throws Exception{
        // SW1-On:4 is valid, so the error must come from the non-integer level 23.4.
        String aCustomLevelsStr = "[SW1-On:4,SW23-Off:23.4]";
        try {
            new SwitchesOnOffCustomLevels(aCustomLevelsStr);
            Assert.assertTrue(false);
        }catch(TypeConversionException e){
            Assert.assertTrue(e.getMessage().contains("SW23-Off:23.4"));
        }
        
        
        // Both entries are now bad, and the message is expected to quote the first one, SW1-On:a.
        aCustomLevelsStr = "[SW1-On:a,SW23-Off:23.4]";
        try {
            new SwitchesOnOffCustomLevels(aCustomLevelsStr);
            Assert.assertTrue(false);
        }catch(TypeConversionException e){
            Assert.assertTrue(e.getMessage().contains("SW1-On:a"));
        }
    }
    
    @Test
    public void testSwitchPosition() throws Exception{
        // The position is written "ON" in capitals, which the test expects to be rejected, while
        // "Off" in the other entry is accepted.
        String aCustomLevelsStr = "[SW1-ON:4,SW23-Off:23]";
        try {
            new SwitchesOnOffCustomLevels(aCustomLevelsStr);
            Assert.assertTrue(false);
        }catch(TypeConversionException e){
            Assert.assertTrue(e.getMessage().contains("SW1-ON:4"));
        }
    }
}
