/*
 * Boots the TcpProxy description on a free port, plays a controller over a socket, and checks that
 * the proxy forwards a call to it and returns the reply. The controller registers by sending its
 * name line, and the test waits up to 5 seconds for the proxy to report it ready. A helper thread
 * then reads the forwarded command and answers it with got prefixed. A call to an unregistered
 * name must throw HardwareControlNotReady.
 */
package org.galvirio.ccs.subsystem.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.junit.Test;

/** The proxy as described: a controller registers, then answers a call. */
public class TcpProxyTest extends CcsTestCaseTemplate {

    @Test
    public void registeredControllerAnswersCall() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket is closed right away so the proxy can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Subsystem s = BootUtils.getSubsystemFromFile("TcpProxy", null, genTestName("proxy"));
        TcpProxy proxy = (TcpProxy) s.getComponentLookup().getComponentByPath("proxy");
        // The port is set before startAgent, so the proxy listens on it from the start.
        proxy.setPortNumber(port);
        s.startAgent();
        try (Socket c = new Socket("localhost", port)) {
            PrintWriter out = new PrintWriter(c.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
            // The line ends in CRLF. print needs the explicit flush because the autoflush
            // PrintWriter flushes only on println, printf and format.
            out.print("ctrl1 text\r\n");
            out.flush();
            for (long end = System.currentTimeMillis() + 5000; !proxy.isReady("ctrl1") && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
            assertTrue(proxy.isReady("ctrl1"));
            Thread controller = new Thread(() -> {
                try {
                    // Reads the proxy's forwarded command, READ 1, and answers got READ 1, which
                    // call must return.
                    out.print("got " + in.readLine() + "\r\n");
                    out.flush();
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            });
            controller.start();
            assertEquals("got READ 1", proxy.call("ctrl1", "READ 1"));
            assertThrows(HardwareControlNotReady.class, () -> proxy.call("ctrl2", "READ 1"));
        } finally {
            s.shutdownAgent();
        }
    }
}
