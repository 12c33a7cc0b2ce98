package org.galvirio.ccs.subsystem.common.ui.focalplane;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * The levels of the focal plane as they appear in channel paths: rafts {@code Rxy}, REBs
 * {@code Reb<n>} (corner REBs {@code RebW}, {@code RebG}, {@code WReb}, {@code GReb}), CCDs
 * {@code Sxy} (corner CCDs {@code SW<n>}, {@code SG<n>}) and amplifier segments
 * {@code Segment<row><column>}. A segment's name is its prefix in paths.
 */
public enum Segment {

    RAFT("R", "R([0-4])([0-4])"),
    REB("Reb", "Reb([0-2])|Reb[WG]|[WG]Reb"),
    CCD("S", "S([0-2])([0-2])|S[WG][0-1]"),
    AMP("Segment", "Segment([0-1])([0-7])");

    private final String prefix;
    private final Pattern pattern;

    Segment(String prefix, String regex) {
        this.prefix = prefix;
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public String toString() {
        return prefix;
    }

    /** The segment's name as it starts its element in paths ("R", "Reb"...). */
    public String getPathPrefix() {
        return prefix;
    }

    /** Whether an element of a path names a segment of this level. */
    public boolean matches(String element) {
        return pattern.matcher(element).matches();
    }

    /**
     * The indices of the segment a path is in: raft row and column, REB (or CCD row), CCD column,
     * amplifier row and column; -1 where the path does not say.
     */
    public static int[] getIndices(String path) {
        int[] out = {-1, -1, -1, -1, -1, -1};
        for (String e : path.split("/")) {
            for (Segment s : values()) {
                Matcher m = s.pattern.matcher(e);
                if (m.matches() && m.groupCount() > 0 && m.group(1) != null) {
                    int base = s == RAFT ? 0 : s == AMP ? 4 : 2;
                    out[base] = Integer.parseInt(m.group(1));
                    if (m.groupCount() > 1 && m.group(2) != null) {
                        out[base + 1] = Integer.parseInt(m.group(2));
                    }
                }
            }
        }
        return out;
    }

    public static int[] getIndices(AgentChannel channel) {
        return getIndices(channel.getPath());
    }

    /**
     * The path of the segment the indices name, ending with '/': {@code R22/}, {@code R22/Reb1/},
     * {@code R22/S12/}, {@code R22/S12/Segment03/}; empty when no raft is given.
     */
    public static String getPathPrefix(int[] indices) {
        if (indices[0] < 0 || indices[1] < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder().append(RAFT).append(indices[0]).append(indices[1]).append('/');
        if (indices[2] >= 0 && indices[3] >= 0) {
            sb.append(CCD).append(indices[2]).append(indices[3]).append('/');
            if (indices[4] >= 0 && indices[5] >= 0) {
                sb.append(AMP).append(indices[4]).append(indices[5]).append('/');
            }
        } else if (indices[2] >= 0) {
            sb.append(REB).append(indices[2]).append('/');
        }
        return sb.toString();
    }

    /**
     * The part of the path from its raft to its deepest segment, ending with '/'
     * ({@code "focal-plane/R22/Reb1/temp"} gives {@code "R22/Reb1/"}); empty when there is no raft.
     */
    public static String getPathPrefix(String path) {
        String[] elements = path.split("/");
        StringBuilder sb = new StringBuilder();
        boolean inRaft = false;
        for (String e : elements) {
            if (RAFT.matches(e)) {
                inRaft = true;
                sb.setLength(0);
                sb.append(e).append('/');
            } else if (inRaft && (REB.matches(e) || CCD.matches(e) || AMP.matches(e))) {
                sb.append(e).append('/');
            } else if (inRaft) {
                break;
            }
        }
        return sb.toString();
    }

    public static String getPathPrefix(AgentChannel channel) {
        return getPathPrefix(channel.getPath());
    }
}
