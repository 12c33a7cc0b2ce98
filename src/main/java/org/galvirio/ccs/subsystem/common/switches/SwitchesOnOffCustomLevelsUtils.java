package org.galvirio.ccs.subsystem.common.switches;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.messages.CommandRequest;

/**
 * Utility class to check whether a command is compatible with the subsystem
 * access level requirements for a switch on/off command.
 */
public abstract class SwitchesOnOffCustomLevelsUtils {
    
    /**
     * Checks whether the command request associated with a thread on a specific agent is compatible with
     * the custom access levels for turning a specific switch on or off. 
     * @param customLevels Custom levels specification of a subsystem.
     * @param agent Agent which may have a command bound to the current thread.
     * @param switchName The name of the switch to test.
     * @param switchOn The direction to test the switch against.  If true, then the on access level is checked.  If false, then the off is checked.
     * @return True if no custom level applies, if no command is bound to the current thread, or if the
     * agent.getCommandForThisThread().getCommandRequest() is compatible with the access level for the switch and direction.
     */
    public static boolean isCommandRequestCompatibleWithCustomLevel(SwitchesOnOffCustomLevels customLevels, Agent agent, String switchName, boolean switchOn) {        
        // The lookup is keyed on both switch name and direction, so a switch may restrict only
        // turning on or only turning off; a null result for that pair leaves the command
        // unrestricted.
        SwitchesOnOffCustomLevels.SwitchCustomLevel scl = customLevels.getCustomLevelForSwitchPosition(switchName, switchOn);
        // no custom requirement is specified.  Access is always ok.
        if(scl == null) {
            // Only a bound request whose level is below the custom level returns false; an equal
            // level passes, and so does a thread with no command.
            return true;
        }
        
        // a custom level is specified: check it against the command bound to the current thread, if any
        if(agent.getCommandForThisThread() != null) {
            // retrieve the request
            CommandRequest commandRequest = agent.getCommandForThisThread().getCommandRequest();
            // compare its level to the custom level specified.
            return commandRequest.getLevel() >= scl.getCustomLevel();
        }
        
        // no command on the current thread: access is allowed
        return true;
    }
}
