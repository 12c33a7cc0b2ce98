package org.galvirio.ccs.subsystem.common.focalplane;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.bus.data.DataProviderInfo;

/**
 * Groups of the focal plane's monitoring data, found from a datum's path
 * {@code <raft>/<REB>/[<supply>/]<name>}: REB temperatures, the digital, analog and phase
 * supplies of the REBs, and board power. A datum of a group is given the raft and REB as
 * attributes.
 */
public enum FocalPlaneDataGroup {

    REB_TEMPERATURE("Temp[^/]*"),
    PS_REB_DIGITAL_CURRENT("digital/[^/]+"),
    PS_REB_ANALOG_VOLTAGE("analog/[^/]+"),
    PS_REB_DPHI_VOLTAGE("dphi/[^/]+"),
    BOARD_POWER("Power");

    private final Pattern pattern;

    FocalPlaneDataGroup(String tail) {
        pattern = Pattern.compile("(R\\d\\d)/([A-Za-z]*Reb\\d*)/" + tail);
    }

    /** The group of the datum, or null when its path belongs to none. */
    public static FocalPlaneDataGroup findFocalPlanDataGroup(DataProviderInfo info) {
        for (FocalPlaneDataGroup g : values()) {
            if (g.pattern.matcher(info.getPath()).matches()) {
                return g;
            }
        }
        return null;
    }

    /** Gives the datum its group, raft and REB attributes. */
    public void addAttributesToDataInfo(DataProviderInfo info) {
        Matcher m = pattern.matcher(info.getPath());
        if (m.matches()) {
            info.addAttribute(DataProviderInfo.Attribute.DATA_GROUP, name());
            info.addAttribute(DataProviderInfo.Attribute.RAFT_ID, m.group(1));
            info.addAttribute(DataProviderInfo.Attribute.REB_ID, m.group(2));
        }
    }
}
