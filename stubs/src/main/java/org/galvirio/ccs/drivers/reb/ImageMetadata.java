// Stand-in for the REB driver: what a board tells of an image it read out.
package org.galvirio.ccs.drivers.reb;

/** An image read out by a REB: its size in bytes. */
public class ImageMetadata {

    private final int length;

    public ImageMetadata(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
