/*
 * A module with three integer configuration parameters, each declared with range 0..20. One has no
 * category, one is in catA and one in catB, and each has its own changer method. getConfValues,
 * exposed as a command, lets tests read all three current values.
 */
package org.galvirio.ccs.config;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.framework.Module;

public class CategorizedConfigurableModule extends Module {
    @ConfigurationParameter(range = "0..20")
    private int confVal0;
    
    @ConfigurationParameter(range = "0..20", category = "catA")
    private int confVal1;
    
    @ConfigurationParameter(range = "0..20", category = "catB")
    private int confVal2;

    public CategorizedConfigurableModule(String name, int tickMillis, int confVal0, int confVal1, int confVal2) {
        // Name and tick period go to the Module constructor, while the initial values are assigned
        // directly rather than through the changers.
        super(name, tickMillis);
        this.confVal0 = confVal0;
        this.confVal1 = confVal1;
        this.confVal2 = confVal2;
    }
    
    /**
     * Provides way for testing to check configurable parameter values.
     * @return configurable parameter value array
     */
    @Command(type = Command.CommandType.ACTION, level = 0, description = "")
    public int[] getConfValues() {
        // The values come back in the order confVal0, confVal1, confVal2, in a new array on each
        // call.
        return new int[]{confVal0, confVal1, confVal2};
    }

    public void initModule() {
        
    }
    
    @ConfigurationParameterChanger
    public void setConfVal0(int value) {
        confVal0 = value;
    }
    
    @ConfigurationParameterChanger
    public void setConfVal1(int value) {
        confVal1 = value;
    }  
    
    @ConfigurationParameterChanger
    public void setConfVal2(int value) {
        confVal2 = value;
    }  
}
