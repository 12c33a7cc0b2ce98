/*
 * Test helper that sends a command to a named destination over the messaging bus and blocks for
 * the reply, or calls a method on a Configurable by reflection. Any exception fails the test with
 * a JUnit assertion unless it is an instance of the expected class. The constructor opens bus
 * access under a generated agent name, and shutdown releases it.
 */
package org.galvirio.ccs.testutils;

import java.lang.reflect.Method;

import org.junit.Assert;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.framework.Configurable;
import org.galvirio.ccs.utilities.tracers.Names;

public class CommandSender {

    private final SynchronousCommandAgent syncAgent;
    private final MessagingFactory fac;

    public CommandSender() {
        fac = MessagingFactory.getInstance().forSubsystem(Names.almostUniqueAgentName("cmdSender"));
        syncAgent = new SynchronousCommandAgent(fac);
    }

    public <T extends Throwable> Object executeCommand(Class<T> expEx, String dest, String cmdName, Object... args) {
        Object returnVal = null;
        try {
            returnVal = syncAgent.invoke(new ModuleInvokerCommand(dest, cmdName, args), 10000);
        } catch (Exception e) {
            // This passes only when expEx is non-null and matches. An expected exception is
            // swallowed, so the caller gets null.
            Assert.assertTrue("Unexpected exception at command execution : " + cmdName + " : " + e, (expEx != null) && (expEx.isInstance(e)));
        }
        return returnVal;
    }

    public Object executeCommand(String dest, String cmdName, Object... args) {
        // A null expected class makes any exception fail the test.
        return executeCommand(null, dest, cmdName, args);
    }

    public <T extends Throwable> Object executeMethod(Class<T> expEx, Configurable c, Method m, Object... args) {
        Object res = null;
        try {
            res = m.invoke(c, args);
        } catch (Exception e) {
            // Method.invoke wraps exceptions thrown by the method in InvocationTargetException, so
            // expEx is matched against that wrapper, not the method's own exception.
            Assert.assertTrue("Unexpected exception at command execution : " + m.getName() + " : " + e, (expEx != null) && (expEx.isInstance(e)));
        }
        return res;
    }

    public void shutdown() {
        fac.shutdownBusAccess();
    }
}
