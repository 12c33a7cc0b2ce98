/*
 * Carries each FtdiInterface call to a remote server as a framed request over one TCP socket and
 * returns the framed reply. open connects, clears the context map, makes new per-thread slots,
 * starts a daemon Reader and then sends the open request. On its first send each calling thread
 * gets a context number and a one-slot reply queue. The Reader puts each reply into the queue
 * named by the reply's context, and receive blocks on the caller's queue. If reading fails on the
 * current socket, the Reader closes it and offers the exception to every queue, so waiting callers
 * throw.
 */
package org.galvirio.ccs.drivers.ftdi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.utilities.conv.Convert;

/*
 * Message layout: magic number (offset 0, int), total length (offset 4, short),
 * function code / reply status (offset 6, short), context (offset 8, short),
 * data from offset 10.
 */
public class FtdiClient implements FtdiInterface{
    /**
     * closeNet sets this to null, and a Reader compares its own socket against it to tell whether
     * its connection is still the current one.
     */
    private Socket srvSock;
    private InputStream srvIn;
    private OutputStream srvOut;
    /**
     * Maps each context number to one thread's queue, which holds either a reply byte[] or a
     * DriverException. Caller threads and the Reader both use it under its own lock.
     */
    private final Map<Integer,ArrayBlockingQueue> queueMap = new HashMap<Integer,ArrayBlockingQueue>();
    /**
     * Both ThreadLocals are replaced on each open, so a thread used before gets no value and
     * registers a new context on its next send.
     */
    private ThreadLocal<Integer> threadId;
    private ThreadLocal<ArrayBlockingQueue> threadQueue;
    /**
     * The next context to hand out. It is only incremented under the queueMap lock and is not
     * reset by open.
     */
    private int currThreadId = 0;
    
    /**
     * One Reader is started per open. Its fields copy the socket and stream current at
     * construction, so a Reader from an earlier connection keeps reading only its own socket.
     */
    private class Reader  extends Thread{
        private final Socket sock = srvSock;
        private final InputStream in = srvIn;

        @Override
        public void run() {
            DriverException excp = null;
            for (;;) {
                try {
                    // The 10-byte header holds the magic number, length, status and context, as
                    // laid out in the class comment.
                    byte[] header = new byte[10];
                    int leng = 0;
                    int recLeng = header.length;
                    // read can return fewer bytes than asked, so it is looped until 10 bytes
                    // arrive or the stream ends. A short count falls to the else branch as a
                    // disconnect.
                    while (leng < recLeng) {
                        int nread = in.read(header, leng, recLeng-leng);
                        if (nread < 0) {
                            break;
                        }
                        leng += nread;
                    }
                    if (leng >= recLeng) {
                        // A wrong magic number prints the header in hex to standard output and
                        // then ends this Reader.
                        if (Convert.bytesToInt(header, 0) != 1910895516) {
                            System.out.print("Header =");for (int j=0;j<header.length;j++) System.out.format(" %02x", header[j]);System.out.println();
                            throw new DriverException("Invalid magic number");
                        }
                        // The total length includes the header. For example, a reply carrying one
                        // int has length 14, and anything under 10 is rejected.
                        recLeng = (int)Convert.bytesToShort(header, 4);
                        if (recLeng < header.length) {
                            throw new DriverException("Invalid message length");
                        }
                        byte[] reply = new byte[recLeng];
                        // The header is copied so that the queued array is the whole message:
                        // receive reads the status at offset 6 and the data from offset 10.
                        System.arraycopy(header, 0, reply, 0, leng);
                        while (leng < recLeng) {
                            int nread = in.read(reply, leng, recLeng-leng);
                            if (nread < 0) {
                                break;
                            }
                            leng += nread;
                        }
                        if (leng < recLeng) {
                            throw new DriverException("Server disconnected");
                        }
                        int context = (int)Convert.bytesToShort(reply, 8);
                        ArrayBlockingQueue queue;
                        synchronized (queueMap) {
                            queue = queueMap.get(context);
                        }
                        if (queue == null) {
                            throw new DriverException("Invalid reply context");
                        }
                        // offer never blocks. The one-slot queue matches one outstanding request
                        // per thread.
                        queue.offer(reply);
                    }
                    else {
                        throw new DriverException("Server disconnected");
                    }
                }
                catch (DriverException e) {
                    // closeReaderNet returns true only when this Reader's socket was still current
                    // and open, so only then is the error passed on to the waiting threads.
                    if (closeReaderNet(sock)) {
                        excp = e;
                    }
                    break;
                }
                catch (IOException e) {
                    // closeReaderNet returns false when the socket was already closed by close(),
                    // so the resulting IOException ends the loop without being reported.
                    if (closeReaderNet(sock)) {
                        excp = new DriverException(e);
                    }
                    break;
                }
            }
            
            // Every registered queue gets the same exception, so a thread blocked in receive, or
            // its next receive, throws instead of waiting for a reply that will never come.
            if (excp != null) {
                synchronized (queueMap) {
                    Iterator<ArrayBlockingQueue> queues = queueMap.values().iterator();
                    while (queues.hasNext()) {
                        queues.next().offer(excp);
                    }
                }
            }
        }
    }

