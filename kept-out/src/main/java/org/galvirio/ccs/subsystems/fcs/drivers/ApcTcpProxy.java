/*
 * Runs a line-based TCP server for hardware clients and sends them text commands by client name.
 * initModule binds the server socket and starts a thread that accepts connections. That thread
 * reads each client's first line to get its name, stores a ClientContext in a shared concurrent
 * map and notifies the registered observers. call and readFromSocket look clients up in that map,
 * so a client must have connected before either is used, and a failed exchange drops the client
 * from the map. stop clears the accept loop, closes every client's streams and then shuts down the
 * subsystem and the process.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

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
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.proxies.HardwareControlNotReady;
import org.galvirio.ccs.utilities.beanutils.WrappedException;
import org.galvirio.ccs.utilities.dispatch.ASyncObserver;
import org.galvirio.ccs.utilities.dispatch.ParallelObservable;

/**
 * Text TCP server to which the hardware clients connect; commands are sent
 * to a client and its responses are read back line by line.
 */
public class ApcTcpProxy extends Module {
    private static Logger logger = Logger.getLogger("lsst.ccs.subsystem");
    
    /**
     * Read only in initModule, so setPortNumber takes effect only when called before it.
     */
    private int portNumber = 50000;
    private Subsystem subsystem;
    
    private ServerSocket serverSock;
    
    private Thread serverThread;
    private volatile boolean stopped;

    //a client context for each connected client
    protected class ClientContext {
        /**
         * Reuses the reader that already consumed the name line, so input buffered during
         * registration is still there for later reads.
         */
        ClientContext (String aClientName,  BufferedReader aReader, OutputStream aStream) {
                try {
                clientName = aClientName;
                writer = new BufferedWriter(new OutputStreamWriter(aStream,"ISO-8859-1"),256);
                reader = aReader;
                }
                 catch (UnsupportedEncodingException ex) {
                    // Every Java platform must support ISO-8859-1, so this branch is not expected
                    // to run; the Error it throws is not caught by the accept loop's IOException
                    // handlers.
                    logger.error("context not started",ex);
                      throw new Error(ex);
                }
        }
        String clientName;
        BufferedReader reader;
        BufferedWriter writer;
        int token;
    }

    //A map of the connected clients, keyed by the name each client sends first
    private ConcurrentHashMap<String,ClientContext> map = new ConcurrentHashMap<>();
    //Contexts to be notified when a client has connected
    private ParallelObservable<ClientContext> observable = new ParallelObservable<>();


    protected ClientContext getContextFor(String clientName) {
        return map.get(clientName);
        }

    public void addObserver(ASyncObserver<ClientContext> observer) {
            observable.addObserver(observer);
    }

    public void removeObserver(ASyncObserver<ClientContext> observer) {
            observable.removeObserver(observer);
    }
    
