/*
 * Records the most recent subsystem description and configuration profile passed to the
 * deprecation callbacks, so that a caller can read them back through the getters afterward. Each
 * callback overwrites its field, and both fields stay null until their callback first runs.
 */
package org.galvirio.ccs.config.database;

import org.galvirio.ccs.config.ConfigProfile;
import org.galvirio.ccs.config.DeprecationListener;
import org.galvirio.ccs.config.SubsystemDescription;

public class TztDeprecationListener implements DeprecationListener {

   SubsystemDescription lastDeprecatedDescription; 
   ConfigProfile lastConfigProfile;
   
   public SubsystemDescription getLastDeprecatedDescription() {
       return lastDeprecatedDescription;
   }

   public ConfigProfile getLastConfigProfile() {
       return lastConfigProfile;
   }
      
   @Override
    public void subsystemDeprecating(SubsystemDescription description) {
       lastDeprecatedDescription = description;
    }

    @Override
    public void configProfileDeprecating(ConfigProfile profile) {
        lastConfigProfile = profile;
    }
    
}