    @Override
    public void open(int index, String serial) throws DriverException {
        // Only the node form is served here. Ftdi sends null-node opens to FtdiLocal.
        throw new DriverException("Invalid local open call");
    }

    @Override
    public void open(String node, int index, String serial) throws DriverException {
        try {
            // Connects to the given node on fixed port 9001.
            srvSock = new Socket(node, 9001);
            srvIn = srvSock.getInputStream();
            srvOut = srvSock.getOutputStream();
        }
        catch (IOException e) {
            throw new DriverException(e);
        }
        // Contexts from an earlier connection are dropped before the new Reader starts, so replies
        // cannot be routed to stale queues.
        synchronized (queueMap) {
            queueMap.clear();
        }
        threadId = new ThreadLocal<Integer>();
        threadQueue = new ThreadLocal<ArrayBlockingQueue>();
        Reader rdr = new Reader();
        // As a daemon, the Reader does not keep the JVM alive while blocked in read.
        rdr.setDaemon(true);
        rdr.start();
        
        //send open command
        byte[] bSerial = (serial == null ? new byte[0] : serial.getBytes());
        // The request puts the index as an int at offset 10 and the serial bytes, in the platform
        // charset, from offset 14 to the end. No separate serial length is sent. For example,
        // serial "AB" gives a 16-byte request.
        int lSerial = bSerial.length;
        byte[] rqst = new byte[14 + lSerial];
        Convert.intToBytes(index, rqst, 10);
        System.arraycopy(bSerial, 0, rqst, 14, lSerial);
        try {
            send(1, rqst);
            receive();
        }
        catch (DriverException e) {
            // The connection is closed on failure. srvSock is then null, so the Reader's resulting
            // IOException is not reported.
            closeNetSilent();
            throw e;
        }
    }

    @Override
    public void close() throws DriverException {
        // Only the header is sent. The socket is then closed without a receive, and because
        // srvSock is null by then the Reader ends silently.
        byte[] rqst = new byte[10];
        send(2, rqst);
        closeNet();
    }

    @Override
    public void setBaudrate(int baudrate) throws DriverException {
        // Every request reserves 10 header bytes for send to fill, then puts int arguments from
        // offset 10. Here that gives 14 bytes.
        byte[] rqst = new byte[14];
        Convert.intToBytes(baudrate, rqst, 10);
        send(6, rqst);
        receive();
    }

    @Override
    public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws DriverException {
        // Three ints at offsets 10, 14 and 18 give a 22-byte request.
        byte[] rqst = new byte[22];
        Convert.intToBytes(wordLength, rqst, 10);
        Convert.intToBytes(stopBits, rqst, 14);
        Convert.intToBytes(parity, rqst, 18);
        send(7, rqst);
        receive();
    }

    @Override
    public void setFlowControl(int flow) throws DriverException {
        byte[] rqst = new byte[14];
        Convert.intToBytes(flow, rqst, 10);
        send(12, rqst);
        receive();
    }

    @Override
    public void setTimeouts(int rcveTimeout, int xmitTimeout) throws DriverException {
        byte[] rqst = new byte[18];
        Convert.intToBytes(rcveTimeout, rqst, 10);
        Convert.intToBytes(xmitTimeout, rqst, 14);
        send(5, rqst);
        receive();
    }

    @Override
    public void setDtr(boolean set) throws DriverException {
        // A boolean is sent as one byte, 1 or 0, at offset 10, so the request is 11 bytes.
        byte[] rqst = new byte[11];
        rqst[10] = (byte)(set ? 1 : 0);
        send(10, rqst);
        receive();
    }

    @Override
    public void setRts(boolean set) throws DriverException {
        byte[] rqst = new byte[11];
        rqst[10] = (byte)(set ? 1 : 0);
        send(11, rqst);
        receive();
    }

    @Override
    public void enableEvents(int mask) throws DriverException {
        byte[] rqst = new byte[14];
        Convert.intToBytes(mask, rqst, 10);
        send(13, rqst);
        receive();
    }
    
    @Override
    public int awaitEvent(int timeout) throws DriverException {
        byte[] rqst = new byte[14];
        Convert.intToBytes(timeout, rqst, 10);
        send(14, rqst);
        // Replies that carry a result hold it as an int at offset 10.
        return Convert.bytesToInt(receive(), 10);
    }

