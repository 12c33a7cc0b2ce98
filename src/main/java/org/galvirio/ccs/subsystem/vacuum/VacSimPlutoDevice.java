/*
 * Keeps every switch, switch state, latch and running condition in in-memory arrays and answers
 * the VacPlutoDevice queries from them. Channels always report zero and the PLC always reports
 * active. The command methods at the end write these arrays directly, so a caller can put any
 * switch, latch or condition into a chosen state and then read it back through the overridden
 * getters.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

public class VacSimPlutoDevice extends VacPlutoDevice {

    private static final Logger LOG = Logger.getLogger(VacSimPlutoDevice.class.getName());

    /**
     * Both switch arrays have ten slots, so only switch numbers 0 to 9 are valid; any other number
     * throws ArrayIndexOutOfBoundsException.
     */
    private final boolean[] switches = new boolean[10];
    private final DeviceState[] switchStates = new DeviceState[10];
    /**
     * Each latch has three states: null is clear, true is active and false is latched. The two
     * query methods below split the non-null values between them.
     */
    private final Boolean[] latches = new Boolean[VacSysState.NUM_LATCHES];
    private final boolean[] conditions = new boolean[VacSysState.NUM_CONDITIONS];

    /**
     * Only switches 0 and 1 get a starting state; the other slots stay null, so getSwitchState
     * returns null for them until a set call fills them.
     */
    @Override
    protected void initDevice() {
        // initial states
        switchStates[1] = DeviceState.SHUT;
        switchStates[0] = DeviceState.SHUT;
    }

    protected void initialize() {
        LOG.log(Level.INFO, "Connected to simulated Pluto gateway");
        setOnline(true);
    }

    protected void close() {
        // no close needed
    }

    protected int[] checkChannel(Channel ch) {
        return new int[]{0, 0};
    }

    protected double readChannel(Channel ch) {
        return 0.0;
    }

    @Override
    public Boolean isPLCActive() {
        return true;
    }

    @Override
    public void setSwitch(int sw, boolean on) {
        switches[sw] = on;
        switchStates[sw] = on ? DeviceState.OPEN : DeviceState.SHUT;
    }

    @Override
    public Boolean isSwitchOn(int sw) {
        return switches[sw];
    }

    @Override
    public DeviceState getSwitchState(int sw) {
        return switchStates[sw];
    }

    @Override
    public Boolean isLatchActive(int cond) {
        Boolean latch = latches[cond];
        return latch != null && latch;
    }

    @Override
    public Boolean isLatchLatched(int cond) {
        Boolean latch = latches[cond];
        return latch != null && !latch;
    }

    /**
     * Only a latched entry (false) goes back to null; an active entry (true) or a clear one (null)
     * is left as it is.
     */
    @Override
    public void clearLatch(int cond) {
        Boolean latch = latches[cond];
        latches[cond] = latch != null && !latch ? null : latch;
    }

    @Override
    public Boolean isConditionActive(int cond) {
        return conditions[cond];
    }

    /**
     * Replaces only the reported state, so a switch can show OPEN while isSwitchOn still returns
     * false.
     */
    @Command(type = Command.CommandType.ACTION)
    public void setSwitchState(@Argument(description = "Switch number") int sw,
            @Argument(description = "Device state") DeviceState state) {
        switchStates[sw] = state;
    }

    @Command(type = Command.CommandType.ACTION)
    public void setLatchActive(@Argument(description = "Latched condition number") int cond) {
        latches[cond] = true;
    }

    @Command(type = Command.CommandType.ACTION)
    public void setLatchLatched(@Argument(description = "Latched condition number") int cond) {
        latches[cond] = false;
    }

    @Command(type = Command.CommandType.ACTION)
    public void setCondition(@Argument(description = "Running condition number") int cond,
            @Argument(description = "Condition on state") boolean set) {
        conditions[cond] = set;
    }

}
