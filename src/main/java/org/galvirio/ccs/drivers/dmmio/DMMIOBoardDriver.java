/*
 * Drives a data-acquisition I/O board by reading and writing bytes at fixed offsets from a base
 * address, and exposes its analog and digital channels through IOBoardDriver. init reads the
 * status register once to learn the input mode and polarity, then zeroes the digital outputs. If
 * that fails, baseAddress becomes -1, and later guarded calls return zero or do nothing. An analog
 * read writes the channel range, triggers a conversion, polls the busy bit, then assembles and
 * scales the 12-bit sample.
 */
package org.galvirio.ccs.drivers.dmmio;

import org.apache.log4j.Logger;
import org.galvirio.ccs.drivers.commons.IOBoardDriver;

public class DMMIOBoardDriver extends IOBoardDriver {

    static Logger log = Logger.getLogger(DMMIOBoardDriver.class);

    public DMMIOBoardDriver() {
    }

    public DMMIOBoardDriver(int baseAddress) {
        this.setBaseAddress(baseAddress);
    }

    /**
     * Runs only until inited is set, so it repeats only after setBaseAddress clears the flag; a
     * negative base address falls back to 0x300.
     */
    public void init() {
        if (inited) {
            return;
        }
        this.inited = true;

        if (baseAddress < 0) {
            baseAddress = 0x300;
        }

        try {

            // status register: bit 5 is single-ended/differential, bit 6 is unipolar/bipolar
            byte status = PCIIOHandler.readByte(baseAddress + 0x08);
            // A clear bit switches the mode on: status 0x40 gives differential true and biPolar
            // false.
            differential = (status & (1 << 5)) == 0;
            biPolar = (status & (1 << 6)) == 0;

            // Starts every output line low and seeds the digitalOut shadow byte.
            setDigitalOutChannelsByte((byte) 0);

        } catch (Throwable e) {
            log.error("***** Error loading driver, running dummy driver");
            // -1 makes the address checks below skip the hardware.
            baseAddress = -1;
        }

    }

    int baseAddress = -1;
    boolean inited = false;
    boolean differential = false;
    boolean biPolar = true;
    double gain = 1.0;
    double fullScaleOut = 5.0;
    /**
     * Last byte written to the digital output port; setDigitalOutChannel edits it one bit at a
     * time instead of reading the port back.
     */
    byte digitalOut = 0;

    public void setBaseAddress(int baseAddress) {
        this.baseAddress = baseAddress;
        // Clearing inited forces init to run again and re-read the status register at the new
        // address.
        this.inited = false;
        init();
    }

    public int getBaseAddress() {
        return baseAddress;
    }

    public boolean isBiPolar() {
        return biPolar;
    }

