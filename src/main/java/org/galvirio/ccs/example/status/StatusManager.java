package org.galvirio.ccs.example.status;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.state.State;

/** StatusManager des statutes
 * Commandes qui changent l'etat du super module
 */
public class StatusManager extends Module {

    private static final long serialVersionUID = -1025812904376266198L;

    // ----------------------------------------------------------------------
    /**
     * OK command
     */
    public int setStatusOK() {

        // change le status of the super module 
        this.setStateModularSubsystem(State.Ready);
        System.out.println("JMC change status to Ready\n");

        // Returns 1 as the command result once the state is Ready.
        return 1;
    }

    // ----------------------------------------------------------------------
    /**
     * NOK command
     */
    public String setStatusNOK() {

        // change le status of the super module 
        this.setStateModularSubsystem(State.InError, "Engine NOK");
        System.out.println("JMC change status to InError\n");

        // This same success text is returned even though the state is now InError.
        return "La commande est OK";
    }

}
