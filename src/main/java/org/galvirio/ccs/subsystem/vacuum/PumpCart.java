/*
 * Runs a one-second agent task that ends a pump or vent run once its end time passes or the target
 * pressure crosses its limit. Commands start a run by switching a relay line on and storing an end
 * time in pumpEnd or ventEnd. They stop a run by zeroing that time and switching the line off.
 * check reads those fields and the limits from the task thread, so they are volatile, and check
 * and the start and stop methods synchronize on the cart. fillState copies the limits, run flags
 * and relay states into the shared vacuum state.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.time.Duration;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20DiscControl;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

/**
 * The pump cart: its pump and its vent valve, on two relay lines ({@code pumpLine},
 * {@code ventLine}) of a MAQ20 discrete module ({@code relays}). It pumps the target volume, whose
 * pressure {@code target} reads, for a number of seconds or, with -1, until the pressure is down
 * to {@code minPumpPressure}; it vents it likewise until the pressure is up to
 * {@code maxVentPressure}. Pumping shuts the vent valve, and venting stops the pump.
 */
public class PumpCart implements HasLifecycle {

    /**
     * The component's name; the check task is named after it with "-check" appended.
     */
    @LookupName
    private String name;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    /**
     * Volatile because a command can change it while the check task is reading it.
     */
    @ConfigurationParameter(category = "Vacuum", units = "Torr", description = "Pressure at which venting stops")
    private volatile double maxVentPressure = 770.0;
    @ConfigurationParameter(category = "Vacuum", units = "Torr", description = "Pressure at which pumping stops")
    private volatile double minPumpPressure = 0.1;

    /**
     * Both relay lines below are channels on this one module, used for switching and for reporting
     * in fillState.
     */
    private Maq20DiscControl relays;
    private int pumpLine, ventLine;
    /**
     * Only target is compared against the limits; pressure is only reported. Either may be null,
     * and a null channel reads as NaN.
     */
    private Channel pressure, target;

    // When pumping or venting ends (ms): 0 when stopped, Long.MAX_VALUE until the pressure limit
    private volatile long pumpEnd, ventEnd;

    @Override
    public void build() {
        // The task is scheduled at build time. Its 1000 ms period means a run stops up to about a
        // second after its end time, so a 5 s pulse lasts roughly 5 to 6 s.
        periodicTaskService.scheduleAgentPeriodicTask(
                new AgentPeriodicTask(name + "-check", this::check).withPeriod(Duration.ofMillis(1000)));
    }

    private synchronized void check() {
        long now = System.currentTimeMillis();
        // With no target, press is NaN and every comparison with it is false. Only the end time
        // can then stop a run, so a -1 run lasts until it is aborted.
        double press = target == null ? Double.NaN : target.getValue();
        try {
            // pumpEnd of 0 means no pump run. Example: with minPumpPressure 0.1, a reading of 0.08
            // stops a 60 s pulse early.
            if (pumpEnd != 0 && (now >= pumpEnd || press <= minPumpPressure)) {
                abortPump();
            }
            // Venting mirrors the pump case: with maxVentPressure 770, a reading of 771 shuts the
            // valve.
            if (ventEnd != 0 && (now >= ventEnd || press >= maxVentPressure)) {
                abortVent();
            }
        } catch (DriverException e) {
            // tried again at the next check
        }
    }

    private static long end(int secs) {
        // Example: secs 30 at now 1,000,000 ms gives 1,030,000. secs 0 gives now, so the next
        // check stops the run. Any negative value gives Long.MAX_VALUE, which the clock never
        // reaches. The 1000L keeps the product in long, since an int 1000 * secs would overflow
        // beyond 2,147,483 s.
        return secs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * secs;
    }

    @Command(type = Command.CommandType.ACTION, description = "Pump until the minimum pressure, or stop pumping")
    public void pumpOn(@Argument(description = "Whether to pump") boolean on) throws DriverException {
        if (on) {
            // A run started this way has no time limit and is bounded only by minPumpPressure.
            pulsePump(-1);
        } else {
            abortPump();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Pump for some seconds (-1: until the minimum pressure)")
    public synchronized void pulsePump(@Argument(description = "Time (s)") int secs) throws DriverException {
        // The vent valve is shut first so pump and valve are never on together; this also zeroes
        // ventEnd so check ignores the old vent run.
        abortVent();
        relays.setLineOn(pumpLine, true);
        // The end time is stored only after the relay switch succeeds, so if setLineOn throws,
        // pumpEnd keeps its previous value.
        pumpEnd = end(secs);
    }

    @Command(type = Command.CommandType.ACTION, description = "Stop pumping")
    public synchronized void abortPump() throws DriverException {
        // Zeroing pumpEnd first marks the run as over for check and fillState.
        pumpEnd = 0;
        relays.setLineOn(pumpLine, false);
    }

    @Command(type = Command.CommandType.ACTION, description = "Vent until the maximum pressure, or shut the vent valve")
    public void openVentValve(@Argument(description = "Whether to vent") boolean on) throws DriverException {
        if (on) {
            pulseVentValve(-1);
        } else {
            abortVent();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Vent for some seconds (-1: until the maximum pressure)")
    public synchronized void pulseVentValve(@Argument(description = "Time (s)") int secs) throws DriverException {
        // Mirrors pulsePump: the pump stops before the valve opens.
        abortPump();
        relays.setLineOn(ventLine, true);
        // Uses the same end-time rules as pumps: -1 lasts until the pressure reaches
        // maxVentPressure.
        ventEnd = end(secs);
    }

    @Command(type = Command.CommandType.ACTION, description = "Stop venting")
    public synchronized void abortVent() throws DriverException {
        ventEnd = 0;
        relays.setLineOn(ventLine, false);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the pressure at which venting stops")
    public void setMaxVentPressure(@Argument(description = "Pressure (Torr)") double value) {
        // check reads the new value on its next tick, so a vent run already under way uses it.
        maxVentPressure = value;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the pressure at which pumping stops")
    public void setMinPumpPressure(@Argument(description = "Pressure (Torr)") double value) {
        minPumpPressure = value;
    }

    /** Puts the cart's pressures, limits and relay states in the vacuum state. */
    void fillState(VacSysState vs) {
        // NaN marks a missing channel, as in check.
        vs.setPCPress(pressure == null ? Double.NaN : pressure.getValue());
        vs.setPCTargetPressure(target == null ? Double.NaN : target.getValue());
        // The source name is empty when there is no target channel.
        vs.setPCTargetPressureSrc(target == null ? "" : target.getName());
        vs.setMaxVentPressure(maxVentPressure);
        vs.setMinPumpPressure(minPumpPressure);
        // Reports 1 while a pump run is armed, timed or open-ended alike.
        vs.setCyclingStatus(pumpEnd != 0 ? 1 : 0);
        vs.setVentingStatus(ventEnd != 0 ? 1 : 0);
        // isLineOn returns a Boolean, and only Boolean.TRUE counts as on, so a null result reads
        // as off.
        vs.setPumpCartPumpingSwitchState(relays.isLineOn(pumpLine) == Boolean.TRUE);
        vs.setPumpCartVentingSwitchState(relays.isLineOn(ventLine) == Boolean.TRUE);
    }
}
