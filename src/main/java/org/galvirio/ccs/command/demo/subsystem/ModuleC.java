/*
 * Module fixed to the name "C", whose level-0 command returns the name through the inherited
 * getter.
 */
package org.galvirio.ccs.command.demo.subsystem;

import org.galvirio.ccs.command.annotations.Command;

public class ModuleC extends Module {

    public ModuleC() {
        super("C");
    }

    @Command(description = "A low level command in module C", level = 0 )
    public String CommandInModuleC() {
        return showModuleName();
    }

}
