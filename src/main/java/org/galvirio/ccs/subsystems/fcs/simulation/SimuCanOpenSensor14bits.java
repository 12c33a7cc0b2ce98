package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenSensor14bits;

/**
 * The purpose of this class is to simulate the voltage measured on 
 * a 14bits analog input of the 8 available on a CanOpen-CBX-AI814 module.
 *
 * 
 */
public class SimuCanOpenSensor14bits extends CanOpenSensor14bits
{

  /**
   * To find routines and components to simulate the sensor value.
   */
  @LookupField(strategy = LookupField.Strategy.TOP)
  protected Subsystem s;
  
  @LookupField(strategy = LookupField.Strategy.TREE)
  protected AgentStateService agentStateService;
  
  /**
   * The carousel clamp this sensor belongs to.
   */
  @LookupField(strategy = LookupField.Strategy.ANCESTORS)
  protected CarouselClamp clamp;
  
  /**
   * Filter holder of the autochanger.
   */
  @LookupField(strategy=LookupField.Strategy.TREE,pathFilter="autochanger")
  protected FilterHolder autochanger;
  
  @LookupField(strategy=LookupField.Strategy.TREE,pathFilter="carousel")
  private Carousel carousel;
  


    /**
     * Create a CanOpen sensor plugged on the given CanCBXAI814 analog module.
     *
     * @param adc The Analog-Digital Converter (ADC) unit mounted at this position.
     * @param numOfAnalogInput the number of the analog input used on the module
     */
    public SimuCanOpenSensor14bits(final CanCBXAI814 adc, final int numOfAnalogInput) {
        super(adc,numOfAnalogInput);
    }
    
    /**
     * Decide if the associated filter's holder is at Standby position.
     * 
     * @return true if and only if the filter holder is at standby position facing the Autochanger Trucks.
     */
    protected boolean isAtStandby() {
        // When no socket is at standby, the result is false.
        CarouselSocket socket = carousel.getSocketAtStandby();
        if (socket==null) {
            return false;
        } else {
            String socketName=socket.getName();
            // Only the last characters of the socket and sensor names are compared, so "socket3"
            // matches any sensor name ending in '3'.
            char numSocket=socketName.charAt(socketName.length()-1);
            char myNum=getName().charAt(name.length()-1);
            return (numSocket==myNum);
        }
    }

}
