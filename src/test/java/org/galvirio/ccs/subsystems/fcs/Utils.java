package org.galvirio.ccs.subsystems.fcs;

/**
 * Helpers of the filter changer's tests.
 */
public final class Utils {

    private Utils() {
    }

    /** Prints a banner that tells which set-up of which test runs. */
    public static void printJoliSetUp(String testName) {
        String line = "*".repeat(60);
        System.out.println(line);
        System.out.println("***  " + testName + " : set up");
        System.out.println(line);
    }
}
