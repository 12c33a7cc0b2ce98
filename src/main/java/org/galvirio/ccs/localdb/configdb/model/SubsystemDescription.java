package org.galvirio.ccs.localdb.configdb.model;

/** A subsystem description of the configuration database: {@link org.galvirio.ccs.config.SubsystemDescription}. */
public interface SubsystemDescription extends org.galvirio.ccs.config.SubsystemDescription {
}
