package org.galvirio.ccs.config;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/** A subsystem running one profile, from a time on, until a time or until it runs another. */
@Entity
public class ConfigRun {

    @Id
    @GeneratedValue
    private long id;
    private String subsystemName;
    @ManyToOne(fetch = FetchType.EAGER)
    private AConfigProfile profile;
    private long startTime;
    /** Null while the run goes on. */
    private Long endTime;

    protected ConfigRun() {
    }

    ConfigRun(String subsystemName, AConfigProfile profile, long startTime) {
        this.subsystemName = subsystemName;
        this.profile = profile;
        this.startTime = startTime;
    }

    public AConfigProfile getProfile() {
        return profile;
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
