/*
 * Abstract base that joins the framework Module with the ADCInterface contract, passing name and
 * tick period upward.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.ADCInterface;

public abstract class ADCModule extends Module implements ADCInterface {

    public ADCModule(String name, int tickMillis) {
        super(name, tickMillis);
    }
}