    @Override
    public void initModule() {
          try {
        // A bind failure is logged and rethrown wrapped, so no server thread is started.
        serverSock = new ServerSocket(portNumber);
        logger.trace("SERVER STARTED :"+portNumber);
      } catch (IOException e) {

        logger.error("server not started",e);
          throw new WrappedException(e); 
      }
    
    
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            // stopped is volatile, so a value set by stop() on another thread is seen at the next
            // check.
            while (stopped == false) {
                try {
                    Socket sock = serverSock.accept();
                    try {
                    logger.trace("accept on "+portNumber);
                    BufferedReader aReader = new BufferedReader(new InputStreamReader(sock.getInputStream(),"ISO-8859-1"),256);
                    //first line sent by the client: its name followed by its protocol
                    String nameAndProtocol=aReader.readLine();
                    // A null first line means the client closed before naming itself, so its
                    // socket is closed and the loop waits for the next connection.
                    if (nameAndProtocol == null) {
                        sock.close();
                        continue;
                    }
                    // Only the first space-separated word is kept as the key; for "board1 proto"
                    // the key is "board1" and the protocol word is ignored.
                    String[] words=nameAndProtocol.split(" ");
                    String name=words[0];
                    ClientContext context = new ClientContext(name,aReader,sock.getOutputStream());

                    // A client reconnecting under the same name replaces its earlier entry, and
                    // the replaced streams are closed; failures there are only logged.
                    ClientContext old = map.put(name,context);
                    if (old != null) {
                        try {
                            old.reader.close();
                            old.writer.close();
                        } catch (IOException exOld) {
                            logger.warn("closing replaced client "+exOld);
                        }
                    }
                    // Observers are notified after the put, so they can already reach the context
                    // through getContextFor or call.
                    observable.notifyObservers(context);
                    logger.trace("REGISTERED : "+name);
                    } catch (IOException exReg) {
                        // Closes this socket and rethrows to the outer handler, which logs the
                        // failure and keeps the loop accepting.
                        sock.close();
                        throw exReg;
                    }
                }
                catch (IOException ex) {
                    logger.warn(" unexpected "+ex);
                    if(!stopped) {
                        logger.error("server in TcpProxy module : ", ex);
                    }
                }
            }
            }
        };
        serverThread = new Thread(runnable);
        serverThread.start();
        
     
    }

    @Override
    public void stop() {
        // Set first so that call and readFromSocket refuse new exchanges with
        // IllegalStateException.
        stopped = true;
        serverThread.interrupt();
            
        // The map's enumeration stays valid if the accept thread adds or removes entries during
        // this loop; the closed contexts stay in the map.
        Enumeration<ClientContext> enumCtx=map.elements();
        while (enumCtx.hasMoreElements()) {
            ClientContext context=enumCtx.nextElement();
            try {
                context.reader.close();
                context.writer.close();
            }
            catch (Exception ex) {System.out.println("todo: ");}
            }
        try{
        Thread.currentThread().interrupt();
        getSubsystem().shutdown();
        }
        catch (Exception exc) {logger.error("todo: change this!!!"+exc);}

        Thread.currentThread().interrupt();
        // System.exit(0) ends the JVM, so a caller of stop() does not continue after it.
        System.exit(0);
       
    }

    /**
     * True only when a context is registered under the name; it does not test that the connection
     * still works.
     */
    public boolean isReady(String clientName) {
        ClientContext context = map.get(clientName);
        if (context != null) {
            return true;
            }
        else 
            return false;
    }


    /**
     * Sends one command and blocks until one reply line arrives; a null reply means the client
     * closed its stream.
     */
    public Object call(String clientName, String command) {
        ClientContext context = map.get(clientName);
        logger.trace(" CALL :"+clientName+" "+command);
        if(context == null) {
            throw new HardwareControlNotReady(clientName);
        }
        if(stopped) {
            throw new IllegalStateException("textTCP module stopped");
        }

        try {
            // Commands end with CRLF, and the flush makes the client receive them before the
            // blocking read.
            String cmd = command + "\r\n";
            context.writer.write(cmd,0,cmd.length());
            context.writer.flush();
            String reply = context.reader.readLine();
            logger.trace("received response : "+reply);
            return reply;
        }
        catch (Exception ex) {
            // if something breaks ... for now get rid of board
            map.remove(clientName);
            // After any failure the client is gone from the map, so later calls for it throw
            // HardwareControlNotReady until it reconnects.
            throw new WrappedException(" --> removed "+clientName, ex);
        }
                
    }

    /**
     * Reads the next line without sending anything and handles failures the same way as call.
     */
    public String readFromSocket(String clientName) {
        ClientContext context = map.get(clientName);
        logger.trace(" READ :"+clientName+" ");
        if(context == null) {
            throw new HardwareControlNotReady(clientName);
        }
        if(stopped) {
            throw new IllegalStateException("textTCP module stopped");
        }

        try {
            String reply = context.reader.readLine();
            logger.trace("read from Socket : "+reply);
            return reply;
        }
        catch (Exception ex) {
            // if something breaks ... for now get rid of board
            map.remove(clientName);
            throw new WrappedException(" --> removed "+clientName, ex);
        }
                
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    
}
