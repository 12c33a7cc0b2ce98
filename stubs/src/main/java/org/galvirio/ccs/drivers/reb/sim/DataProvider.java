// Stand-in for the REB boards: where a simulated board takes the pixels of an image.
package org.galvirio.ccs.drivers.reb.sim;

import java.nio.ByteBuffer;

import org.galvirio.ccs.drivers.reb.ImageMetadata;

/** Gives the data of an image a simulated board reads out. */
public interface DataProvider {

    ByteBuffer getData(ImageMetadata metadata);
}
