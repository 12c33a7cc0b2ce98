/*
 * Monitors and controls a cryocooler through an AvcCooler driver, exposing its readings as monitor
 * channels and its operations as commands. initialize opens the driver with the connection type,
 * serial device and baud rate, pushes the PID gains, and marks the device online; close releases
 * the driver. readChannel maps hardware channels 0 to 7 to temperature, set point, power, shutoff
 * flag, limits and reject temperature, returning NaN when a read fails. Each temperature read also
 * enforces an automatic shutoff: below temp_Min_OFF an ON cooler is switched off, and above
 * temp_Min_ON it is switched back on if an ON mode was last commanded. Temperatures are exchanged
 * with the driver in kelvin and shown in Celsius.
 */
package org.galvirio.ccs.subsystem.common.devices.refrigeration;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.drivers.ametek.AvcCooler;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.common.devices.refrigeration.data.RefrigerationConfig;
import org.galvirio.ccs.subsystem.common.devices.refrigeration.states.CryoDevState;
import org.galvirio.ccs.utilities.logging.Logger;

public class AVCCryoDevice extends Device {

    /**
     * Device path passed to the driver's open call; initDevice reports a configuration error when
     * it is null.
     */
    String serialdev;
    DriverConstants.ConnType connType =
            DriverConstants.ConnType.SERIAL;
    RefrigerationConfig.CryoTelType devType = null;
    /**
     * Copy of devType taken in initialize; getDevType returns this copy, so it stays null until
     * initialize has run.
     */
    private RefrigerationConfig.CryoTelType localdevType = null;
    /**
     * Copy of name taken in initialize and returned by getName, null before then.
     */
    private String localname = null;
    private static final Logger LOG = Logger.getLogger(AVCCryoDevice.class.getName());
    
    String ident;
   
    /**
     * Driver temperatures are in kelvin; for example 100 K reads as -173.15 C, and a 0 K reading
     * becomes -273.15 C.
     */
    double T_OFFSET = 273.15;      // conversion between C and K
    /**
     * Baud rate passed to open together with connType and serialdev.
     */
    int baud = 9600;
    int dataChar = 0;
    
    /**
     * One driver instance shared by initialize, close, every command and every channel read.
     */
    private final AvcCooler AVCDRV = new AvcCooler();
    RefrigerationConfig cfg= new RefrigerationConfig();
    /**
     * Starts as NOTCONFIGURED and becomes OK only after a successful initialize; setState can
     * overwrite it with any state.
     */
    CryoDevState.cryostates cooler_state= CryoDevState.cryostates.NOTCONFIGURED;
    long last_disconnect = 0;

    /**
     * With the defaults the cooler is switched off below -140 C and switched back on above -120 C,
     * leaving a 20 C band where neither check acts.
     */
    @ConfigurationParameter(category = "Limits", units = "Celsius", description = "temperature at which cryotel should be shut off to avoid getting too cold")
    private volatile double temp_Min_OFF =  -140.0 ;

    @ConfigurationParameter(category = "Limits", units = "Celsius", description = "temperature at which the cryotel can be turned back on after auto shut-off")
    private volatile double temp_Min_ON = -120.0 ;
    /**
     * Set true by getTemperature when it switches the cooler off, cleared by an automatic restart
     * or by any setMode call; reported on channel 4 as 1 or 0.
     */
    private boolean auto_shutoff_state = false;
    /**
     * True when the last mode given to setMode contains "ON" in any case; getTemperature restarts
     * the cooler only while this is true.
     */
    private boolean commanded_on = false;
    
    /**
     * The three gains are sent to the driver in initialize and again by their changers while the
     * device is online.
     */
    @ConfigurationParameter(category = "Cryocon", isFinal = false, units = "unitless", description = "proportional parameter")
    protected volatile double p_gain;

    @ConfigurationParameter(category = "Cryocon", isFinal = false, units = "unitless", description = "integral parameter")
    protected volatile double i_gain;

