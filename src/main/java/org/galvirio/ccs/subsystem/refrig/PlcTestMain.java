/*
 * Exposes a PLUTO PLC, filled in by tree lookup, as a command-driven agent whose 32 test bits live
 * in data areas 0 and 1. Queries read all 32 switches into one word and decode it with
 * InTESTChillerDevice.plcState, while actions write single bits or pulse the reset line in area 2.
 * build schedules a state task on a MonitorTaskControl node that republishes the decoded state on
 * the status bus.
 */
package org.galvirio.ccs.subsystem.refrig;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.common.devices.pluto.PlutoDevice;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcTestState;

/**
 * The chiller PLC test agent: the chiller's PLC on a test stand, a PLUTO PLC whose data areas 0
 * and 1 hold the bits the chiller reads from its PLC (see {@link InTESTChillerDevice}); a test
 * sets the PLC's bits. It publishes its state as "ChillerPlcTestState" at the monitor's
 * publication period.
 */
public class PlcTestMain extends Subsystem implements HasLifecycle {

    public static final String STATE_KEY = "ChillerPlcTestState";
    private static final String STATE_TASK = "plctest-state";
    private static final int RESET_AREA = 2;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private PlutoDevice plc;

    private MonitorTaskControl monitorControl;

    public PlcTestMain() {
        super("plctest", AgentInfo.AgentType.WORKER);
        setAgentProperty("ChillerPlcTest", PlcTestMain.class.getCanonicalName());
    }

    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        monitorControl.scheduleStateTask(STATE_TASK, this::publishState);
    }

    private void publishState() {
        monitorControl.followPublishPeriod();
        publishSubsystemDataOnStatusBus(new KeyValueData(STATE_KEY, getPlcTestState()));
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the state of the PLC under test")
    public ChillerPlcTestState getPlcTestState() {
        // readPlcTestState is handed to plc.readAtOnce as a callback, and its result is returned
        // as is.
        return plc.readAtOnce(this::readPlcTestState);
    }

    private ChillerPlcTestState readPlcTestState() {
        int word = 0;
        // Bit n is switch n % 16 of area n / 16, so bit 21 is switch 5 of area 1 and sets 1 << 21
        // in the word.
        for (int bit = 0; bit < 32; bit++) {
            Boolean on = plc.readSwitch(bit / 16, bit % 16);
            // One unreadable switch ends the scan, and the state then carries null instead of a
            // partially built word.
            if (on == null) {
                return new ChillerPlcTestState(monitorControl.getPublishPeriod(), null);
            }
            word |= on ? 1 << bit : 0;
        }
        return new ChillerPlcTestState(monitorControl.getPublishPeriod(), InTESTChillerDevice.plcState(word));
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a bit of the PLC under test")
    public void setPlcBit(@Argument(description = "Bit number (0 to 31)") int bit,
            @Argument(description = "Whether set") boolean on) throws DriverException {
        // Uses the same mapping as the read, so bit 17 writes switch 1 of area 1.
        plc.writeSwitch(bit / 16, bit % 16, on);
    }

    @Command(type = Command.CommandType.ACTION, description = "Pulse the latch reset line of the PLC")
    public void resetPlcLatches() throws DriverException {
        // Setting then clearing switch 0 of the reset area gives the pulse. If the first write
        // throws, the line is never cleared.
        plc.writeSwitch(RESET_AREA, 0, true);
        plc.writeSwitch(RESET_AREA, 0, false);
    }
}