    public boolean isDifferential() {
        return differential;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public double getGain() {
        return gain;
    }

    public void setFullScaleOut(double fullScaleOut) {
        this.fullScaleOut = fullScaleOut;
    }

    public double getFullScaleOut() {
        return fullScaleOut;
    }

    public final void setAnalogChannelRange(byte first, byte last) {
        // Last channel goes in the high nibble and first in the low: first 3 and last 5 give 0x53.
        byte range = (byte) (last << 4 | first);
        if (baseAddress > 0) {
            PCIIOHandler.writeByte(baseAddress + 0x02, range);
        }
    }

    protected final void triggerADC() {
        if (baseAddress > 0) {
            PCIIOHandler.writeByte(baseAddress + 0, (byte) 0x00);
        }
    }

    /**
     * Polls bit 7 of the status register, the busy flag, until the conversion finishes.
     */
    protected final void waitWhileBusy() {
        if (baseAddress > 0) {
            while ((PCIIOHandler.readByte(baseAddress + 0x8) & 0x80) != 0); // wait while busy
        }
    }

    protected final synchronized short readData() {
        if (baseAddress < 0) {
            return 0;
        }
        byte lowByte = PCIIOHandler.readByte(baseAddress + 0x0);
        // Low byte 0xF0 and high byte 0x7F give 0x0F | 0x7F0 = 2047.
        byte highByte = PCIIOHandler.readByte(baseAddress + 0x1);
        // 12-bit sample: upper nibble of the low byte plus the full high byte
        return (short) (((lowByte >>> 4) & 0x0f) | ((highByte & 0xff) << 4));
    }

    protected double convertToVolts(short word) {
        // Bipolar maps 0..4095 onto -5..+5 V before gain, so 2048 gives 0 V and 0 gives -5 V;
        // unipolar maps onto 0..10 V, so 2048 gives 5 V.
        if (biPolar) {
            return (5.0 * (word / 2048.0 - 1.0)) / gain;
        } else {
            return (10.0 * word / 4096.0) / gain;
        }
    }

    protected short convertFromVolts(double volts) {
        // Scales against the 12-bit output range: 2.5 V with fullScaleOut 5.0 gives 2048.
        return (short) (volts / fullScaleOut * 4096.0);
    }

    @Override
    public int getAnalogInChannels() {
        // 8 when the status register reported differential inputs at init, otherwise 16.
        return differential ? 8 : 16;
    }

    @Override
    public int getAnalogOutChannels() {
        return 2;
    }

    @Override
    public int getDigitalInChannels() {
        return 8;
    }

    @Override
    public int getDigitalOutChannels() {
        return 8;
    }

    @Override
    public synchronized double getAnalogInChannel(int channel) {
        setAnalogChannelRange((byte) channel, (byte) channel);
        triggerADC();
        waitWhileBusy();
        return convertToVolts(readData());
    }

    @Override
    public synchronized double getNextAnalogInChannel() {
        // Skips setAnalogChannelRange, so it converts with whatever range was last written.
        triggerADC();
        waitWhileBusy();
        return convertToVolts(readData());
    }

    @Override
    public synchronized void setAnalogOutChannel(int channel, double volts) {
        if (baseAddress < 0) {
            return;
        }
        if (channel < 0 || channel > 1) {
            throw new IllegalArgumentException("Analog out channel");
        }
        short word = convertFromVolts(volts);
        byte lowByte = (byte) (word & 0x00FF);
        // Word 2048 splits into low 0x00 and high 8; channel 0 writes offsets 4 and 5, and channel
        // 1 writes offsets 6 and 7.
        byte highByte = (byte) (word / 256);
        PCIIOHandler.writeByte(baseAddress + 4 + 2 * channel, lowByte);
        PCIIOHandler.writeByte(baseAddress + 5 + 2 * channel, highByte);
    }

    public byte getDigitalInChannelsByte() {
        if (baseAddress < 0) {
            return 0;
        }
        return PCIIOHandler.readByte(baseAddress + 0x3);
    }

    public void setDigitalOutChannelsByte(byte channels) {
        if (baseAddress < 0) {
            return;
        }
        PCIIOHandler.writeByte(baseAddress + 0x3, channels);
        digitalOut = channels;
    }

    @Override
    public int getDigitalInChannel(int channel) {
        byte val = getDigitalInChannelsByte();
        // Shifts the requested bit down to position 0: port value 0x05 and channel 2 give 1.
        return ((val >> channel) & 0x1);
    }

    @Override
    public synchronized void setDigitalOutChannel(int channel, int value) {
        byte bit = (byte) (1 << channel);
        // Clearing first lets value 0 turn a bit off: digitalOut 0x05 with channel 2 and value 0
        // becomes 0x01.
        digitalOut &= ~bit;  // clear bit
        if (value != 0) {
            digitalOut |= bit;   // (re)set bit
        }
        setDigitalOutChannelsByte(digitalOut);
    }

    /**
     * Exercises the board: prints the decoded status fields, writes the digital byte given as the
     * first argument, then takes 100 readings of analog channel 0 and prints their average.
     */
    public static void main(String arg[]) {

        DMMIOBoardDriver test = new DMMIOBoardDriver();
        test.init();
        byte status = PCIIOHandler.readByte(test.baseAddress + 0x08);
        System.out.print("status " + status + " : ");
        System.out.print(" STS " + (status >> 7));
        System.out.print(" U/B " + ((status & 0x40) >> 6));
        System.out.print(" S/D " + ((status & 0x20) >> 5));
        System.out.print(" INT " + ((status & 0x10) >> 4));
        System.out.println(" ADC " + (status & 0x0f));
        System.out.println("differential : " + test.isDifferential());
        System.out.println("bipolar : " + test.isBiPolar());
        byte out = Byte.parseByte(arg[0]);
        test.setDigitalOutChannelsByte(out);

        test.setGain(2);
        byte in = test.getDigitalInChannelsByte();
        System.out.println("in byte " + in);

        int nchan = test.getAnalogInChannels();
        // Writes nchan - 1 volts, so 7 or 15, to analog output 0.
        test.setAnalogOutChannel(0, nchan - 1);
        status = PCIIOHandler.readByte(test.baseAddress + 0x08);
        int ntest = 100;
        double sum = 0;
        for (int i = 0; i < ntest; i++) {
            double last = test.getAnalogInChannel(0);
            System.out.println("analog in " + i + " " + last);
            sum += last;
        }
        System.out.println("average " + sum / ntest);
        status = PCIIOHandler.readByte(test.baseAddress + 0x08);
    }
}
