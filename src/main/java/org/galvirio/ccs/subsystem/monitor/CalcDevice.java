package org.galvirio.ccs.subsystem.monitor;

/**
 * The device of the monitor's calculated channels: each of them reads the difference of two
 * other channels, named by its subtype as {@code "chanA:chanB"}.
 */
public class CalcDevice extends Device {

    public CalcDevice() {
        fullName = Monitor.CALC_DEVICE_NAME;
    }

    @Override
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) {
        return new int[]{Channel.TYPE_DIFF, 0};
    }

    /** Resolves the channels each calculated channel reads; all channels must be configured. */
    void configChans() {
        for (int id = chanMask.nextSetBit(0); id >= 0; id = chanMask.nextSetBit(id + 1)) {
            mon.getChannel(id).configCalc();
        }
    }

    @Override
    protected void initialize() {
        setOnline(true);
    }

    @Override
    protected void close() {
    }
}
