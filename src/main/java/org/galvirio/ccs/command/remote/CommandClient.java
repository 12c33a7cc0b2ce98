/*
 * Adds no members, so any implementation is simply a CommandSet.
 */
package org.galvirio.ccs.command.remote;

import org.galvirio.ccs.command.CommandSet;

public interface CommandClient extends CommandSet {    
}