    @Override
    public int read(byte[] data) throws DriverException {
        return read(data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int offset, int count) throws DriverException {
        byte[] rqst = new byte[14];
        // Only the count is sent. The reply's payload length is the number of bytes read. For
        // example, a reply of total length 15 copies 5 bytes into data at offset.
        Convert.intToBytes(count, rqst, 10);
        send(3, rqst);
        byte[] reply = receive();
        int nread = reply.length - 10;
        System.arraycopy(reply, 10, data, offset, nread);
        return nread;
    }

    @Override
    public int write(byte[] data) throws DriverException {
        return write(data, 0, data.length);
    }

    @Override
    public int write(byte[] data, int offset, int count) throws DriverException {
        // The request is 10 + count bytes, and send rejects anything over Short.MAX_VALUE. That
        // limits one write to 32757 bytes.
        byte[] rqst = new byte[10 + count];
        System.arraycopy(data, offset, rqst, 10, count);
        send(4, rqst);
        return Convert.bytesToInt(receive(), 10);
    }

    @Override
    public int getQueueStatus() throws DriverException {
        byte[] rqst = new byte[10];
        send(8, rqst);
        return Convert.bytesToInt(receive(), 10);
    }

    @Override
    public int getModemStatus() throws DriverException {
        byte[] rqst = new byte[10];
        send(9, rqst);
        return Convert.bytesToInt(receive(), 10);
    }

    /**
     * Fills in the header and writes the request. On a thread's first call since open it also
     * registers that thread's context and queue.
     */
    private void send(int function, byte[] rqst) throws DriverException {
        //get or create the reply queue
        Integer id = threadId.get();
        int context;
        if (id == null) {
            synchronized (queueMap) {
                context = currThreadId++;
                threadId.set(context);
                // Capacity 1 matches each thread waiting for the reply to its single pending
                // request.
                threadQueue.set(new ArrayBlockingQueue(1));
                queueMap.put(context, threadQueue.get());
            }
        }
        else {
            context = id;
        }
        
        //Insert the header.
        Convert.intToBytes(1910895516, rqst, 0);
        // The length goes into a signed short at offset 4, so it is checked before the cast.
        if (rqst.length > Short.MAX_VALUE) {
            throw new DriverException("Request too long");
        }
        Convert.shortToBytes((short)rqst.length, rqst, 4);
        Convert.shortToBytes((short)function, rqst, 6);
        Convert.shortToBytes((short)context, rqst, 8);
        
        //Transmit the request
        try {
            srvOut.write(rqst);
        }
        catch(IOException e) {
            throw new DriverException(e);
        }
    }

    /**
     * Must run on the thread that called send, because only send creates that thread's queue.
     */
    private byte[] receive() throws DriverException {
        Object replyObj = null;
        try {
            replyObj = threadQueue.get().take();
        }
        catch(InterruptedException e) {
            // The interrupt flag is restored before the failure is wrapped.
            Thread.currentThread().interrupt();
            throw new DriverException(e);
        }
        // An exception offered by the Reader after its connection failed.
        if (replyObj instanceof DriverException) {
            throw (DriverException)replyObj;
        }
        byte[] reply = (byte[])replyObj;
        
        // Status 0 at offset 6 marks a server-side failure, and the payload is read as the error
        // text in the platform charset.
        if (Convert.bytesToShort(reply, 6) == 0) {
            String error = new String(reply, 10, reply.length - 10);
            throw new DriverException(error);
        }
        
        return reply;
    }

    /**
     * Swallows close failures. Reports true when closeNet threw, because a throw only happens
     * after a socket was found open.
     */
    private boolean closeNetSilent() {
        boolean wasOpen = true;
        try {
            wasOpen = closeNet();
        }
        catch (DriverException e) {
        }
        return wasOpen;
        }

    /**
     * Closes the Reader's own socket; only while it is still the current one is the result of
     * closeNetSilent returned, otherwise false.
     */
    private synchronized boolean closeReaderNet(Socket sock) {
        // A Reader from an earlier connection only closes its own socket and reports nothing.
        if (srvSock != sock) {
            try {
                sock.close();
            }
            catch (IOException e) {
            }
            return false;
        }
        return closeNetSilent();
    }

    /**
     * Synchronized like closeReaderNet, so close and a failing Reader do not interleave. srvSock
     * is set to null even when close throws, and the result tells whether a socket was open.
     */
    private synchronized boolean closeNet() throws DriverException {
        boolean wasOpen = false;
        Exception ei = null;
        try {
            if (srvSock != null) {
                wasOpen = true;
                srvSock.close();
            }
        }
        catch (IOException e) {
            ei = e;
        }
        srvSock = null;
        
        if (ei != null) {
            throw new DriverException(ei);
        }
        return wasOpen;
    }
}
