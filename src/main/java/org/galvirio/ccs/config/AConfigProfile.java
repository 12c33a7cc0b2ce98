package org.galvirio.ccs.config;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

/**
 * A configuration profile, as it is made and as a configuration database keeps it. It is active
 * from its registration until a newer profile of the same name replaces it.
 */
@Entity(name = "AConfigProfile")
public class AConfigProfile implements org.galvirio.ccs.localdb.configdb.model.ConfigProfile, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private long id;
    private String name;
    private String tag;
    private String subsystemName;
    @ManyToOne(fetch = FetchType.EAGER)
    private ASubsystemDescription subsystemDesc;
    private String userName;
    private int level;
    private boolean dirty;
    private long startDate;
    /** 0 while the profile is active. */
    private long endDate;
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "profile_id")
    @MapKey(name = "path")
    private Map<String, ParameterConfiguration> parameterConfigurations = new TreeMap<>();

    protected AConfigProfile() {
    }

    public AConfigProfile(ASubsystemDescription description, String name, String tag, String userName, int level) {
        this.subsystemDesc = description;
        this.subsystemName = description.getSubsystemName();
        this.name = name;
        this.tag = tag;
        this.userName = userName;
        this.level = level;
    }

    /**
     * A new profile with the values of another, under a name: an engineering profile takes the
     * other's changes with it, a profile that is not takes the values they ended at.
     */
    public AConfigProfile(AConfigProfile source, String name, String tag, String userName, int level, boolean engineering) {
        this(source.subsystemDesc, name, tag, userName, level);
        this.dirty = engineering;
        source.parameterConfigurations.forEach((k, v) -> parameterConfigurations.put(k, v.copy(engineering)));
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getSubsystemName() {
        return subsystemName;
    }

    @Override
    public SubsystemDescription getSubsystemDescription() {
        return subsystemDesc;
    }

    public ASubsystemDescription getSubsystemDesc() {
        return subsystemDesc;
    }

    public String getUserName() {
        return userName;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public long getStartDate() {
        return startDate;
    }

    void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /** Checks the value against the parameter's description, then sets it. */
    @Override
    public void addParameterConfiguration(String parameterPath, String value) {
        subsystemDesc.fetch(ParameterPath.valueOf(parameterPath)).checkValue(value);
        ParameterConfiguration c = parameterConfigurations.get(parameterPath);
        if (c == null) {
            parameterConfigurations.put(parameterPath, new ParameterConfiguration(parameterPath, value));
        } else {
            c.setValue(value);
        }
    }

    /** Records a change made in engineering mode, in force from its time on. */
    public void temporaryChangeConfigurationValue(String parameterPath, long time, String value) {
        subsystemDesc.fetch(ParameterPath.valueOf(parameterPath));
        parameterConfigurations.computeIfAbsent(parameterPath, p -> new ParameterConfiguration(p, null)).addChange(time, value);
    }

    /** The value in force at that time: the profile's, else the description's. */
    public String getValueAt(String parameterPath, long time) {
        ParameterConfiguration c = parameterConfigurations.get(parameterPath);
        String v = c == null ? null : c.getValueAt(time);
        return v != null ? v : subsystemDesc.fetch(ParameterPath.valueOf(parameterPath)).getParameterBase().getDefaultValue();
    }

    /** The values the profile gives now, by parameter path (those the description gives left out). */
    public Map<String, String> getValues() {
        Map<String, String> out = new TreeMap<>();
        parameterConfigurations.forEach((k, v) -> {
            if (v.getLatestValue() != null) {
                out.put(k, v.getLatestValue());
            }
        });
        return out;
    }

    /** A copy, not registered, with the same values and changes. */
    @Override
    public AConfigProfile clone() {
        AConfigProfile c = new AConfigProfile(subsystemDesc, name, tag, userName, level);
        c.dirty = dirty;
        parameterConfigurations.forEach((k, v) -> c.parameterConfigurations.put(k, v.copy(true)));
        return c;
    }

    /** Writes the values the profile gives now, as a properties file. */
    public void generateConfigProperties(PrintWriter writer) throws IOException {
        Properties p = new Properties();
        p.putAll(getValues());
        p.store(writer, "configuration " + name + " of " + subsystemName + ", tag " + tag);
    }

    @Override
    public String toString() {
        return "ConfigProfile{" + subsystemName + " " + name + ", tag " + tag + ", id " + id + (dirty ? ", engineering" : "") + ", " + getValues() + "}";
    }
}
