/*
 * Wraps a TwisTorr84 driver as a monitored device for a turbo pump. initDevice registers the pump
 * state and the autotuning alert and checks the configuration, and initialize then opens the
 * serial link and pushes the settings to the controller. Channels are checked against the driver's
 * Bool, Numeric and Alpha command enums and read by polling. Each read of the STATUS channel also
 * updates the published TurboState and raises or clears the autotuning alert. Commands start and
 * stop the pump and query status, fault codes, running hours or every readable setting.
 */
package org.galvirio.ccs.subsystem.common.devices.turbopump;

import java.util.logging.Logger;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.twistorr.TwisTorr84;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.alerts.TurboAlerts;
import org.galvirio.ccs.subsystem.common.devices.vacuum.states.TurboState;

public class TwisTorr84Device extends Device
{
    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentStateService stateService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    /**
     * One driver instance per device; it is reopened by each initialize call and closed on
     * failure.
     */
    private final TwisTorr84 turbo = new TwisTorr84();

    /**
     * Counter behind the channel keys handed out by checkChannel; initDevice resets it to 0.
     */
    private Integer chanKey;

    /**
     * Last TurboState taken from a STATUS reading, or null before the first one. It is written in
     * readChannel and read through getTurboState, and volatile makes each write visible to other
     * threads.
     */
    private volatile TurboState lastState;

    @ConfigurationParameter(isFinal = true, description = "serial port")
    protected volatile String devcId;

    @ConfigurationParameter(isFinal = true, description = "true/false for model 304/84 pump")
    protected volatile Boolean model304;

    @ConfigurationParameter(isFinal = true, description = "true/false for low/normal speed")
    protected volatile Boolean lowSpeedMode;

    @ConfigurationParameter(isFinal = true, description = "true/false for water/air cooling")
    protected volatile Boolean waterCooling;

    @ConfigurationParameter(isFinal = true, description = "true/false for manual/auto")
    protected volatile Boolean ventValveByCmnd;

    @ConfigurationParameter(isFinal = true, description = "true/false for continuous/impulse")
    protected volatile Boolean interlockType;

    @ConfigurationParameter(description = "Soft-Start mode <true|false>, settable only if pump is stopped")
    protected volatile Boolean softStartMode;

    @ConfigurationParameter(description = "Active-Stop mode <true|false>, settable only if pump is stopped")
    protected volatile Boolean activeStopMode;

    private static final Logger LOG = Logger.getLogger(TwisTorr84Device.class.getName());

    /**
     * Warning text raised with the autotuning alert when the pump enters AUTOTUNING.
     */
    private static final String autotuneMsg
            = "AStress due to leak, for-pressure too high, gas flow too high, or turbo damage. "
            + "Mitigate within 15 min to avoid FAIL state.";

    // Default rotor freq. control, in Hz.
    private final int rotfreq_set_84 = 1350; // normal rotor-frequency, 84
    private final int rotfreq_set_304 = 1010; // normal rotor-frequency, 304
    private final int rotfreq_low_84 = 1100; // low rotor-frequency, 84
    private final int rotfreq_low_304 = 900; // low rotor-frequency, 304
    private final Boolean gasType_84 = false; //N2=false, Ar=true.

    @Override
    protected void initDevice()
    {
        // The state and the alert are registered before the configuration checks, so both exist
        // even when a parameter is reported missing.
        stateService.registerState(TurboState.class, "Turbo-pump State", this);
        alertService.registerAlert(TurboAlerts.IN_AUTOTUNING.newAlert(path));
        chanKey = 0;

        // Each missing final parameter is reported on its own, so one pass lists every gap rather
        // than only the first.
        if (devcId == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "devcId", "is missing");
        }

        fullName = "TwisTorr84 (" + name + ")";

