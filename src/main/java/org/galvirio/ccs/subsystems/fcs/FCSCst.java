package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Constants of the filter changer.
 */
public class FCSCst {

    /** The filter changer's logger. */
    public static final Logger FCSLOG = Logger.getLogger("org.galvirio.ccs.subsystems.fcs");

    private FCSCst() {
    }
}
