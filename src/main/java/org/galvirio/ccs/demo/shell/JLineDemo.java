/*
 * Builds a subsystem named Test, wraps its command set in a JLine shell and runs that shell.
 */
package org.galvirio.ccs.demo.shell;

import org.galvirio.ccs.command.demo.subsystem.Subsystem;
import org.galvirio.ccs.shell.JLineShell;

public class JLineDemo {

    public static void main(String[] argv) throws Exception {

        Subsystem sub = new Subsystem("Test");
        // Java passes ${route} as literal text in the prompt.
        JLineShell shell = new JLineShell(sub.createCommandSet(), "${route}>>>");
        shell.run();
    }


}
