package org.galvirio.ccs.config;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.config.dao.hibernate.HibernateDAO;

/**
 * A configuration database: the descriptions of the subsystems, the profiles of values made
 * for them, and the runs (which profile a subsystem ran, when), with the changes made to a
 * profile in engineering mode. Registering a description or a profile that replaces an active
 * one of the same names deprecates the older one (the listener is told); times are in
 * milliseconds.
 */
public class ConfigurationFacade {

    /** The profiles that a registration of a description registered or found. */
    public static class Profiles {

        private final List<ConfigProfile> registered = new ArrayList<>();

        public List<ConfigProfile> getRegistered() {
            return registered;
        }

        /** Empties the list, and gives it back. */
        public Profiles clear() {
            registered.clear();
            return this;
        }
    }

    private final HibernateDAO dao;
    private DeprecationListener deprecationListener;

    public ConfigurationFacade(HibernateDAO dao) {
        this.dao = dao;
    }

    public void setDeprecationListener(DeprecationListener deprecationListener) {
        this.deprecationListener = deprecationListener;
    }

    public void registerSubsystemDescription(SubsystemDescription description) {
        registerSubsystemDescription(description, new Profiles());
    }

    /**
     * Registers a description with its default profile ({@code :}), unless it or one of the same
     * content is the active one already; the profiles list gets the default profile.
     */
    public synchronized void registerSubsystemDescription(SubsystemDescription description, Profiles profiles) {
        ASubsystemDescription d = (ASubsystemDescription) description;
        ASubsystemDescription active = activeDescription(d.getSubsystemName(), d.getTag());
        if (active != null && (active.getId() == d.getId() || active.sameContentAs(d))) {
            d.setId(active.getId());
            d.setStartDate(active.getStartDate());
            profiles.getRegistered().addAll(dao.query("from AConfigProfile where subsystemDesc.id = ?1 and name = ':' and endDate = 0", active.getId()));
            return;
        }
        long now = System.currentTimeMillis();
        if (active != null) {
            active.setEndDate(now);
            dao.saveOrUpdate(active);
            tellDeprecated(active);
            for (AConfigProfile p : dao.<AConfigProfile>query("from AConfigProfile where subsystemDesc.id = ?1 and endDate = 0", active.getId())) {
                p.setEndDate(now);
                dao.saveOrUpdate(p);
                tellDeprecated(p);
            }
        }
        d.setStartDate(now);
        dao.saveOrUpdate(d);
        ConfigProfile defaultProfile = Factories.createRawConfigProfile(d, "", "");
        registerConfigProfile(defaultProfile);
        profiles.getRegistered().add(defaultProfile);
    }

    /** Registers a profile of a registered description, deprecating the active one of the same name. */
    public synchronized void registerConfigProfile(ConfigProfile profile) {
        AConfigProfile p = (AConfigProfile) profile;
        if (p.getSubsystemDesc().getId() == 0) {
            throw new IllegalArgumentException("The description of " + p + " is not registered");
        }
        long now = System.currentTimeMillis();
        for (AConfigProfile old : dao.<AConfigProfile>query("from AConfigProfile where subsystemName = ?1 and name = ?2 and tag = ?3 and endDate = 0",
                p.getSubsystemName(), p.getName(), p.getTag())) {
            old.setEndDate(now);
            dao.saveOrUpdate(old);
            tellDeprecated(old);
        }
        p.setStartDate(now);
        dao.saveOrUpdate(p);
    }

    /** The profile of the same names registered just before this one, or null. */
    public ConfigProfile getPrevious(ConfigProfile profile) {
        return first(dao.query("from AConfigProfile where subsystemName = ?1 and name = ?2 and tag = ?3 and id < ?4 order by id desc",
                profile.getSubsystemName(), profile.getName(), profile.getTag(), profile.getId()));
    }

    /** The profile of the same names registered just after this one, or null. */
    public ConfigProfile getNext(ConfigProfile profile) {
        return first(dao.query("from AConfigProfile where subsystemName = ?1 and name = ?2 and tag = ?3 and id > ?4 order by id",
                profile.getSubsystemName(), profile.getName(), profile.getTag(), profile.getId()));
    }

