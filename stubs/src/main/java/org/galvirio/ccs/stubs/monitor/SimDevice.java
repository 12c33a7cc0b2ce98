// Stand-in for a device read by an older monitor (subsystem.monitor; no such device is in the
// tree): its channel readings and output lines kept in memory. "setValue <hwChan> <value>"
// sets what a channel reads (0 until set), and the lines keep what the monitor sets them to.
package org.galvirio.ccs.stubs.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystem.monitor.Device;

public class SimDevice extends Device {

    private final Map<Integer, Double> values = new ConcurrentHashMap<>();
    private volatile int lines;

    @Override
    protected void initialize() {
        fullName = "simulated device " + getName();
        inited = true;
        setOnline(true);
    }

    @Override
    protected void close() {
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        return values.getOrDefault(hwChan, 0.0);
    }

    @Override
    protected void checkHwLine(String name, int line) throws Exception {
        if (line < 0 || line > 31) {
            mon.reportError(name, "line", line);
        }
    }

    @Override
    protected void setHwLine(int line, boolean on) {
        lines = on ? lines | (1 << line) : lines & ~(1 << line);
    }

    @Override
    protected boolean isHwLineSet(int line) {
        return (lines & (1 << line)) != 0;
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets what a channel reads")
    public void setValue(int hwChan, double value) {
        values.put(hwChan, value);
    }

    @Command(type = Command.CommandType.QUERY, description = "Whether an output line is on")
    public boolean isLineOn(int line) {
        return isHwLineSet(line);
    }
}
