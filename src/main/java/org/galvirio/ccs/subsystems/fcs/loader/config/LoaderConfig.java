package org.galvirio.ccs.subsystems.fcs.loader.config;

import java.io.Serializable;

/**
 * The configuration of a loader, as a loader subsystem of the older generation answers
 * {@code getFullState}; the window only needs to know it has it.
 */
public class LoaderConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
