/*
 * Sizes the shared RigState arrays for the purge test rig from the purge test counts of switches,
 * fans, heaters and valves; all state handling is inherited.
 */
package org.galvirio.ccs.subsystem.utility.data;

import org.galvirio.ccs.subsystem.utility.constants.PurgeTestFans;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestHeaters;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestValves;

/** The state of the purge test system, published as "PurgeTestState". */
public class PurgeTestState extends RigState {

    private static final long serialVersionUID = 1L;

    public PurgeTestState() {
        super(PurgeTestSwitches.NUM_SWITCHES, PurgeTestFans.NUM_FANS, PurgeTestHeaters.NUM_HEATERS, PurgeTestValves.NUM_VALVES);
    }
}
