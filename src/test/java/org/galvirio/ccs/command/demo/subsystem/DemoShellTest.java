/*
 * Drives a JLineShell over the Test subsystem's command set. A module name prefixes a command, a
 * bad argument gives a read error, and route C lets module C commands run without a prefix while
 * unprefixed A commands fail.
 */
package org.galvirio.ccs.command.demo.subsystem;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.shell.JLineShell;

/** The shell of JLineDemo over the demo modules, with a route. */
public class DemoShellTest {

    @Test
    public void commandsOfTheModules() {
        JLineShell shell = new JLineShell(new Subsystem("Test").createCommandSet(), "${route}>>>");
        Assert.assertEquals("OK", shell.execute("A CommandInModuleA 3"));
        Assert.assertTrue(shell.execute("A CommandInModuleA three").startsWith("Error: Cannot read"));
        Assert.assertEquals("route: C", shell.execute("route C"));
        Assert.assertEquals("C", shell.execute("CommandInModuleC"));
        Assert.assertTrue(shell.execute("CommandInModuleA 1").startsWith("Error: No command"));
    }
}
