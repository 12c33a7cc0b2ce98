// Stand-in for the module of a subsystem that runs an older monitor (subsystem.monitor.Monitor;
// the subsystems that had one are not in the tree). The devices, channels, alarms and lines
// below it in the description make up the monitor, which reads and checks them every second
// from the start; each tick publishes the channel values (and, the first time, the monitor's
// state and limits), and an alarm's trip and reset reach the bus as the subsystem's alarm.
package org.galvirio.ccs.stubs.monitor;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.monitor.Alarm;
import org.galvirio.ccs.subsystem.monitor.Monitor;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;

public class MonitorModule extends Module implements Monitor.AlarmHandler {

    private static final long serialVersionUID = 1L;

    private transient Monitor mon;
    private transient boolean running;

    @Override
    public void initModule() {
        mon = new Monitor(this, this, log);
        mon.initConfiguration();
        mon.initSensors();
        mon.start();
    }

    @Override
    public void tick() {
        if (!running) {
            mon.publishState();
            mon.publishLimits();
            running = true;
        }
        mon.publishData();
    }

    @Override
    public void processAlarm(int event, int parm) {
        if (event == Alarm.EVENT_TRIP) {
            getSubsystem().broadcastAlarm("alarm " + parm + " tripped");
        } else if (event == Alarm.EVENT_RESET) {
            getSubsystem().broadcastAlarmClear("alarm " + parm + " reset");
        } else {
            log.info("alarm " + parm + " back within its limit, not yet past its deadband");
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "The channels, their limits and values, and the monitor's state")
    public MonitorFullState getFullState() {
        return mon.getFullState();
    }
}
