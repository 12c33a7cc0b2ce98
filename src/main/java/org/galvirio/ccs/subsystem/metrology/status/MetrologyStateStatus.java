/*
 * Wraps one MetrologyState, fixed at construction, as a status element that exposes it through a
 * getter and a labelled toString.
 */
package org.galvirio.ccs.subsystem.metrology.status;

import org.galvirio.ccs.subsystem.metrology.data.MetrologyState;

/**
 * Status element carrying metrology state data.
 *
 *
 */
public class MetrologyStateStatus
{

    private static final long serialVersionUID = 1728192739910618487L;

    public final static String KEY = "MetrologyStateStatus";
    
    /**
     * Set only by the constructor, which stores a null argument as is.
     */
    private final MetrologyState metrologyState;   

    public MetrologyStateStatus(MetrologyState metrologyState)
    {
        this.metrologyState = metrologyState;
    }
    
    public MetrologyState getMetrologyState()
    {
        return metrologyState;
    }

    @Override
    public String toString()
    {
        // Concatenation prints a null state as "null" rather than throwing.
        return "MetrologyStateStatus :  (" + metrologyState + ")";
    }

}
