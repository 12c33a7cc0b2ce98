// The lines of the I/O cards of the Iocard stand-in (stubs/src/main/c/iocard.c), as the devices
// wired to them see them: a device sets a card's input register, which raises the card's
// interrupt when its driver attached one, and reads the output registers the driver writes.
// A card is named by its I/O base address.
package org.galvirio.ccs.stubs.iocard;

public final class IocardLines {

    static {
        System.loadLibrary("Iocard");
    }

    private IocardLines() {
    }

    public static native void input(int base, int reg, int value);

    public static native int output(int base, int reg);
}
