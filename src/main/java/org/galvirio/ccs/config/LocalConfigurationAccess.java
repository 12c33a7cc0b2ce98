/*
 * Keeps a subsystem's configuration as a base profile plus a working copy that collects runtime
 * edits. checkForParameterChange validates a value and opens an editing context if none is open.
 * Opening the context copies the base profile into the working profile. notifyParameterChange then
 * records the value in that copy. registerConfiguration makes the copy the new base and writes it
 * to a UTF-8 properties file, while dropModifications resets the working profile from the base.
 * Name and tag queries read the working profile once one exists, and the base profile before that.
 */
package org.galvirio.ccs.config;

import java.io.IOException;
import java.io.PrintWriter;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.framework.ConfigurationAccess;
import org.galvirio.ccs.startup.BootUtils;

public class LocalConfigurationAccess implements ConfigurationAccess {

    private ASubsystemDescription subsystemDescription;
    private AConfigProfile baseProfile;
    private AConfigProfile currentProfile;
    /**
     * Set while edits are pending, from the start of a context until it is registered or dropped;
     * a second start while it is set throws.
     */
    private boolean inEngineeringMode;
    private MessagingFactory fac;

    public LocalConfigurationAccess (ConfigProfile startProfile) {
        baseProfile = (AConfigProfile) startProfile;
        subsystemDescription = baseProfile.getSubsystemDesc();
    }

    @Override
    public String getConfigurationName() {
        return (currentProfile == null ? baseProfile : currentProfile).getName();
    }    
    
    @Override
    public String getTagName() {
        return (currentProfile == null ? baseProfile : currentProfile).getTag();
    }

    @Override
    public synchronized void startNewConfigurationContext() {
        if (inEngineeringMode) {
            throw new IllegalStateException("already in engineering mode");
        }
        inEngineeringMode = true;
        // copy of the baseprofile!
        currentProfile = new AConfigProfile( baseProfile, baseProfile.getName(), baseProfile.getTag(),
                "", 10, true)  ;
    }

    @Override
    public Object checkForParameterChange(String componentName, String parameterName, String value) {
        // The check and the start run under one lock, so two concurrent first changes cannot both
        // try to start a context, which would make one of them throw.
        synchronized (this) {
            if (!inEngineeringMode) {
                startNewConfigurationContext();
            }
        }
        // Built the same way as in notifyParameterChange, so the validated parameter and the
        // stored key share one path.
        ParameterPath paramPath = new ParameterPath (componentName, "", parameterName);
        ParameterDescription pdesc = subsystemDescription.fetch(paramPath);
       if ( pdesc.isNotModifiableAtRuntime()) {
                throw new IllegalStateException(" parameter " + parameterName + " not modifiable at runtime");
        }
        // Only the check result is returned; the value is stored by a separate
        // notifyParameterChange call.
        return pdesc.checkValue(value);
    }

    @Override
    public void notifyParameterChange(String componentName, String parameterName, String value) {
        ParameterPath paramPath = new ParameterPath (componentName, "", parameterName);
        currentProfile.temporaryChangeConfigurationValue(paramPath.toString(), System.currentTimeMillis(), value);
    }

    @Override
    public synchronized void registerConfiguration(String key, String tagName) throws IOException {
        NamesAndTag namesAndTag = new NamesAndTag (subsystemDescription.getSubsystemName(), key, tagName);
        // change the baseProfile to the currentProfile!
        baseProfile = new AConfigProfile(currentProfile, currentProfile.getName(), currentProfile.getTag(),
                "", 10, false)  ;
        // After promotion the working profile is a clone of the new base, so the next edits start
        // from the registered state.
        currentProfile = baseProfile.clone();
        String base = BootUtils.baseNameFromNames(namesAndTag);
            // then persist the configuration
        PrintWriter pw = new PrintWriter(base + ".properties", "UTF-8");
        currentProfile.generateConfigProperties(pw);
        // If opening the file throws, the profiles are already replaced but this flag stays set.
        inEngineeringMode = false;
        pw.flush();
        pw.close();
    }

    @Override
    public void dropModifications() {
        currentProfile = baseProfile.clone();
        inEngineeringMode = false;
    }

    @Override
    public void setMessagingFactory(MessagingFactory fac) {
        this.fac = fac;
    }

}
