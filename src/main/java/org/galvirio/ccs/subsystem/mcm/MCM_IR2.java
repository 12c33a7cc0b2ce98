/*
 * Configures a GenericMCM for the IR2 minion types: the machine starts in IDLE, and IDLE is the
 * only state given an allowed-command set, which holds every MCMCommand.
 */
package org.galvirio.ccs.subsystem.mcm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.galvirio.ccs.subsystem.mcm.data.MCMIR2Event;
import org.galvirio.ccs.subsystem.mcm.data.MCMIR2State;

/**
 * This variant only sets the initial IDLE state and defines a single DUMMY command.
 */
public class MCM_IR2 extends GenericMCM<MinionIR2, MinionIR2Group, MCMIR2Event, MCMIR2State, MCM_IR2.MCMCommand> {

    public enum MCMCommand {
        DUMMY;
    }
    
    @Override
    protected void initMCM() {
        setState(MCMIR2State.IDLE);
    }

    @Override
    protected void initAllowedTransitions() {
        Set<MCMCommand> s = new HashSet<>();
        // Copying values() keeps IDLE open to any command later added to the enum.
        s.addAll( Arrays.asList(MCMCommand.values()) );
        allowedTransition.put(MCMIR2State.IDLE, s);
    }

    @Override
    protected Class<MCMIR2State> getStateClass() {
        return MCMIR2State.class;
    }
    
}
