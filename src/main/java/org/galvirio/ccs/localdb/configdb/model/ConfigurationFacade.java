/*
 * Narrows the inherited profile lookups to the local database's profile type. Each override calls
 * the general facade and casts its answer, so callers need no cast of their own.
 */
package org.galvirio.ccs.localdb.configdb.model;

import org.galvirio.ccs.localdb.configdb.dao.HibernateDAO;

/** {@link org.galvirio.ccs.config.ConfigurationFacade} for the local database's names. */
public class ConfigurationFacade extends org.galvirio.ccs.config.ConfigurationFacade {

    public ConfigurationFacade(HibernateDAO dao) {
        super(dao);
    }

    @Override
    public ConfigProfile getPrevious(org.galvirio.ccs.config.ConfigProfile profile) {
        // A null answer passes the cast as null. A profile not of the local type throws
        // ClassCastException.
        return (ConfigProfile) super.getPrevious(profile);
    }

    @Override
    public ConfigProfile getNext(org.galvirio.ccs.config.ConfigProfile profile) {
        return (ConfigProfile) super.getNext(profile);
    }

    @Override
    public ConfigProfile getConfigValidAt(String subsystemName, String name, String tag, long date) {
        return (ConfigProfile) super.getConfigValidAt(subsystemName, name, tag, date);
    }
}
