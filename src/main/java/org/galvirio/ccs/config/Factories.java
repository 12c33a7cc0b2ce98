package org.galvirio.ccs.config;

/** Makes descriptions and profiles, not yet registered. */
public class Factories {

    private Factories() {
    }

    /** A description whose data holds no node tree. */
    public static SubsystemDescription createRawSubsystemDescription(String subsystemName, String tag, String configurationData) {
        return new ASubsystemDescription(subsystemName, tag, DataFlavour.NO_TREE, configurationData);
    }

    /** A profile of the description named {@code category:configName}, giving no value of its own. */
    public static ConfigProfile createRawConfigProfile(SubsystemDescription description, String category, String configName) {
        return new AConfigProfile((ASubsystemDescription) description, category + ":" + configName, description.getTag(), "", 0);
    }

    /** A profile of the description, under a name and a tag, made by a user of a level. */
    public static ConfigProfile createConfigProfile(SubsystemDescription description, String configName, String tag, String userName, int level) {
        return new AConfigProfile((ASubsystemDescription) description, configName, tag, userName, level);
    }

    /** A copy of the profile under another name; an engineering copy is dirty. */
    public static ConfigProfile copyProfile(ConfigProfile profile, String name, boolean engineering) {
        AConfigProfile p = (AConfigProfile) profile;
        return new AConfigProfile(p, name, p.getTag(), p.getUserName(), p.getLevel(), engineering);
    }
}