        if (model304 == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "model304", "is missing");
        }
        if (lowSpeedMode == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "lowSpeedMode", "is missing");
        }
        if (waterCooling == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "waterCooling", "is missing");
        }
        if (ventValveByCmnd == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "ventValveByCmnd", "is missing");
        }
        if (interlockType == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "interlockType", "is missing");
        }
        if (softStartMode == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "softStartMode", "is missing");
        }
        if (activeStopMode == null)
        {
            ErrorUtils.reportConfigError(LOG, name, "activeStopMode", "is missing");
        }
    }

    @Override
    protected void initialize()
    {
        try
        {
            // The link must be open before any read or write; a DriverException from any step
            // below jumps to the catch block.
            turbo.open(devcId);

            //set devices from config. params.
            turbo.writeBool(TwisTorr84.CmndBool.LOW_SPEED, lowSpeedMode);
            // Low-speed and vent-valve settings are written whatever the pump's state, so they are
            // always sent.
            turbo.writeBool(TwisTorr84.CmndBool.VENTVALVE_BY_CMND, ventValveByCmnd);

            int status = turbo.readNumeric(TwisTorr84.CmndNumeric.STATUS);
            // The remaining settings are written only when the decoded status is STOP, since the
            // pump ignores them while running.
            if (TwisTorr84.PumpStatus.decode(status).equals("STOP"))
            {
                turbo.writeBool(TwisTorr84.CmndBool.SOFT_START, softStartMode);
                turbo.writeBool(TwisTorr84.CmndBool.ACTIVE_STOP, activeStopMode);
                turbo.writeBool(TwisTorr84.CmndBool.WATER_COOLING, waterCooling);
                turbo.writeBool(TwisTorr84.CmndBool.INTERLOCK_TYPE, interlockType);
                // Can set several variables only if pump stopped,
                //otherwise set values are ignored by the pump & stay as they were.
                if (!model304)
                {
                    // for 84 pump, set gas type and rotor frequency
                    turbo.writeBool(TwisTorr84.CmndBool.GAS_TYPE_ARGON, gasType_84);
                    turbo.writeNumeric(TwisTorr84.CmndNumeric.ROTFREQ_SET, rotfreq_set_84); //set rotor freq in Hz
                    turbo.writeNumeric(TwisTorr84.CmndNumeric.ROTFREQ_LOW, rotfreq_low_84); //set rotor freq in Hz
                } else
                {
                    turbo.writeNumeric(TwisTorr84.CmndNumeric.ROTFREQ_SET, rotfreq_set_304); //set rotor freq in Hz
                    turbo.writeNumeric(TwisTorr84.CmndNumeric.ROTFREQ_LOW, rotfreq_low_304); //set rotor freq in Hz
                }
            } else //if not stopped
            {
                LOG.info("TurboPump not in Stopped state - \n  SOFT_START, ACTIVE_STOP, and a few other settings cannot be changed");
            }
            //get check params
            boolean as = turbo.readBool(TwisTorr84.CmndBool.ACTIVE_STOP);
            boolean ss = turbo.readBool(TwisTorr84.CmndBool.SOFT_START);

            initSensors();
            // Reached only when every driver call above succeeded, so a partial setup never marks
            // the device online.
            setOnline(true);
            LOG.info("\n Connected to " + fullName);
            LOG.info("Hardware initialized for " + fullName + "\n Active-Stop mode = " + Boolean.toString(as) + ",  Soft-Start mode  = " + Boolean.toString(ss));

        } catch (DriverException e)
        {
            // The error is logged only on the first attempt, so later retries that fail do not
            // repeat it; inited is set true below whether or not the attempt succeeded.
            if (!inited)
            {
                LOG.severe("Error connecting to or initializaing " + fullName + ": " + e);
            }
            // The failed link is closed so the next initialize call can reopen it from scratch.
            close();
        }
        inited = true;
    }

    @Override
    protected void close()
    {
        // Errors while closing are swallowed, so close can be called on a link that failed
        // half-way open.
        try
        {
            turbo.close();
        } catch (DriverException e)
        {
        }
    }

    @ConfigurationParameterChanger(propertyName = "softStartMode")
    public void setSoftStartMode(Boolean value) throws DriverException
    {
        // When online, the value goes to the pump first and the field changes only after the write
        // returns, so a DriverException leaves softStartMode unchanged. A null value is rejected
        // with IllegalArgumentException.
        if (isOnline())
        {
            if (value == null)
            {
                throw new IllegalArgumentException(name + ": improper value for softStartMode, not changed");
            } else
            {
                LOG.info(name + "config. change request: set SOFT_START = " + value);
                turbo.writeBool(TwisTorr84.CmndBool.SOFT_START, value);
                softStartMode = value;
            }
        } else if (value != null)
        {
            softStartMode = value;
        }
    }

    @ConfigurationParameterChanger(propertyName = "activeStopMode")
    public void setActiveStopMode(Boolean value) throws DriverException
    {
        // Same rules as setSoftStartMode: write first and store after, reject null when online,
        // and store without writing when offline.
        if (isOnline())
        {
            if (value == null)
            {
                throw new IllegalArgumentException(name + ": improper value for activeStopMode, not changed");
            } else
            {
                LOG.info(name + "config. change request: set ACTIVE_STOP = " + value);
                turbo.writeBool(TwisTorr84.CmndBool.ACTIVE_STOP, value);
                activeStopMode = value;
            }
        } else if (value != null)
        {
            activeStopMode = value;
        }
    }

    @Command(type = Command.CommandType.ACTION, name = "startTurboPump", description = "Start turbo pump")
    public void startTurboPump() throws DriverException
    {
        // START_STOP is one boolean register: true starts the pump and false stops it.
        turbo.writeBool(TwisTorr84.CmndBool.START_STOP, true);
    }

    @Command(type = Command.CommandType.ACTION, name = "stopTurboPump", description = "Stop turbo pump")
    public void stopTurboPump() throws DriverException
    {
        turbo.writeBool(TwisTorr84.CmndBool.START_STOP, false);
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception
    {
        String type = ch.getTypeStr();
        String subtype = ch.getSubTypeStr();
        String name = ch.getName();
        try
        {
            // valueOf serves only as a check that the subtype names a constant of the matching
            // enum; an unknown name throws IllegalArgumentException, which is caught below.
            switch (type)
            {
                case "Bool":
                    TwisTorr84.CmndBool.valueOf(subtype);
                    break;
                case "Numeric":
                    TwisTorr84.CmndNumeric.valueOf(subtype);
                    break;
                case "Alpha":
                    TwisTorr84.CmndAlpha.valueOf(subtype);
                    break;
                default:
                    ErrorUtils.reportChannelError(LOG, name, "type", type);
                    break;
            }
        } catch (IllegalArgumentException e)
        {
            ErrorUtils.reportChannelError(LOG, name, type + " subtype ", subtype);
        }
        // Keys are handed out in order from 1, so the first channel checked gets {1, 0} and the
        // second {2, 0}, whether or not the checks above reported an error.
        int key = ++chanKey;
        return new int[]
        {
            key, 0
        };
    }

    @Override
    protected double readChannel(Channel ch)
    {
        // The base-class value is the fallback returned when the driver read fails before
        // assigning, or for an Alpha channel.
        double value = super.readChannel(ch);
        String itemType = ch.getTypeStr();
        String item = ch.getSubTypeStr();
        try
        {
            switch (itemType)
            {
                case "Bool":
                    // Booleans become 1.0 or 0.0 so they can be sent as numeric channel values.
                    if (turbo.readBool(TwisTorr84.CmndBool.valueOf(item)))
                    {
                        value = 1;
                    } else
                    {
                        value = 0;
                    }
                    break;
                case "Numeric":
                    value = turbo.readNumeric(TwisTorr84.CmndNumeric.valueOf(item));
                    // The STATUS channel doubles as the state monitor: its raw code is mapped to a
                    // TurboState on every poll.
                    if (item.equals("STATUS"))
                    {
                        int status = (int) Math.round(value);
                        try
                        {
                            TurboState state = TurboState.getState(status);
                            // Work is done only on a change, and lastState starts null, so the
                            // first STATUS read always publishes a state. For example, the
                            // readings NORMAL, AUTOTUNING, AUTOTUNING, NORMAL publish a state
                            // three times, raise WARNING on the second reading and NOMINAL on the
                            // fourth.
                            if (state != lastState)
                            {
                                stateService.updateAgentComponentState(this, state);
                                if (state == TurboState.AUTOTUNING && lastState != TurboState.AUTOTUNING)
                                {
                                    alertService.raiseAlert(TurboAlerts.IN_AUTOTUNING.newAlert(path), AlertState.WARNING, autotuneMsg);
                                }
                                if (state != TurboState.AUTOTUNING && lastState == TurboState.AUTOTUNING)
                                {
                                    alertService.raiseAlert(TurboAlerts.IN_AUTOTUNING.newAlert(path), AlertState.NOMINAL, "out of autotuning state");
                                }
                                lastState = state;
                            }
                        } catch (Exception ex)
                        {
                            LOG.severe(name + " failed to set state, " + ex);
                        }
                    }
                    break;
                case "Alpha":
                    // The text result is dropped; the channel returns the base-class value, so
                    // this read only exercises the link.
                    turbo.readAlpha(TwisTorr84.CmndAlpha.valueOf(item));
                    break;
            }
        } catch (DriverTimeoutException et)
        {
            LOG.severe(name + ": TurboPump timeout reading data " + item + ": " + et);
            setOnline(false);
        } catch (DriverException e)
        {
            LOG.severe(name + ": TurboPump exception reading data " + item + ": " + e);
        }
        return value;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, name = "readTurboStatus", description = "Get pump status, including operating modes and failure")
    public TwisTorr84.PumpStatus readTurboStatus() throws DriverException
    {
        int status = turbo.readNumeric(TwisTorr84.CmndNumeric.STATUS);
        // The raw status integer is decoded into a PumpStatus for the caller.
        return TwisTorr84.PumpStatus.decodeStatus(status);
    }

    @Command(type = Command.CommandType.QUERY, name = "readTurboFailCode", description = "Find reason(s) for failure", level = 0)
    public String readTurboFailCode() throws DriverException
    {
        int errcode = turbo.readNumeric(TwisTorr84.CmndNumeric.ERRCODE);
        // The code is shown in hex before its decoded text, so an errcode of 18 begins "12, ".
        return Integer.toString(errcode, 16) + ", " + TwisTorr84.decodeError(errcode);
    }

    @Command(type = Command.CommandType.QUERY, level = 1, name = "readTurboLife", description = "show TurboPump running-time in hours")
    public String readTurboLife() throws DriverException
    {
        // The pump's running time is reported as a plain count of hours.
        int life = turbo.readNumeric(TwisTorr84.CmndNumeric.PUMP_HOURS); // get pump running-time
        return Integer.toString(life) + " hours";
    }

    @Command(type = Command.CommandType.QUERY, level = 1, name = "readAll", description = "Read all TurboPump controller settings and data")
    public String readAll()
    {
        String table = "Read all turbo-pump settings and data\n\n";
        // boolean (flag) settings
        TwisTorr84.CmndBool[] cmndB = TwisTorr84.CmndBool.values();
        int nB = cmndB.length;
        for (int i = 0; i < nB; ++i)
        {
            table += String.format("\n   %-22s", cmndB[i]);
            try
            {
                boolean respB = turbo.readBool(cmndB[i]);
                table += Boolean.toString(respB);
            } catch (DriverException ex)
            {
                table += ex.getMessage();
            }
        }
        // numeric settings
        table += "\n";
        TwisTorr84.CmndNumeric[] cmndN = TwisTorr84.CmndNumeric.values();
        int nN = cmndN.length;
        for (int i = 0; i < nN; ++i)
        {
            table += String.format("\n   %-22s", cmndN[i]);
            try
            {
                int respN = turbo.readNumeric(cmndN[i]);
                table += Integer.toString(respN);
            } catch (DriverException ex)
            {
                table += ex.getMessage();
            }
        }
        // text (alphanumeric) settings
        table += "\n";
        TwisTorr84.CmndAlpha[] cmndA = TwisTorr84.CmndAlpha.values();
        int nA = cmndA.length;
        for (int i = 0; i < nA; ++i)
        {
            table += String.format("\n   %-22s", cmndA[i]);
            try
            {
                String respA = turbo.readAlpha(cmndA[i]);
                table += respA;
            } catch (DriverException ex)
            {
                table += ex.getMessage();
            }
        }
        return table;
    }

    /**
     * Returns the state cached by the last STATUS channel read without contacting the pump; it is
     * null until a STATUS reading has been mapped.
     */
    public TurboState getTurboState()
    {
        return lastState;
    }

}
