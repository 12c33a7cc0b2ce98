/*
 * Default temperature reader whose readTemp always returns 0, for subclasses to override.
 */
package org.galvirio.ccs.example.ioc;

import org.galvirio.ccs.framework.Module;

public class AccessTempMod extends Module implements AccessTemp {

    @Override
    public double readTemp() {
        return 0;
    }

}
