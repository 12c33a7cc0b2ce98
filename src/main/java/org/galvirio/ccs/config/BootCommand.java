package org.galvirio.ccs.config;

import java.io.Serializable;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;

/**
 * The answer of a boot host to a {@link BootStatus}: what the booting process is to build and
 * run. With no configuration name, the data is the subsystem's description (its default
 * configuration runs); else it is the profile of the configuration to run.
 */
public class BootCommand extends Command {

    private static final long serialVersionUID = 1L;
    private final String subsystemName;
    private final String configName;
    private final String tag;
    private final Serializable configurationData;

    /** A boot command for the booting process named {@code destination} (the origin of its boot status). */
    public BootCommand(String destination, String subsystemName, String configName, String tag, Serializable configurationData) {
        super(destination, 0, "boot", null, null);
        this.subsystemName = subsystemName;
        this.configName = configName;
        this.tag = tag;
        this.configurationData = configurationData;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public String getConfigName() {
        return configName;
    }

    public String getTag() {
        return tag;
    }

    /** A {@link SubsystemDescription} when there is no configuration name, else a {@link ConfigProfile}. */
    public Serializable getConfigurationData() {
        return configurationData;
    }

    /** A boot command is taken by the command listener of the booting process, not run by an agent. */
    @Override
    public Object execute(CommandExecutor executor) throws Exception {
        throw new BadCommandException("A boot command is for a booting process, not for " + destination);
    }
}