    /** The profile of those names that was active at that time, or null. */
    public ConfigProfile getConfigValidAt(String subsystemName, String name, String tag, long date) {
        return first(dao.query("from AConfigProfile where subsystemName = ?1 and name = ?2 and tag = ?3 and startDate <= ?4 and (endDate = 0 or endDate > ?4) order by id desc",
                subsystemName, name, tag, date));
    }

    /** The active description of the subsystem under that tag, or null. */
    public SubsystemDescription getActiveSubsystemDescription(String subsystemName, String tag) {
        return activeDescription(subsystemName, tag);
    }

    /** Records that the subsystem runs the active profile of those names from that time on; ends the run before. */
    public synchronized void registerRun(String subsystemName, String configName, String tag, long startTime) {
        AConfigProfile p = first(dao.query("from AConfigProfile where subsystemName = ?1 and name = ?2 and tag = ?3 and endDate = 0",
                subsystemName, configName, tag));
        if (p == null) {
            throw new IllegalArgumentException("No active profile " + configName + " of " + subsystemName + " with tag " + tag);
        }
        for (ConfigRun r : dao.<ConfigRun>query("from ConfigRun where subsystemName = ?1 and endTime is null", subsystemName)) {
            r.setEndTime(startTime);
            dao.saveOrUpdate(r);
        }
        dao.saveOrUpdate(new ConfigRun(subsystemName, p, startTime));
    }

    /** Ends the run of the profile of those names that the subsystem runs. */
    public synchronized void endRun(String subsystemName, String configName, String tag, long endTime) {
        List<ConfigRun> runs = dao.query("from ConfigRun where subsystemName = ?1 and endTime is null and profile.name = ?2 and profile.tag = ?3",
                subsystemName, configName, tag);
        if (runs.isEmpty()) {
            throw new IllegalArgumentException(subsystemName + " runs no profile " + configName + " with tag " + tag);
        }
        for (ConfigRun r : runs) {
            r.setEndTime(endTime);
            dao.saveOrUpdate(r);
        }
    }

    /** The profile the subsystem ran at that time, or null. */
    public ConfigProfile getConfigRunningAt(String subsystemName, long time) {
        ConfigRun r = runAt(subsystemName, time);
        return r == null ? null : r.getProfile();
    }

    /**
     * The value of a parameter ({@code component//parameter}) at that time: the latest change made
     * to it in engineering mode, else the value of the profile run, else the description's; null
     * if the subsystem ran nothing then.
     */
    public String getActiveValueAt(String subsystemName, String parameterPath, long time) {
        ConfigRun r = runAt(subsystemName, time);
        return r == null ? null : r.getProfile().getValueAt(parameterPath, time);
    }

    /** Records a change of a parameter made from that time on, to an engineering profile. */
    public synchronized void modifyParmDuringEngineering(ConfigProfile profile, String parameterPath, long time, String value) {
        if (!profile.isDirty()) {
            throw new IllegalStateException(profile.getName() + " is not an engineering profile");
        }
        AConfigProfile p = (AConfigProfile) profile;
        p.getSubsystemDesc().fetch(ParameterPath.valueOf(parameterPath)).checkValue(value);
        p.temporaryChangeConfigurationValue(parameterPath, time, value);
        dao.saveOrUpdate(p);
    }

    /** The results of an HQL query. */
    public List<?> simpleHQLRequest(String hql) {
        return dao.query(hql);
    }

    private ConfigRun runAt(String subsystemName, long time) {
        return first(dao.query("from ConfigRun where subsystemName = ?1 and startTime <= ?2 and (endTime is null or endTime > ?2) order by startTime desc",
                subsystemName, time));
    }

    private ASubsystemDescription activeDescription(String subsystemName, String tag) {
        return first(dao.query("from GhostSubsystemDescription where subsystemName = ?1 and tag = ?2 and endDate = 0", subsystemName, tag));
    }

    private static <T> T first(List<T> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    private void tellDeprecated(Object o) {
        if (deprecationListener == null) {
            return;
        }
        if (o instanceof SubsystemDescription) {
            deprecationListener.subsystemDeprecating((SubsystemDescription) o);
        } else {
            deprecationListener.configProfileDeprecating((ConfigProfile) o);
        }
    }
}
