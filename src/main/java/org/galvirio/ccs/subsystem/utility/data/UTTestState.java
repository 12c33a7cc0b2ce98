package org.galvirio.ccs.subsystem.utility.data;

import org.galvirio.ccs.subsystem.utility.constants.UTTestFans;
import org.galvirio.ccs.subsystem.utility.constants.UTTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.UTTestValves;

/** The state of the UT test system (no heaters, no VPC control), published as "UTTestState". */
public class UTTestState extends RigState {

    private static final long serialVersionUID = 1L;

    public UTTestState() {
        super(UTTestSwitches.NUM_SWITCHES, UTTestFans.NUM_FANS, 0, UTTestValves.NUM_VALVES);
    }
}
