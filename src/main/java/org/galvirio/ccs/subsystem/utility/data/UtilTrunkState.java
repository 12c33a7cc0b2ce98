package org.galvirio.ccs.subsystem.utility.data;

import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkFans;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkHeaters;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkValves;

/** The state of the utility trunk's fans, heaters, valves and VPC control, published as "UtilTrunkState". */
public class UtilTrunkState extends RigState {

    private static final long serialVersionUID = 1L;

    public UtilTrunkState() {
        super(0, UtilTrunkFans.NUM_FANS, UtilTrunkHeaters.NUM_HEATERS, UtilTrunkValves.NUM_VALVES);
    }
}
