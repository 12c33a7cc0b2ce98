/*
 * Module fixed to the name "B", adding one annotated command with no arguments.
 */
package org.galvirio.ccs.command.demo.subsystem;

import org.galvirio.ccs.command.annotations.Command;

public class ModuleB extends Module {

    public ModuleB() {
        super("B");
    }

    @Command(description = "A command in module B")
    public void CommandInModuleB() {
    }

}
