package org.galvirio.ccs.subsystem.proxies;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.utilities.beanutils.WrappedException;
import org.galvirio.ccs.utilities.dispatch.ASyncObserver;
import org.galvirio.ccs.utilities.dispatch.ParallelObservable;
import org.galvirio.ccs.utilities.tracers.Tracer;

/**
 * Solution for hardware proxies. Controller communicates text messages via TCP/IP socket. There is a server in background which dynamically 
 * creates a contexts for all connected controllers and store them in a map. 
 * <ul> TcpProxy provides following :
 * <li>provides TCP communication with controllers</li>
 * </ul>
 */
public class TcpProxy extends Module {

    /**
     * Inner storage class. Holds the communication streams of a connected controller and is passed to the observers when the controller registers
     */
    protected class ClientContext {

        String clientName; //fully qualified  hw   
        Socket socket;
        BufferedReader reader;
        BufferedWriter writer;
        int token;

        ClientContext(String clientName, Socket socket, BufferedReader rdr, OutputStream os) {
            try {
                this.clientName = clientName;
                this.socket = socket;
                this.reader = rdr;
                this.writer = new BufferedWriter(new OutputStreamWriter(os, "ISO-8859-1"), 256);
            } catch (UnsupportedEncodingException e) {
                logger.error("context not started", e);
                throw new Error(e);
            }
        }

    }
    static private Logger logger = Logger.getLogger("lsst.ccs.subsystem");
    private int portNumber = 6666; //default
    private Subsystem subsystem;
    private ServerSocket serverSock;
    private Thread serverThread;
    private volatile boolean stopped;
    private ConcurrentHashMap<String, ClientContext> map = new ConcurrentHashMap<String, ClientContext>();
    private ParallelObservable<ClientContext> observable = new ParallelObservable<ClientContext>();

    static {
        assert Tracer.version("$Rev$", TcpProxy.class, "org-lsst-ccs-subsystem-commons");
    }

    /**
     * Returns client's context, containing server-side communication tools
     * @param clientName fully qualified name (with interface) of the client(controller) stored in the map
     * @return Controller context
     */
    protected ClientContext getContextFor(String clientName) {
        return map.get(clientName);
    }

    public void addObserver(ASyncObserver<ClientContext> obs) {
        observable.addObserver(obs);
    }

    public void removeObserver(ASyncObserver<ClientContext> obs) {
        observable.removeObserver(obs);
    }

    private void closeContext(ClientContext ctx) {
        // Closing the socket, not the reader, so a call blocked reading from it does not block this.
        try {
            ctx.socket.close();
        } catch (IOException e) {
            logger.warn("closing socket of " + ctx.clientName, e);
        }
    }

    /**
     * Opens the server socket and starts the thread accepting controller connections.
     */
    @Override
    public void initModule() {
        try {
            serverSock = new ServerSocket(portNumber);
            logger.trace("SERVER STARTED :" + portNumber);
        } catch (IOException ex) {
            logger.error("server not started", ex);
            throw new WrappedException(ex);
        }
        Runnable sr = new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    Socket sock = null;
                    try {
                        sock = serverSock.accept();
                        logger.trace("accept on " + portNumber);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"), 256);
                        String clientNamePlusProtocol = reader.readLine(); // first line: client name followed by the protocol
                        if (clientNamePlusProtocol == null) {
                            sock.close();
                            continue;
                        }
                        String[] words = clientNamePlusProtocol.split(" ");
                        String clientName = words[0];
                        ClientContext context = new ClientContext(clientName, sock, reader, sock.getOutputStream());
                        ClientContext previous = map.put(clientName, context);
                        if (previous != null) {
                            closeContext(previous);
                        }
                        observable.notifyObservers(context);
                        logger.trace("REGISTERED : " + clientName);
                    } catch (IOException ex) {
                        if (sock != null) {
                            try {
                                sock.close();
                            } catch (IOException e) {
                                logger.warn("closing socket", e);
                            }
                        }
                        logger.warn(
                                " unexpected " + ex);
                        if (!stopped) {
                            logger.error("server in TcpProxy module : ", ex);
                        }
                    }
                }
            }
        };
        serverThread = new Thread(sr);
        serverThread.start();
    }

    @Override
    public void stop() { // TODO: syncronize !!
        stopped = true;
        serverThread.interrupt();
        for (Enumeration<ClientContext> e = map.elements(); e.hasMoreElements();) {
            ClientContext ctx = e.nextElement();
            try {
                ctx.reader.close();
                ctx.writer.close();
            } catch (Exception exc) {
                System.out.println("todo: ");
            }
        }
        // what to do with server ?
        // TODO: uggly
        try {
            Thread.currentThread().interrupt();
            getSubsystem().shutdown();
        } catch (Exception exc) {
            logger.error("todo: change this!!!" + exc);
        }
        Thread.currentThread().interrupt();
        System.exit(0);
    }

    /**
     * Checks if client was registered, thus is ready to be controlled
     * @param clientName fully qualified name (with interface) of the client(controller) stored in the map
     * @return true if client contains in map
     */
    @Command(type = Command.CommandType.QUERY, description = "Whether the controller has registered")
    public boolean isReady(String clientName) {
        if (map.get(clientName) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Perform a synchronous call request into registered client controller. Specific to text based protocols 
     * @param clientName fully qualified name (with interface) of the client's controller stored in the map
     * @param args of commads (could be a single command wwithout spaces ). Better use some other method for more control 
     * @return line of response
     */
    @Command(type = Command.CommandType.ACTION, description = "Sends a line to the controller and gives its answer")
    public Object call(String clientName, String args) {
        ClientContext context = map.get(clientName);
        logger.trace(" CALL :" + clientName + " " + args);
        if (context == null) {
            throw new HardwareControlNotReady(clientName);
        }
        if (stopped) {
            throw new IllegalStateException("textTCP module stopped");
        }
        try {
            args = args + "\r\n";
            context.writer.write(args, 0, args.length());
            context.writer.flush();
            String s = context.reader.readLine();
            logger.trace("received response : " + s);
            return s;
        } catch (Exception exc) { // TODO: parse exception for a safe communication
            map.remove(clientName, context);
            closeContext(context);
            throw new WrappedException(" --> removed " + clientName, exc);
        }
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * @param port The portNumber to set.
     */
    public void setPortNumber(int port) {
        this.portNumber = port;
    }
}
