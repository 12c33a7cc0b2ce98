/*
 * Reports a clamp's lock state and temperature from CANopen hardware. isLocked refreshes the
 * filter presence sensor and counts the clamp as locked when its reading lies strictly between
 * valueMin and valueMax. readTemperature reads the ADC input chosen by numOfAnalogInputForTemp,
 * parses it from hexadecimal and converts it to °C. Both adc and the input number must be set
 * through their setters before readTemperature is called.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.state.State;
import org.galvirio.ccs.subsystems.fcs.FilterClampModule;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestError;

public class CanOpenFilterClampModule extends FilterClampModule 
                           {
    CanOpenADC adc;
    int numOfAnalogInputForTemp;
    int valueMin=0;
    /**
     * With these bounds, readings 1 to 299 count as locked, while 0 and 300 do not.
     */
    int valueMax=300;

    @Override
    public boolean isLocked() {
        // The sensor is refreshed first so that both range checks below compare a fresh reading.
        getFilterPresenceSensor().updateValue();
        if ((getFilterPresenceSensor().getValue() > valueMin) &&
           (getFilterPresenceSensor().getValue() < valueMax))
           return true;
        else return false;
    }
    
    
    public CanOpenADC getAdc() {
        return adc;
    }

    public void setAdc(CanOpenADC adc) {
        this.adc = adc;
    }

    public int getNumOfAnalogInputForTemp() {
        return numOfAnalogInputForTemp;
    }

    public void setNumOfAnalogInputForTemp(int numOfAnalogInputForTemp) {
        this.numOfAnalogInputForTemp = numOfAnalogInputForTemp;
    }
    
      
    /**
     * On either caught error the subsystem is put InError and 0 is returned. A caller cannot tell
     * that from a real reading of 0.
     */
    @Override
    public double readTemperature() {
        
        double temp = 0;
        String valueInHexa;
        int value;
        double voltage;
        try 
            {
            valueInHexa = adc.readAnalogInput(numOfAnalogInputForTemp);
            log.debug("Value in HEXA="+valueInHexa);
            // The ADC returns the reading as a base-16 string.
            value = Integer.parseInt(valueInHexa,16);
            // Worked example: hex "2580" parses to 9600, giving 9600 * 0.3125 = 3000 and 3000 / 10
            // - 273.15 = 26.85.
            voltage = value * 0.3125;
            log.debug("Input Value read on the ADC:"+value);
            log.debug("Voltage = "+voltage+" volts");
            // Subtracting 273.15 turns a kelvin figure into °C, so dividing by 10 has to bring the
            // scaled ADC value to kelvin.
            temp = voltage/10 - 273.15;
            
            
        } catch (HardwareNotDetectedException ex) {
            log.error(ex);

            getSubsystem().updateState(State.InError, getName() + " not booted or error in config.");

        } catch (SDORequestError ex) {
            log.error(getName() + " CanOpen Error in reading temperature "+ex.getMessage());
            // Unlike the hardware case, this path logs only the exception's message and not the
            // exception itself.
            getSubsystem().updateState(State.InError, getName() + " CanOpen Error in reading temperature.");
        }
        return temp;
    }
    
    
    
}
