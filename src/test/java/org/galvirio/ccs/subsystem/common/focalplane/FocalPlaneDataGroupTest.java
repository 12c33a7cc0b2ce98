/*
 * Checks that a monitoring data path maps to the expected focal-plane data group, and that the
 * group then tags the data info with raft and REB attributes. Each case builds a DataProviderInfo
 * from a slash-separated path, looks up its group, applies that group's attributes to the same
 * object, and asserts the group and the RAFT_ID and REB_ID values from the first two path
 * segments.
 */
package org.galvirio.ccs.subsystem.common.focalplane;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.data.DataProviderInfo;

public class FocalPlaneDataGroupTest {
    
    public FocalPlaneDataGroupTest() {
    }

    @Test
    public void matchingTests() {
        // The attribute asserts rely on addAttributesToDataInfo running first, since the group
        // lookup is not shown to set any attribute. Here "R10/Reb0/Temp0" gives raft "R10" and REB
        // "Reb0".
        DataProviderInfo dpi0 = new DataProviderInfo("R10/Reb0/Temp0", DataProviderInfo.Type.MONITORING, "Temp0");       
        FocalPlaneDataGroup g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.REB_TEMPERATURE, g);
        Assert.assertEquals("R10", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("Reb0", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
        
        // A REB segment that is not "Reb" plus a digit, such as "WReb", still lands in the
        // temperature group and is copied unchanged.
        dpi0 = new DataProviderInfo("R00/WReb/Temp0", DataProviderInfo.Type.MONITORING, "Temp0");       
        g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.REB_TEMPERATURE, g);
        Assert.assertEquals("R00", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("WReb", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
        
        // In a four-segment path the raft and REB still come from segments one and two, while
        // "digital/IaftLDO" lands in the digital current group.
        dpi0 = new DataProviderInfo("R32/Reb1/digital/IaftLDO", DataProviderInfo.Type.MONITORING, "IaftLDO");       
        g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.PS_REB_DIGITAL_CURRENT, g);
        Assert.assertEquals("R32", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("Reb1", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
        
        dpi0 = new DataProviderInfo("R41/Reb2/analog/VaftLDO", DataProviderInfo.Type.MONITORING, "VaftLDO");       
        g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.PS_REB_ANALOG_VOLTAGE, g);
        Assert.assertEquals("R41", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("Reb2", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
        
        // A "dphi" segment with a switch voltage name lands in the DPHI voltage group.
        dpi0 = new DataProviderInfo("R40/GReb/dphi/VaftSwch", DataProviderInfo.Type.MONITORING, "VaftSwch");       
        g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.PS_REB_DPHI_VOLTAGE, g);
        Assert.assertEquals("R40", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("GReb", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
        
        // A "Power" leaf directly under the REB lands in the board power group rather than a
        // supply group.
        dpi0 = new DataProviderInfo("R33/Reb2/Power", DataProviderInfo.Type.MONITORING, "Power");       
        g = FocalPlaneDataGroup.findFocalPlanDataGroup(dpi0);
        g.addAttributesToDataInfo(dpi0);
        Assert.assertEquals(FocalPlaneDataGroup.BOARD_POWER, g);
        Assert.assertEquals("R33", dpi0.getAttributeValue(DataProviderInfo.Attribute.RAFT_ID));
        Assert.assertEquals("Reb2", dpi0.getAttributeValue(DataProviderInfo.Attribute.REB_ID));
    }

}
