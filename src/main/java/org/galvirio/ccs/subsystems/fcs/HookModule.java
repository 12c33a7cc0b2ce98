/*
 * Hook mobile-item module: the constructor passes the module name and tick period to
 * MobileItemModule and keeps the given actuator in the public motor field. The four action methods
 * it overrides (completion check, sensor update, start and post action) each throw
 * UnsupportedOperationException, so any such call on a hook ends in that exception.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareException;

public class HookModule extends MobileItemModule {
    /**
     * Public and assigned only in the constructor, so other code may read or replace it directly.
     */
    public Actuator motor;
    /**
     * No null check is made on motor here.
     */
    public HookModule(String moduleName, int aTickMillis, Actuator motor) {
        super(moduleName, aTickMillis);
        this.motor = motor;
    }

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, HardwareException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postAction(FcsEnumerations.MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, HardwareException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
