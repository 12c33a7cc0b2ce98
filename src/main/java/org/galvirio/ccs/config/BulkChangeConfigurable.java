/*
 * A module whose annotated configuration fields change either one at a time through the changer
 * methods or in bulk. validateBulkChange checks a proposed map of values and rejects min above
 * max. setBulkParameter removes the max and min entries itself, writes them to the fields, and
 * returns the map holding the entries left over.
 */
package org.galvirio.ccs.config;

import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.framework.Module;

public class BulkChangeConfigurable extends Module{

    @ConfigurationParameter
    private final String otherKey;
    @ConfigurationParameter
    private String info;
    @ConfigurationParameter
    private int min;
    @ConfigurationParameter
    private int max;
    @ConfigurationParameter
    private double value;
    
    
    public BulkChangeConfigurable(String otherKey, String info, int min, int max, double value){
        super();
        this.otherKey=otherKey;
        this.info=info;
        this.min=min;
        this.max=max;
        // Going through setValue makes the constructor reject a negative initial value too.
        setValue(value);
    }

    public String getOtherKey() {
        return otherKey;
    }

    public String getInfo() {
        return info;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public double getValue() {
        return value;
    }
    
    @ConfigurationParameterChanger
    public void setValue(double value) {
        if(value<0){
            throw new IllegalArgumentException("no negative value");
        }
        this.value = value;
    }

    @ConfigurationParameterChanger
    public void setInfo(String info) {
        this.info = info;
    }

    public void validateBulkChange(Map<String, Object> parametersView) {
        // Both entries are cast to Integer and unboxed, so the map must hold integer values under
        // both keys; a missing key ends in a NullPointerException.
        if((Integer) parametersView.get("min")>(Integer)parametersView.get("max")){
            throw new IllegalArgumentException("min greater than max");
        }
    }

    public Map<String, Object> setBulkParameter(Map<String, Object> parametersView) {
        Object obj = parametersView.remove("max");
        if(obj!=null){
            int theMax=(int )obj;
            // Max is checked before any field is written, and min is handled after it, so a
            // rejected max leaves both max and min unchanged.
            if(theMax>100){
                throw new IllegalArgumentException("some user exception thrown in the setBulkParameter method");
            }
            max=theMax;
        }
        obj = parametersView.remove("min");
        if(obj!=null){
            min=(int) obj;
        }
        return parametersView;
    }
    
}
