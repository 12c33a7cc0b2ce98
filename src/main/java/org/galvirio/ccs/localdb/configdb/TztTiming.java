/*
 * Runs a timing check against the configuration database. It registers a subsystem description and
 * a profile through a ConfigurationFacade backed by a HibernateDAO, then registers a second
 * profile with the same subsystem and name. It then steps from the second profile to its
 * predecessor and forward again. Finally it asks which profile was valid at a time taken between
 * the two registrations. A deprecation listener prints each subsystem or profile the facade
 * reports as deprecating.
 */
package org.galvirio.ccs.localdb.configdb;

import org.galvirio.ccs.localdb.configdb.dao.HibernateDAO;
import org.galvirio.ccs.localdb.configdb.model.ConfigProfile;
import org.galvirio.ccs.localdb.configdb.model.ConfigurationFacade;
import org.galvirio.ccs.localdb.configdb.model.DeprecationListener;
import org.galvirio.ccs.localdb.configdb.model.Factories;
import org.galvirio.ccs.localdb.configdb.model.SubsystemDescription;

public class TztTiming {

    public static void main(String[] args) throws Exception {
        HibernateDAO dao = new HibernateDAO();
        ConfigurationFacade facade = new ConfigurationFacade(dao);
        // The listener is installed before any registration, so deprecation callbacks fired during
        // either registration are printed.
        facade.setDeprecationListener(new DeprecationListener() {

            @Override
            public void subsystemDeprecating(SubsystemDescription subsystem) {
                System.out.println(".........deprecating subsystem description : "+subsystem);
            }

            @Override
            public void configProfileDeprecating(ConfigProfile confProfile) {
                System.out.println(".........deprecating config profile : "+confProfile);
            }
        });

        SubsystemDescription sub = Factories.createRawSubsystemDescription("mySubsystem", "", "dummy string");
        System.out.println("---> registering a subsystem");
        facade.registerSubsystemDescription(sub);
        System.out.println("created subsystem description  : " + sub);

        sub.getId();

        
        System.out.println("---> registering a profile");
        ConfigProfile profile = Factories.createRawConfigProfile(sub, "", "profile1");
        facade.registerConfigProfile(profile);
        System.out.println(" registered profile :"+profile +" --> "+profile.getSubsystemDescription());
        
        System.out.println("Sleeping ....");
        Thread.sleep(1000);
        
        // time1 is taken one second after the first registration and one second before the second,
        // so it lies strictly between them with a margin on each side.
        long time1 = System.currentTimeMillis();
        Thread.sleep(1000);
        
        System.out.println("---> registering same profile");
        // The second profile uses the same subsystem and the same name, "profile1", so the lookups
        // below compare two registrations of one profile name.
        ConfigProfile profile2 = Factories.createRawConfigProfile(sub, "", "profile1");
        System.out.println(" registered profile :"+profile2);
        facade.registerConfigProfile(profile2);
         
        System.out.println("---> getting previous  profile");
        ConfigProfile previous = facade.getPrevious(profile2);
        System.out.println(" previous registered profile :"+previous);
        System.out.println("---> getting next  profile");
        ConfigProfile next = facade.getNext(previous);
        System.out.println(" next registered profile :"+next);
               
        System.out.println("---> getting  a profile at a date");
        // Because time1 falls between the two registrations, this query shows which of them the
        // facade treats as valid at that instant.
        ConfigProfile configAtTime = facade.getConfigValidAt("mySubsystem", "profile1","tag",time1);
        System.out.println(" at date registered profile :"+configAtTime);
               
    }

}