     @ConfigurationParameter(category = "Cryocon", isFinal = false, units = "unitless", description = "derivative parameter")
    protected volatile double d_gain;

    public void initDevice() {
        // A missing device is only reported; initDevice still goes on to set the full name.
        if (serialdev == null) {
            MonitorLogUtils.reportConfigError(LOG, this.name, "serialdev", "not specified");
        }
        this.fullName = "AVCDRV CryoTel device";
    }

    protected void initialize() {
 
          localname = this.name;  /* Retrieve the "local" name  */
          localdevType = this.devType;   /* retrieve the  devType */
       
        try {
            // If open or any gain setting throws, the remaining steps are skipped, so the device
            // stays offline and cooler_state keeps its earlier value.
            AVCDRV.open(connType,serialdev,baud);
            AVCDRV.setProportional(p_gain);
            AVCDRV.setIntegral(i_gain);
            AVCDRV.setDerivative(d_gain);
            
            initSensors();
            this.setOnline(true);
            cooler_state= CryoDevState.cryostates.OK;
            LOG.info("Connected to " + this.fullName + " at " + serialdev + " and name " + this.name);
        } catch (DriverException e) {
            // Only the first failed attempt is logged, because inited is set true afterwards
            // whether or not the connection succeeded.
            if (!inited) {
                LOG.error("Error connecting to " + this.fullName + " at " + serialdev + " and name " + this.name
                        + ": " + e);
            }
        }
        inited = true;
    }


    protected void close() {
        try {
            AVCDRV.close();
        } catch (DriverException e) {
            LOG.error("Error disconnecting from " + this.fullName + ": " + e);
        }
       
    }
    
    /**
     * Channel numbers above 7 are reported as errors, yet every channel gets the same {0, 0}
     * result.
     */
    protected int[] checkChannel(Channel ch) throws Exception {
       
        int hwChan = ch.getHwChan();
        if (hwChan > 7) {
            MonitorLogUtils.reportError(LOG, ch.getPath(), "hwChan", hwChan);
        }
        return new int[]{0,0};
    }
    
    @Override
    protected double readChannel(Channel ch) {
   
        // Starting at NaN means an unknown channel number, or a failed read on channels 1 to 3 and
        // 7, returns NaN.
        double output = Double.NaN;        // output is the final result to return
        int chan = ch.getHwChan();        // chan is the current channel number
        if (chan == 0){
            try {
                output = getTemperature();                
                // Readings below -270 C, about 3 K, are treated as invalid.
                if (output < -270) output = Double.NaN;
            } catch (Exception e) {                
                LOG.error("Error reading Temperature: " + e);
                output = Double.NaN;
            } 
        }
        if (chan == 1) {
            try {                
               output= getSetPoint();
            } catch (Exception e) {                
                LOG.error("Error reading Temperature Set Point: " + e);
            }
        }
         if (chan == 2) {
            try {                
               output= getPower();
            } catch (Exception e) {                
                LOG.error("Error reading Power setting: " + e);
            }
        }
          if (chan == 3) {
            try {                
               output= readPower();
            } catch (Exception e) {                
                LOG.error("Error reading Power: " + e);
            }
        }
        // The boolean flag is turned into a number so it can be monitored like the other channels.
        if (chan == 4) {                          //make an artificial value to keep track of the shutoff state
            try {                
               output= showAuto_shutoff_state()?1:0;
            } catch (Exception e) {                
                LOG.error("Error getting auto shutoff state: " + e);
            }
        }
        // Channels 5 and 6 report the configured limits and need no driver access.
        if (chan == 5){
            output = getTemp_Min_OFF();                    
            }
        if (chan == 6){
            output = getTemp_Min_ON();                    
            }
        
        if (chan == 7) {
            try {                
               output= getRejectTemp();
            } catch (Exception e) {                
                LOG.error("Error getting reject temperature: " + e);
            }
        }
        return output;
    }


