package org.galvirio.ccs.subsystem.refrig;

import java.util.Map;

/**
 * <code>RefrigTestSim</code> is a simulated refrigeration test configuration.
 */
public class RefrigTestSim extends RefrigTestR2 {
  
  // Extra load temperature rise rate per unit of load power.
  private static final float LOAD_POWER_FCTR = 0.0006667F;
  
  private ChannelSim[] chanDataSim;  // Simulated data for use by simulator.
  private int loadPwrId = -1;        // Channel ID for load power.
  private int loadTmpId = -1;        // Channel ID for load temperature.
  
  private long currTime = System.currentTimeMillis();  // Time of last sensor update.
  
  private double loadFract = 0.6;    // Fraction of the on-power value put out
                                     // in LoadPower when load power is on.
  
  private boolean mainPowerOn;
  private boolean loadPowerOn;
  
  /**
   * A class for rate-controlled chiller sensor.
   */
  public static class ChannelSim extends Channel {
    // Attributes added for use by the chiller simulator:
    float onValue;     // Attributes from configuration, used by chiller sim.
    float onTime;      // seconds to reach onValue.
    float offValue;
    float offTime;     // seconds to reach offValue.
    float endValue;    // End value reached after 'onTime' or 'offTime' elapses.
    float rate;        // Rate of approach to the end value.
    boolean negative;  // Rate is negative: end value is less than current.
    
    public ChannelSim(String desc, String units,
      String loCheck, double limitLo, double deadbandLo,
      String hiCheck, double limitHi, double deadbandHi,
      double onValue, double onTime, double offValue, double offTime)
    {
      super(desc, units, loCheck, limitLo, deadbandLo, hiCheck, limitHi, deadbandHi);
      this.onValue = (float) onValue;
      this.onTime = (float)onTime;
      this.offValue = (float)offValue;
      this.offTime = (float)offTime;
      this.endValue = 0.0F;
      this.rate = 0.0F;
      this.negative = false;
    }
    
    void configure(RefrigTestSim refg, int id) {
      super.configure(refg, id);
    }
    
    void initSensor() {
      if (id == ((RefrigTestSim) refg).loadPwrId) {
        onTime = 0.0F;
        offValue = 0.0F;
        offTime = 0.0F;
      }
      endValue = offValue;
      value = offValue;
      // Uses one mask bit per channel id.
      refg.setOnline(1<<id, true);
    }

    void readSensor(double intvl) {
      value += (rate * intvl);
      if (negative) {
        // Clamping keeps the value from overshooting the end value in the direction of the rate.
        if (value < endValue) {
          value = endValue;
        }
      } else {
        if (value > endValue) {
          value = endValue;
        }
      }
    }
    
    void powerOn() {
      rate = 0.0F;
      if (((RefrigTestSim) refg).mainPowerOn) {
        endValue = onValue;
        // Rate is in units per second. For example, off 20, on -40 and onTime 60 give -1 per
        // second, so negative is set and the value stops at -40.
        if (onTime != 0.0F) rate = (onValue - offValue) / onTime;
      } else {
        endValue = offValue;
        if (offTime != 0.0F) rate = (offValue - onValue) / offTime;
      }
      // A zero ramp time makes the value jump straight to the end value.
      if (rate == 0.0F) value = endValue;
      negative = (rate < 0.0F);
    }
    
    float getOffValue() {return offValue;}
    float getOnValue() {return onValue;}
    float getOnTime() {return onTime;}
    void setEndValue(float value) {endValue = value;}
    void setRate(float value) {rate = value;}
    void setValue(float value) {this.value = value;}
  }
  
  /**
   * Create the chiller simulator.
   *
   * @param name The name of this subsystem.
   * @param tickMillis The number of milliseconds defining a 'quantum' of time.
   * @param configName The name of the chiller configuration.
   */
  public RefrigTestSim(String name, int tickMillis, String configName) {
    super(name, tickMillis, configName);
  }
  
  public void setLoadFract(double fract) {
    loadFract = (float) fract;
    setLoadPower();
  }
  
  public double getLoadFract() {
    return loadFract;
  }
  
  // Sets up the simulated channels and finds the load power and load
  // temperature channels.
  @Override
  void initConfiguration() {

    Map<String, ChannelSim> chanMap = this.getChildren(ChannelSim.class);

    // This flavor of simulator initializes the special 'simulated' channels.
    chanData = new ChannelSim[chanMap.size()];
    // The array is created as ChannelSim[], so this cast always succeeds, and both fields refer to
    // the same array.
    chanDataSim = (ChannelSim[]) chanData;
    
    ChannelSim ch;
    int id = 0;
    // Channel ids follow the map's iteration order.
    for (ChannelSim chan:chanMap.values()) {
      ch = chan;
      ch.configure(this, id);
      if (ch.getName().equals("LoadPower")) {
        loadPwrId = id;
      }
      if (ch.getName().equals("LoadTmp")) {
        loadTmpId = id;
      }
      chanDataSim[id++] = ch;
    }
  }
  
   // Initializes the channel sensor data.
  @Override
  void initSensors() {
    for (ChannelSim ch:chanDataSim) {
      ch.initSensor();
    }
  }
  
   // Advances each channel by the time elapsed since the last update.
  @Override
  void readSensors() {
    long thisTime = System.currentTimeMillis();
    // Converted to seconds to match the per-second rates.
    double intvl = (thisTime - currTime) / 1000.0;
    currTime = thisTime;
    for (ChannelSim ch:chanDataSim) {
      ch.readSensor(intvl);
    }
  }

  // Turns main power on or off.
  @Override
  void setMainPower(boolean on) {
    mainPowerOn = on;
    // Resets the reference time so the new rates apply only from now, not to time elapsed before
    // the switch.
    currTime = System.currentTimeMillis();
    for (ChannelSim ch:chanDataSim) {
      // The load power channel is skipped because setLoadPower sets it directly, scaled by
      // loadFract, instead of ramping it to its full on value.
      if (ch.id != loadPwrId) {
        ch.powerOn();
      }
    }
    setLoadPower();
  }
  
  // Turns load power on or off.
  @Override
  void setLoadPower(boolean on) {
    loadPowerOn = on;
    setLoadPower();
  }
  
  // Applies the current power state and load fraction to the load power
  // channel.
  // Side Effect: with main power on, the load temperature rise rate
  //              increases with the load power.
  void setLoadPower() {
    // Needs channels named LoadPower and LoadTmp; otherwise the id stays -1 and indexing throws.
    ChannelSim pc = chanDataSim[loadPwrId];
    float endValue = 0.0F;
    if (mainPowerOn) {
      if (loadPowerOn) {
        endValue = (float)(loadFract * pc.getOnValue());
      } 
      ChannelSim tc = chanDataSim[loadTmpId];
      if (tc.getOnTime() != 0.0F) {
        // The extra rise is proportional to load power. For example, 150 load power adds about 0.1
        // per second.
        tc.setRate((tc.getOnValue() - tc.getOffValue()) / tc.getOnTime() +
                   LOAD_POWER_FCTR * endValue);
      }
    }
    pc.setEndValue(endValue);
    // Load power has no ramp; it takes its new value at once.
    pc.setValue(endValue);
  }

  // Returns whether main power is on.
  @Override
  boolean isMainPowerOn() {
    return mainPowerOn;
  }

  // Returns whether load power is on.
  @Override
  boolean isLoadPowerOn() {
    return loadPowerOn;
  }

  // The simulator has no display to update.
  @Override
  void setDisplay(int mask, int state) {
  }
}
