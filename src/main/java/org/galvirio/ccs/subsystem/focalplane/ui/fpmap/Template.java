/*
 * Pairs a channel code with the Segment level it repeats over, so that channels differing only in
 * raft, REB, CCD or amplifier indices share one template. valueOf(AgentChannel) strips those
 * index-bearing parts from the channel path. valueOf(String) parses the "code (per segment)" text
 * that toString writes. Equality, hashing and ordering all use the code joined with the segment's
 * text, so they agree with each other.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;

public class Template implements Serializable, Comparable<Template> {

    public final String code;
    public final Segment segment;
    /**
     * Group 1 is greedy, so only the last " (per word)" suffix is split off. For "a/b (per CCD)"
     * the code is "a/b" and the segment name is CCD.
     */
    private static final Pattern fromString = Pattern.compile( "(.+) \\(per (\\w+)\\)" );

    public Template( String code, Segment segment ) {
        this.code = code;
        this.segment = segment;
    }

    public String getAgent() {
        // Takes the text before the first slash. A code with no slash makes indexOf return -1, so
        // substring throws.
        return code.substring( 0, code.indexOf( "/" ) );
    }

    public static Template valueOf( AgentChannel channel ) {
        int[] indices = Segment.getIndices( channel );
        // Channels the segment can't index give no template.
        if( indices == null ) {
            return null;
        }
        Segment segment = Segment.RAFT;
        String path = channel.getPath();
        String p = "/" + Segment.RAFT.getPathPrefix() + indices[0] + indices[1];
        // replaceFirst treats the built text as a regular expression and removes only its first
        // match.
        path = path.replaceFirst( p, "" );
        // An index of -1 stops the descent, so the segment ends at the deepest level present.
        if( indices[2] != -1 ) {
            segment = Segment.REB;
            p = "/" + Segment.REB.getPathPrefix() + indices[2];
            path = path.replaceFirst( p, "" );
            if( indices[3] != -1 ) {
                segment = Segment.CCD;
                // The CCD part is its prefix followed by the REB index and then indices[3].
                p = "/" + Segment.CCD.getPathPrefix() + indices[2] + indices[3];
                path = path.replaceFirst( p, "" );
                if( indices[4] != -1 ) {
                    segment = Segment.AMP;
                    // The amplifier part has no slash or prefix: indices 1 and 0 remove the first
                    // "10" left anywhere in the path.
                    p = String.valueOf( indices[4] ) + indices[5];
                    path = path.replaceFirst( p, "" );
                }
            }
        }
        return new Template( path, segment );
    }

    public static Template valueOf( String string ) {
        Matcher m = fromString.matcher( string );
        if( m.matches() ) {
            String code = m.group( 1 );
            Segment segment = Segment.valueOf( m.group( 2 ) );
            return new Template( code, segment );
        }
        else {
            throw new IllegalArgumentException( "Cannot convert to template: " + string );
        }
    }

    @Override
    public String toString() {
        return code + " (per " + segment + ")";
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof Template ) {
            Template other = (Template)obj;
            // Two templates are equal when their joined code and segment text match.
            return (code + segment).equals( other.code + other.segment );
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (code + segment).hashCode();
    }

    @Override
    public int compareTo( Template other ) {
        return (code + segment).compareTo( other.code + other.segment );
    }

}
