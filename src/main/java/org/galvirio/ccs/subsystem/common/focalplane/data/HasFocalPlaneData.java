package org.galvirio.ccs.subsystem.common.focalplane.data;

/**
 * An agent whose data are organized by focal-plane segments (rafts, REBs, CCDs: paths such as
 * {@code R22/Reb0/...}) says so with the agent property {@link #AGENT_PROPERTY}, its value naming
 * the kind of data.
 */
public interface HasFocalPlaneData {

    String AGENT_PROPERTY = "hasFocalPlaneData";
}
