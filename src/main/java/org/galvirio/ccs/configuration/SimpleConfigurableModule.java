/*
 * A module with three integer settings. Each setting is changed only by its own @ConfigChanger
 * setter, and all three are read back together by the getConfValues command.
 */
package org.galvirio.ccs.configuration;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;

public class SimpleConfigurableModule extends Module {

    private int confVal0;
    private int confVal1;
    private int confVal2;
    
    public SimpleConfigurableModule(String name, int tickMillis, int confVal0, int confVal1, int confVal2) {
        // Name and tick period go to the Module constructor.
        super(name, tickMillis);
        this.confVal0 = confVal0;
        this.confVal1 = confVal1;
        this.confVal2 = confVal2;
    }
    
    @Command(type = Command.CommandType.ACTION, level = 0, description = "")
    public int[] getConfValues(){
        // Builds a new array each call, ordered confVal0, confVal1, confVal2, so callers cannot
        // alter the fields through it.
        return new int[]{confVal0,confVal1,confVal2};
    }

    @ConfigChanger()
    public void setConfVal0(int value) {
        confVal0=value;
    }

    @ConfigChanger()
    public void setConfVal1(int value) {
        confVal1=value;
    }

    @ConfigChanger()
    public void setConfVal2(int value) {
        confVal2=value;
    }

    /**
     * Nothing to set up, since the three values are all set in the constructor.
     */
    @Override
    public void initModule() {        
    }
       
}
