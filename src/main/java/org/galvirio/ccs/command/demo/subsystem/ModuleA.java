/*
 * Module named "A" by default, or by a caller-supplied name, adding one command that takes an int
 * argument annotated as moduleA_arg.
 */
package org.galvirio.ccs.command.demo.subsystem;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

public class ModuleA extends Module {

    public ModuleA() {
        super("A");
    }

    public ModuleA(String name) {
        super(name);
    }

    @Command(description = "A command in module A")
    public void CommandInModuleA(@Argument(name = "moduleA_arg") int moduleAArg) {
    }

}
