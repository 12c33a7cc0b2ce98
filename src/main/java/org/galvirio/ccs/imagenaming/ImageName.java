package org.galvirio.ccs.imagenaming;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The name of an image, {@code <controller>_<source>_<dayobs>_<number>} (e.g.
 * {@code MC_C_20190610_001309}): the controller that took it, the kind of source, the observing
 * day and the image's number in that day, of 6 or 7 digits.
 */
public class ImageName {

    private static final Pattern NAME = Pattern.compile("([A-Z]{2})_([A-Z])_(\\d{8})_(\\d{6,7})");

    private final String controller, source, dayObs;
    private final int number;

    public ImageName(String name) {
        Matcher m = NAME.matcher(name);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an image name: " + name);
        }
        controller = m.group(1);
        source = m.group(2);
        dayObs = m.group(3);
        number = Integer.parseInt(m.group(4));
    }

    /** The observing day, {@code yyyyMMdd}. */
    public String getDayObs() {
        return dayObs;
    }

    public int getNumber() {
        return number;
    }

    /** The name, its number written with 6 digits at least. */
    @Override
    public String toString() {
        return String.format("%s_%s_%s_%06d", controller, source, dayObs, number);
    }
}
