/*
 * Serves text-line clients over TCP, letting callers exchange lines with them by name. initModule
 * opens a server socket on portNumber and starts one accepting thread; a client's first line names
 * it by its first space-separated word, and its context is mapped under that name, replacing and
 * closing an earlier connection of that name, before observers are told. call sends a line and
 * waits for one reply, readFromSocket waits for a line with an optional timeout; an I/O failure in
 * either drops the client, so later calls throw HardwareControlNotReady until it reconnects. stop
 * ends the accept loop, closes the streams and shuts the subsystem down.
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
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.proxies.HardwareControlNotReady;
import org.galvirio.ccs.subsystems.fcs.errors.ProxyTimeoutException;
import org.galvirio.ccs.utilities.beanutils.WrappedException;
import org.galvirio.ccs.utilities.dispatch.ASyncObserver;
import org.galvirio.ccs.utilities.dispatch.ParallelObservable;

public class ApcTcpProxy extends Module
{

   private static Logger LOG = Logger.getLogger("org.galvirio.ccs.subsystem");
   private int portNumber = 50000;
   private Subsystem subsystem;
   /**
    * One connected client: its socket and a reader and writer on that socket's streams, both in
    * ISO-8859-1, so each char is one byte.
    */
   protected static class ClientContext
   {

      Socket socket;
      BufferedReader reader;
      BufferedWriter writer;
      String clientName;
      int token;

      /**
       * The reader comes from the accept loop, which has already read the client's first line with
       * it; a new reader on the same stream would lose any bytes the old one had buffered past
       * that line.
       */
      ClientContext(String clientName, Socket socket, BufferedReader reader, OutputStream output)
      {
         try
         {
            this.reader = reader;
            this.socket = socket;
            this.writer = new BufferedWriter(new OutputStreamWriter(output, "ISO-8859-1"), 256);
         }
         catch (UnsupportedEncodingException x)
         {
            LOG.error("context not started", x);
            throw new Error(x);
         }
      }
   }
   /**
    * Live clients by name, written by the accept thread and by failing calls and read from any
    * calling thread, hence a concurrent map.
    */
   private ConcurrentHashMap<String, ClientContext> map = new ConcurrentHashMap<>();
   private ParallelObservable<ClientContext> observable = new ParallelObservable<>();
   private ServerSocket serverSock;
   private Thread serverThread;
   private volatile boolean stopped;

   protected ClientContext getContextFor(String name)
   {

      return map.get(name);
   }

   public void addObserver(ASyncObserver<ClientContext> observer)
   {
      observable.addObserver(observer);
   }

   public void removeObserver(ASyncObserver<ClientContext> observer)
   {
      observable.removeObserver(observer);
   }

   /**
    * Closing the socket also closes its streams and makes a read blocked on it in another thread
    * fail; a failure to close is only logged.
    */
   private static void closeContext(ClientContext context)
   {
      try
      {
         context.socket.close();
      }
      catch (IOException e)
      {
         LOG.warn("closing client socket : " + e);
      }
   }


   /**
    * portNumber is read here, so setPortNumber changes the port only before this call; a port that
    * cannot be bound fails initialization with a WrappedException and no thread is started.
    */
   public void initModule()
   {
      try
      {
         serverSock = new ServerSocket(portNumber);
         LOG.trace("SERVER STARTED :" + portNumber);

      }
      catch (IOException e)
      {
         LOG.error("server not started", e);
         throw new WrappedException(e);
      }

      Runnable server = new Runnable()
      {

         @Override
         public void run()
         {
            while (!stopped)
            {
               {
                  try
                  {
                     // Blocks until a client connects; once stop() closes serverSock this throws,
                     // and the loop ends because stopped is then true.
                     Socket sock = serverSock.accept();
                     LOG.trace("accept on " + portNumber);
                     // The first line is read on this thread, so the next connection is accepted
                     // only once this client has sent its line or closed.
                     BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"), 256);
                     // the client first sends a line "<name> <protocol>"
                     String nameAndProtocol = reader.readLine();
                     // Null means the client closed the stream before sending a line; it is
                     // dropped without being registered.
                     if (nameAndProtocol == null)
                     {
                        LOG.error("nameAndProtocol is null : that should not happen.");
                        sock.close();
                        continue;
                     }
                     String[] words = nameAndProtocol.split(" ");
                     String name = words[0];

                     ClientContext context = new ClientContext(name, sock, reader, sock.getOutputStream());
                     // A client that reconnects under the same name replaces its old context;
                     // closing the old socket makes a read still blocked on it fail, and that
                     // failure's two-argument remove leaves the new entry in place.
                     ClientContext previous = map.put(name, context);
                     if (previous != null)
                     {
                        closeContext(previous);
                     }
                     observable.notifyObservers(context);
                     LOG.trace("REGISTERED : " + name);

                  }
                  catch (java.io.IOException e)
                  {
                     LOG.warn(" unexpected " + e);
                     // After stop() has closed the server socket the exception is expected, so
                     // only the warning above is logged.
                     if (!stopped)
                     {
                        LOG.error("server in TcpProxy module : ", e);
                     }
                  }
               }
            }
         }
      };

      serverThread = new Thread(server);
      serverThread.start();
   }

   @Override
   public void stop()
   {
      // Set first, so the accept loop ends and call and readFromSocket refuse work from here on.
      stopped = true;
      serverThread.interrupt();
      try
      {
         // Unblocks the accept() of the server thread, which interrupt() alone does not do for a
         // plain socket.
         serverSock.close();
      }
      catch (IOException e)
      {
         LOG.warn("closing server socket : " + e);
      }
      // Closes each client's reader and writer, and so their socket streams; the clients stay in
      // the map.
      Enumeration<ClientContext> enumeration = map.elements();
      while (enumeration.hasMoreElements())
      {

         ClientContext context = enumeration.nextElement();

         try
         {
            context.reader.close();
            context.writer.close();
         }
         catch (Exception e)
         {
            System.out.println("todo: ");
         }
      }

      try
      {
         serverThread.interrupt();

         // Stopping this module shuts the whole subsystem down; a failure there is only logged.
         getSubsystem().shutdown();
      }
      catch (Exception x)
      {
         LOG.error("todo: change this!!!" + x);
      }
      serverThread.interrupt();
   }

   public boolean isReady(String clientName)
   {
	   // True while a context is registered under the name; it does not test that the connection
	   // still works.
	   if (map.get(clientName) != null)
		   return true;
	   return false;
   }

   public Object call(String clientName, String command)
   {
      ClientContext context = map.get(clientName);
      LOG.trace(" CALL :" + clientName + " " + command);

      if (context != null)
      {
         if (stopped)
         {
            throw new IllegalStateException("textTCP module stopped");
         }
         try
         {
            // 0 waits without limit; it is set again because readFromSocket may have left a finite
            // timeout on the same socket.
            context.socket.setSoTimeout(0);
            // Each command is one line ended by CR LF; the reply is the next line the client
            // sends, or null if it closed the stream.
            command = command + "\r\n";
            context.writer.write(command, 0, command.length());
            context.writer.flush();

            String ack = context.reader.readLine();
            LOG.trace("received response : " + ack);

            return ack;
         }
         catch (Exception x)
         {
            // Removes the name only if it still maps to this context, so a connection that
            // registered again meanwhile is kept.
            map.remove(clientName, context);
            closeContext(context);
            throw new WrappedException(" --> removed " + clientName, x);
         }

      }
      else
      {
         throw new org.galvirio.ccs.subsystem.proxies.HardwareControlNotReady(clientName);
      }
   }
   
   
   /** Reads the next line the client sends, waiting as long as it takes. */
   public String readFromSocket(String clientName)
   {
      try
      {
         // With timeout 0 the read cannot time out, so the checked exception is only wrapped.
         return readFromSocket(clientName, 0);
      }
      catch (ProxyTimeoutException x)
      {
         throw new WrappedException(x);
      }
   }

   public String readFromSocket(String clientName, int timeout) throws ProxyTimeoutException
   {
      ClientContext context = map.get(clientName);
      LOG.trace(" READ :" + clientName + " ");

      if (context != null)
      {
         if (stopped)
         {
            throw new IllegalStateException("textTCP module stopped");
         }
         try
         {
             
            // In milliseconds, 0 meaning no limit; it stays set on the socket until the next call
            // or read sets it.
            context.socket.setSoTimeout(timeout);
            String ack = context.reader.readLine();
            LOG.trace("read from Socket : " + ack);

            return ack;
         }
         catch (SocketTimeoutException ex)
         {
         // A timeout keeps the client registered, unlike the failures below, so the caller can
         // read again.
         throw new ProxyTimeoutException(ex, timeout);

         }
         catch (Exception x)
         {
            map.remove(clientName, context);
            closeContext(context);
            throw new WrappedException(" --> removed " + clientName, x);
         }
      }
      else
      {
         throw new org.galvirio.ccs.subsystem.proxies.HardwareControlNotReady(clientName);
      }      
   }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Changes the port, 50000 by default, only if called before initModule.
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }
}
