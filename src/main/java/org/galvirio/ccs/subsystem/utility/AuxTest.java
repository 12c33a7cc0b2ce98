package org.galvirio.ccs.subsystem.utility;

import java.time.Duration;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;
import org.galvirio.ccs.subsystem.utility.data.UtilityState;

/**
 * The AuxTest subsystem implementation.
 */
public class AuxTest implements HasLifecycle {
    
    @LookupField(strategy=LookupField.Strategy.TOP)
    Subsystem subsys;
    
    @LookupName private String name;
    @LookupField(strategy=LookupField.Strategy.DESCENDANTS) private FanPIControl fanControl;
    
    @LookupField(strategy=LookupField.Strategy.TREE)    
    private AgentPeriodicTaskService pts;
    
    private static final Logger LOG = Logger.getLogger(AuxTest.class.getName());    
    
    private int ctrlState = 0;
    private double coldTemp;
    private double dutyCycle;
        
    public AuxTest() {
    }
     
    @Override
    public void postInit() {
        subsys.getAgentService(AgentPropertiesService.class).setAgentProperty("auxtestType", AuxTest.class.getCanonicalName());
        // A missing fan control is only a warning; every command checks for null.
        if (fanControl == null) {
            LOG.warning("No fan control available");
        }
    }

    @Override
    public void postStart() {
        LOG.info("AuxTest subsystem started");
    }
    
    public UtilityState getState() {
        return new UtilityState(getTickPeriod(), ctrlState, coldTemp, dutyCycle, fanControl == null ? 0 : fanControl.getGain(), fanControl == null ? 0 : fanControl.getTimeConstant());
    }

    
    /**
     * Get the system state.
     *
     * @return The system state
     */
    @Command(type = CommandType.QUERY, description = "Get the AuxTest system state")
    public UtilityState getSystemState() {
        return getState();
    }

    /**
     * Set the update period.
     *
     * @param value the period in milliseconds
     */
    @Command(type = CommandType.ACTION, description = "Set the update interval")
    public void setUpdatePeriod(
            @Argument(description = "The tick period (ms)") int value
    ) {
        setTickPeriod(value);
        publishState();
    }

    /**
     * Set the fan control state.
     *
     * @param state 1 for manual fan speed, 2 for temperature control; other values stop the loop
     * @throws UtilityException if the fan controller cannot be configured.
     */
    @Command(type = CommandType.ACTION, description = "Set the fan control state")
    public void setControlState(
            @Argument(description = "The control state") int state
    ) throws UtilityException, VacuumException {
        // Asking for the current state does nothing: the loop is not restarted, the speed is not
        // resent and no state is published.
        if (state == ctrlState) {
            return;
        }
        // start/stop control loops
        if (state == 2) {
            // The setpoint is sent before the loop is started, so the loop starts against the
            // current cold temperature.
            if (fanControl != null) {
                fanControl.setTemperature(coldTemp);
                fanControl.startLoop(dutyCycle);
            }
        } else {
            // Any state other than 2 stops the loop. Only state 1 then applies the stored duty
            // cycle, so state 0 leaves the loop stopped and sends no speed.
            if (fanControl != null) {
                fanControl.stopLoop();
                if (state == 1) {
                    fanControl.setSpeed(dutyCycle);
                }
            }
        }
        // The state is recorded even when there is no fan control, so queries show the requested
        // state. If the fan control throws, the state is not changed and nothing is published.
        ctrlState = state;
        publishState();
    }

    /**
     * Set the fan speed.
     *
     * @param duty The manual duty cycle
     */
    @Command(type = CommandType.ACTION, description = "Set the manual fan speed")
    public void setFanSpeed(
            @Argument(description = "The duty cycle") double duty
    ) {
        // The duty cycle is always stored. It reaches the fan only in state 1; otherwise it is
        // used the next time state 1 or 2 is entered.
        dutyCycle = duty;
        if (fanControl != null && ctrlState == 1) {
            fanControl.setSpeed(dutyCycle);
        }
        publishState();
    }

    /**
     * Set the cold temperature.
     *
     * @param temp The cold temperature
     * @throws UtilityException if an error occur.
     */
    @Command(type = CommandType.ACTION, description = "Set the cold temperature")
    public void setColdTemp(
            @Argument(description = "The cold temperature") double temp
    ) throws UtilityException, VacuumException {
        // The temperature is always stored but is sent only while in state 2; otherwise it is used
        // when state 2 is entered.
        coldTemp = temp;
        if (fanControl != null && ctrlState == 2) {
            fanControl.setTemperature(coldTemp);
        }
        publishState();
    }

    /**
     * Set the control loop gain.
     *
     * @param gain The loop gain
     * @throws UtilityException if an error occur.
     */
    @Command(type = CommandType.ACTION, description = "Set the control loop gain")
    public void setGain(
            @Argument(description = "The loop gain") double gain
    ) throws UtilityException, VacuumException {
        // The gain is not kept here. With no fan control this only republishes, and the state
        // reports a gain of 0.
        if (fanControl != null) {
            fanControl.setGain(gain);
        }
        publishState();
    }

    /**
     * Set the control loop time constant.
     *
     * @param time The loop time constant
     * @throws UtilityException if an error occur.
     */
    @Command(type = CommandType.ACTION, description = "Set the control loop time constant")
    public void setTimeConstant(
            @Argument(description = "The loop time constant") double time
    ) throws UtilityException, VacuumException {
        if (fanControl != null) {
            fanControl.setTimeConstant(time);
        }
        publishState();
    }

    // Publish the state
    private void publishState() {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("UtilityState", getState()));
    }

    private void setTickPeriod(long period) {
        pts.setPeriodicTaskPeriod("monitor-publish", Duration.ofMillis(period));
    }

    private int getTickPeriod() {
        // The period is cast to int, so periods longer than Integer.MAX_VALUE ms do not fit.
        return (int) pts.getPeriodicTaskPeriod("monitor-publish").toMillis();
    }
        
}
