/*
 * Holds a module name given at construction and returns it from two @Command methods that differ
 * only in their annotation's level and description.
 */
package org.galvirio.ccs.command.demo.subsystem;

import org.galvirio.ccs.command.annotations.Command;

public class Module {

    private String moduleName;

    public Module(String moduleName) {
        this.moduleName = moduleName;
    }

    @Command(description = "Get module name")
    public String showModuleName() {
        return moduleName;
    }

    @Command(level = 2, description = "ENGINEERING_ADVANCED command that gets the module name")
    public String ENGINEERING_ADVANCEDCommand() {
        return moduleName;
    }
}
