/*
 * A configurable module holding a fixed otherKey and the settings info, min, max and value. max
 * and value can each be changed through their own checked setter, and the constructor uses those
 * setters too, so the same limits hold from creation on. min has no setter of its own and changes
 * only together with max through setMinMax. setMinMax checks both numbers with the inherited
 * configuration check before storing them, then reports both changes.
 */
package org.galvirio.ccs.configuration;

import java.beans.ConstructorProperties;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.utilities.structs.ViewValue;

public class ConfigureMe extends Module {
    /**
     * Assigned once in the constructor and has no setter.
     */
    private final String otherKey;
    private String info;
    private int min;
    private int max;
    private double value;
    
    /**
     * Names the constructor parameters in order, so bean tools can match named properties to the
     * arguments.
     */
    @ConstructorProperties({"otherKey","info", "min", "max", "value"})
    public ConfigureMe(String otherKey, String info, int min, int max, double value) {
        this.otherKey = otherKey;
        this.info = info;
        this.min = min;
        // max and value go through their setters, so out-of-range arguments make construction
        // throw IllegalArgumentException; min is stored unchecked.
        setMax(max);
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
        
    @ConfigChanger()
    public void setValue(double value) {
        if(value<0){
            throw new IllegalArgumentException("no negative value");
        }
        this.value = value;
    }
    
    @ConfigChanger()
    public void setInfo(String info){
        this.info = info;
    }
    
    @ConfigChanger()
    public void setMax(int max){
        if(max<0){
            throw new IllegalArgumentException("no negative max");
        }
        if(max>2048){
            throw new IllegalArgumentException("no  max > 2048");
        }
        this.max = max;
    }
    
    @ConfigChanger()
    @Command(type= Command.CommandType.CONFIGURATION)
    public synchronized void setMinMax(int min, int max){
        try{
            // Both values are checked before either field is written, so if max fails, min keeps
            // its old value too.
            ViewValue viewValueMin = getCheckedValueFromConfiguration("min", min);
            ViewValue viewValueMax = getCheckedValueFromConfiguration("max", max);
            this.min = min;
            this.max = max;
            notifyChange("min", viewValueMin.getView());
            notifyChange("max", viewValueMax.getView());
        }catch(RuntimeException e){
            throw e;
        }catch(Exception exc){
            throw new IllegalArgumentException(exc);
        }
    }
}
