/*
 * Base for a control channel on a device. It keeps a description and a hardware channel number,
 * and gets its monitor and owning device from Device.configure. A subclass supplies the entries
 * for the configuration-value list.
 */
package org.galvirio.ccs.subsystem.monitor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Represents a single control channel of a device.
 */
public abstract class Control extends ConfigurableComponent {

    protected String description;
    protected int hwChan;
    
    protected Device devc;
    protected Monitor mon;
    protected Logger log;
    
    public Control(String desc, int hwChan) {
        this.description = desc;
        this.hwChan = hwChan;
    }
    
    protected void configure(Monitor mon, Device devc) {
        this.mon = mon;
        this.devc = devc;
        log = mon.log;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getHwChan() {
        return hwChan;
    }
    
    /**
     * Builds a new list on each call and lets the subclass append its entries to it.
     */
    public List getConfigValues() {
        List list = new ArrayList();
        addConfigValues(list);
        return list;
    }
    
    public abstract void addConfigValues(List list);
    
}