    @Command(description = "Reconnect to the cooler")
    public void reconnect()
        {
            // Only marks the device offline; the driver itself is neither closed nor reopened
            // here.
            this.setOnline(false);        
    }

    @Command(description = "Show the product type")
    public String getProduct() throws DriverException {
        return AVCDRV.getProductType();
    }    
    @Command(description = "Show the firmware version")
    public String getVersion() throws DriverException {
        return AVCDRV.getFWVersion();
    }
    @Command(description = "Show the cooler mode")
    public String getMode() throws DriverException {
        return AVCDRV.getMode().toString();
    }
    @Command(description = "Set the cooler mode")
    public void setMode(String mode) throws DriverException {
        // valueOf matches the exact constant name and throws for an unknown one before either flag
        // below is changed.
        AVCDRV.setMode(AvcCooler.Mode.valueOf(mode));
        commanded_on = mode.toUpperCase().contains("ON");
        // Any explicit mode change ends an automatic shutoff, so the flag no longer reflects it.
        auto_shutoff_state = false;
    }

    @Command(description = "Show the target temperature")
    public double getSetPoint() throws DriverException {
        // Example: a set point of 123.15 K from the driver is shown as -150 C.
        return AVCDRV.getTemperature() - T_OFFSET;
    }
    @Command(description = "Set the target temperature")
    public void setSetPoint(double temp) throws DriverException {
        // Example: a target of -150 C is sent to the driver as 123.15 K.
        AVCDRV.setTemperature(temp + T_OFFSET);
    }

    @Command(description = "Get the cooler power")
    public double getPower() throws DriverException {
        // Returns the power setting shown on channel 2, while readPower returns the measured power
        // on channel 3.
        return AVCDRV.getPower();
    }
    @Command(description = "Read the cooler power")
    public double readPower() throws DriverException {
        return AVCDRV.readPower();
    }
    @Command(description = "Set the cooler power")
    public void setPower(double pwr) throws DriverException {
        AVCDRV.setPower(pwr);
    }

    @Command(description = "Show the temperature")
    public double getTemperature() throws DriverException {
    
        double temp = AVCDRV.readTemperature() - T_OFFSET;
         
        // Readings at or below -270 C skip both limit checks and are logged but still returned;
        // readChannel turns them into NaN.
        if (temp > -270) {
            // getMode queries the driver on each check, so a reading can cost up to two extra
            // driver round trips.
            if (temp < temp_Min_OFF && this.getMode().toUpperCase().contains("ON")) {
                AVCDRV.setMode(AvcCooler.Mode.valueOf("OFF"));
                LOG.warning("Cryotel temperature " + temp + " C is below shutoff limit of " + temp_Min_OFF + " C . "
                        + "Cryotel mode set to OFF");
                auto_shutoff_state = true;
            }

            // Example with the defaults: after a shutoff at -141 C, a reading of -119 C with mode
            // OFF and commanded_on true switches the cooler back on. A manual OFF through setMode
            // clears commanded_on and prevents this restart.
            if (temp > temp_Min_ON && this.getMode().toUpperCase().contains("OFF") && commanded_on) {

                LOG.warning("Cryotel temperature " + temp + " C is above turn on limit of " + temp_Min_ON + " C after an auto shutoff. "
                        + "Cryotel mode set to ON");
                AVCDRV.setMode(AvcCooler.Mode.valueOf("ON"));
                auto_shutoff_state = false;
            }
        } else {
            LOG.error("Invalid CryoTel Temperature: " + temp);
        }
                    
        return temp;
    }

    @Command(description = "Set cryo device status")
    public void setState(@Argument(description = "State to set")int istate){
        // istate indexes the enum constants directly; a value outside their range throws
        // ArrayIndexOutOfBoundsException.
        this.cooler_state = CryoDevState.cryostates.values()[istate];
    }
    
