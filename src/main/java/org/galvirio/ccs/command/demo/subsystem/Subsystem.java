package org.galvirio.ccs.command.demo.subsystem;

import org.galvirio.ccs.command.CommandSet;
import org.galvirio.ccs.command.LocalCommandSet;

/** A demo subsystem of three modules, A, B and C, whose commands a shell can run. */
public class Subsystem {

    private final String name;
    private final Module[] modules = {new ModuleA(), new ModuleB(), new ModuleC()};

    public Subsystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The commands of the modules, each module a target named by its module name. */
    public CommandSet createCommandSet() {
        LocalCommandSet set = new LocalCommandSet();
        for (Module m : modules) {
            set.add(m.showModuleName(), m);
        }
        return set;
    }
}
