/*
 * Holds a subsystem's description as one persisted entity: name, tag, data flavour, the
 * configuration data, and the parameter descriptions keyed by simple name. ConfigurationFacade
 * sets the id and the start and end dates through the package-private setters when it registers or
 * replaces a description. It uses sameContentAs to decide whether a new description only repeats
 * the active one.
 */
package org.galvirio.ccs.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

/**
 * A subsystem description, as it is built and as a configuration database keeps it (under the
 * entity name {@code GhostSubsystemDescription}: what stays of a subsystem once it is gone). It
 * is active from its registration until a newer description of the same subsystem and tag
 * replaces it.
 */
@Entity(name = "GhostSubsystemDescription")
public class ASubsystemDescription implements org.galvirio.ccs.localdb.configdb.model.SubsystemDescription, Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private long id;
    private String subsystemName;
    private String tag;
    private long startDate;
    /** 0 while the description is active. */
    private long endDate;
    @Enumerated(EnumType.STRING)
    private DataFlavour dataFlavour;
    /**
     * The configuration data is stored as a large object, with a column length of 16 MiB.
     */
    @Lob
    @Column(length = 16 * 1024 * 1024)
    private Serializable configurationData;
    /**
     * Parameter descriptions load with the description and are saved with it. They are keyed by
     * their simpleName property, and the TreeMap keeps them sorted by that name.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "description_id")
    @MapKey(name = "simpleName")
    private Map<String, ParameterDescription> paramDescriptions = new TreeMap<>();

    /**
     * No-argument constructor for the persistence provider.
     */
    protected ASubsystemDescription() {
    }

    public ASubsystemDescription(String subsystemName, String tag, DataFlavour dataFlavour, Serializable configurationData) {
        this.subsystemName = subsystemName;
        // A null tag becomes the empty string, so tag queries and the tag comparison in
        // sameContentAs never see null.
        this.tag = tag == null ? "" : tag;
        this.dataFlavour = dataFlavour;
        this.configurationData = configurationData;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The facade copies the active description's id here when registering a same-content one, so
     * this object then stands for the registered row.
     */
    void setId(long id) {
        this.id = id;
    }

    @Override
    public String getSubsystemName() {
        return subsystemName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public DataFlavour getDataFlavour() {
        return dataFlavour;
    }

    @Override
    public Serializable getConfigurationData() {
        return configurationData;
    }

    @Override
    public Map<String, ParameterDescription> getParamDescriptionMap() {
        // Read-only view; additions go through addParameterDescription, which replaces any entry
        // with the same simple name.
        return Collections.unmodifiableMap(paramDescriptions);
    }

    public void addParameterDescription(ParameterDescription description) {
        paramDescriptions.put(description.getSimpleName(), description);
    }

    /** The description of the parameter at that path; throws IllegalArgumentException if there is none. */
    public ParameterDescription fetch(ParameterPath path) {
        // The lookup uses the path's text form, so keys must match ParameterPath.toString().
        ParameterDescription d = paramDescriptions.get(path.toString());
        if (d == null) {
            throw new IllegalArgumentException("No parameter " + path + " in the description of " + subsystemName);
        }
        return d;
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

    /**
     * The facade sets this to the time a newer description replaces this one; queries for the
     * active description look for endDate = 0.
     */
    void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /** Same subsystem, tag, data and parameter descriptions. */
    boolean sameContentAs(ASubsystemDescription o) {
        // Data is compared by its String.valueOf text, so two objects with equal toString count as
        // the same, and null compares as "null".
        if (!subsystemName.equals(o.subsystemName) || !tag.equals(o.tag) || dataFlavour != o.dataFlavour
                || !String.valueOf(configurationData).equals(String.valueOf(o.configurationData))
                || !paramDescriptions.keySet().equals(o.paramDescriptions.keySet())) {
            return false;
        }
        // Key sets are already equal, so each parameter is compared with its namesake.
        return paramDescriptions.values().stream().allMatch(p -> p.sameAs(o.paramDescriptions.get(p.getSimpleName())));
    }

    @Override
    public String toString() {
        return "SubsystemDescription{" + subsystemName + ", tag " + tag + ", id " + id + ", " + paramDescriptions.size() + " parameters}";
    }
}
