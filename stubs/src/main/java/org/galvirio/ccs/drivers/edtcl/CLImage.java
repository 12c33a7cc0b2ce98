// Stand-in for the image side of an EDT CameraLink frame grabber: no camera or grabber here.
// It keeps the frame size and the number of frames started; each frame fetched is an all-zero
// image of that size, and fetching more frames than were started fails.
package org.galvirio.ccs.drivers.edtcl;

public class CLImage {

    private static int width;
    private static int height;
    private static int remaining;

    private CLImage() {
    }

    public static synchronized void setup(int w, int h) throws EDTException {
        if (w <= 0 || h <= 0) {
            throw new EDTException("Invalid image size " + w + "x" + h);
        }
        width = w;
        height = h;
    }

    public static synchronized void start(int n) throws EDTException {
        if (width == 0) {
            throw new EDTException("Image size not set up");
        }
        remaining = n;
    }

    /** Returns the next frame as rows of pixels. */
    public static synchronized short[][] getImage() throws EDTException {
        if (remaining <= 0) {
            throw new EDTException("No acquisition started");
        }
        remaining--;
        return new short[height][width];
    }

    public static synchronized void close() {
        remaining = 0;
    }
}
