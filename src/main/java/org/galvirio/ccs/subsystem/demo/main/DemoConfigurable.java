/*
 * Holds demo configuration parameters, marked with the framework's annotations, that can be
 * changed one by one or together. min and max are changed as a pair through the bulk-change
 * interface: validateBulkChange rejects a pair where min exceeds max, and setParameterBulk then
 * assigns whichever of the two values is present.
 */
package org.galvirio.ccs.subsystem.demo.main;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;

public class DemoConfigurable implements ConfigurationBulkChangeHandler{
    @LookupName
    protected String name;
    
    @ConfigurationParameter(isFinal=true)
    protected volatile String info;
    
    @ConfigurationParameter
    protected volatile double doubleValue;
    
    @ConfigurationParameter(maxLength=-1)
    protected final Map<String,Integer> currentParms=new HashMap<>();
    
    @ConfigurationParameter(range = "0..10", units="counts")
    protected volatile int min;
    
    @ConfigurationParameter( units="counts")
    protected volatile int max;


    @Override
    public void validateBulkChange(Map<String, Object> parametersView){
        // Both keys must be present, since a missing key unboxes null here; equal values pass,
        // e.g. min=5, max=5, while min=6, max=5 throws.
        int mi=(Integer)parametersView.get("min");
        int ma=(Integer)parametersView.get("max");
        if (mi>ma){
             throw  new IllegalArgumentException("min must be less than max");
        } 
    }
            

    @Override
    public void setParameterBulk(Map<String, Object> parametersView){
        // An absent key leaves that field unchanged, so a change holding only max keeps the
        // current min.
        Object obj=parametersView.get("min");
        if (obj != null) {
            min=(Integer)obj;
        }
        obj=parametersView.get("max");
        if (obj != null) {
            max=(Integer)obj;
        }
    }
    
    
    @ConfigurationParameterChanger
    public void setCurrentParms(Object currentParms){
        // putAll merges rather than replaces: keys not in the new map keep their old values, and
        // repeated keys take the new value.
        Map<String,Integer> map=(Map)currentParms;
        this.currentParms.putAll(map);
    }


    @ConfigurationParameterChanger
    public void setDoubleValue(double value){
        this.doubleValue=value;
    }
}
