/*
 * Receives ADS version data from native code: two single bytes and then a short, packed into four
 * bytes with no padding.
 */
package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure with ADS version information.
 */
public class AdsVersion extends Structure implements Structure.ByReference {

    public byte version;
    public byte revision;
    public short build;

    public AdsVersion(byte version, byte revision, short build, int packing) {
        super(Structure.ALIGN_NONE);
        this.version = version;
        this.revision = revision;
        this.build = build;
    }

    public AdsVersion() {
        super(Structure.ALIGN_NONE);
        this.version = 0;
        this.revision = 0;
        this.build = 0;
    }

    @Override
    protected List<String> getFieldOrder() {
        // This order fixes the native layout: version at byte 0, revision at byte 1, build at
        // bytes 2 and 3.
        return Arrays.asList("version", "revision", "build");
    }

}
