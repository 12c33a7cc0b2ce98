package org.galvirio.ccs.localdb.configdb.model;

/** A configuration profile of the configuration database: {@link org.galvirio.ccs.config.ConfigProfile}. */
public interface ConfigProfile extends org.galvirio.ccs.config.ConfigProfile {
}