    @Command(description = "Show the state of the auto shutoff")
    public boolean showAuto_shutoff_state() {
        return auto_shutoff_state;
    }

    @ConfigurationParameterChanger(propertyName = "p_gain")
    public void setPID_prop( double pid_p) throws DriverException {
        // The gain is stored even while offline, so the next initialize applies it to the driver.
        p_gain = pid_p;
        if (isOnline()){
            AVCDRV.setProportional(p_gain);
        }
    }
    @ConfigurationParameterChanger(propertyName = "i_gain")
    public void setPID_int( double pid_i) throws DriverException {
        i_gain = pid_i;
        if (isOnline()){
            AVCDRV.setIntegral(i_gain);
        }
    }
    @ConfigurationParameterChanger(propertyName = "d_gain")
    public void setPID_deriv( double pid_d) throws DriverException {
        d_gain = pid_d;
        if (isOnline()){
            AVCDRV.setDerivative(d_gain);
        }
    }

    @Command(description = "Set cryo device status")
    public int getState(){
        // Returns the ordinal, the same number setState accepts.
        return this.cooler_state.ordinal();
    }
    
 
    /**
     * Joins the values with ", "; it expects at least one value, since values[0] is read first.
     */
    private static StringBuilder getString (double[] values){
        StringBuilder text = new StringBuilder();
        text.append(values[0]);
        for (int j=1; j<values.length; j++){
            text.append(", ").append(values[j]);
        }
        return text;
    }
    
    @Command(description = "Get serial dev specification")
    public String getSerialdev() {
        return serialdev;
    }

    @Command(description = "Get device identifier")
    public String getIdent() {
        return ident;
    }

 

    @Command(description = "Get cryotel state")
    public CryoDevState.cryostates getCooler_state() {
        return cooler_state;
    }

    @Command(description = "Get temperature at which cryotel will be shutoff automatically.")
    public double getTemp_Min_OFF() {
        return temp_Min_OFF;
    }
    @Command(description = "Set temperature at which cryotel will be shutoff automatically.")
    public String setTemp_Min_OFF(double temp_Min_OFF) {
        // Assigns the limit directly; getTemperature uses the new value on its next read.
        this.temp_Min_OFF = temp_Min_OFF;
        return "This is a configurable value that should be changed via: Ex: CryoTelCryo change temp_Min_OFF -145.";
    }

  
    @Command(description = "Get temperature at which cryotel will be turned on automatically after an automatic shutoff.")
    public double getTemp_Min_ON() {
        return temp_Min_ON;
    }
    @Command(description = "Set temperature at which cryotel will be turned on automatically after an automatic shutoff.")
    public String setTemp_Min_ON(double temp_Min_ON) {
        // Assigns the limit directly; the restart check in getTemperature uses it on its next
        // read.
        this.temp_Min_ON = temp_Min_ON;
        return "This is a configurable value that should be changed via: Ex: CryoTelCryo change temp_Min_ON -120.";
    }

   /**
     * Return name of the device
     */
    @Override
    @Command(description = "Return name of the device")
    public String getName() {
        // Returns the name captured during initialize, not the current name field.
        return this.localname;   // Return the original "local" name 
    }
    
    @Command(description = "Get the most recent error")
    public int getError() throws DriverException {
        return AVCDRV.getError();
    }

    /**
     * @return the reject temperature
     */
    @Command(description = "Get the most recent error")
    public double getRejectTemp() throws DriverException {
        // The driver value is returned without the T_OFFSET conversion used for the other
        // temperatures; channel 7 reports it.
        return AVCDRV.readRejectTemp();
    }
    
 /**
     * Return the devType
     * @return the devType  
     */
    @Command(description = "Return the devType")
    public  RefrigerationConfig.CryoTelType getDevType() {
       // Returns the devType copy taken in initialize.
       return localdevType;
    }
}
