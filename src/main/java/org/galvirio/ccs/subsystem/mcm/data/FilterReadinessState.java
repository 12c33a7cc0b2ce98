/*
 * Two-value readiness state for a filter, where NOT_READY has ordinal 0 and READY has ordinal 1.
 */
package org.galvirio.ccs.subsystem.mcm.data;

import java.io.Serializable;

public enum FilterReadinessState implements Serializable {
    NOT_READY,
    READY;
}
