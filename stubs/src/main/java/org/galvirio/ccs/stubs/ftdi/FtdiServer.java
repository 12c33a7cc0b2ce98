// Stand-in for the FTDI network server, which lends a node's FTDI adapters to remote programs
// (port 9001): the server and its adapters can't be had here. Each connection opens one adapter
// whose line is the stand-in serial line (SerialLine) named by the serial number given ("ftdi"
// and the index when it is empty): the device stand-in of that name answers, and with none the
// line is looped back (bytes written are the bytes read). Opening asserts DTR and RTS, as a local
// open does; settings are kept, and CTS and DSR follow RTS and DTR. Requests and replies are the
// client's messages: a 10-byte header (magic number, total length, function or status, context)
// and the data.
// Run it with: java -cp ... org.galvirio.ccs.stubs.ftdi.FtdiServer [port]
package org.galvirio.ccs.stubs.ftdi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.galvirio.ccs.stubs.serial.SerialLine;

public class FtdiServer {

    public static final int PORT = 9001;
    private static final int MAGIC = 0x71E5F39C;

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : PORT));
    }

    /** Starts serving on a daemon thread; returns the listening socket. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket srv = new ServerSocket(port);
        Thread thr = new Thread(() -> serve(srv));
        thr.setDaemon(true);
        thr.start();
        return srv;
    }

    private static void serve(ServerSocket srv) {
        while (!srv.isClosed()) {
            try {
                Socket sock = srv.accept();
                Thread thr = new Thread(() -> session(sock));
                thr.setDaemon(true);
                thr.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void session(Socket sock) {
        SerialLine line = null;
        int rcveTimeout = 0;
        boolean dtr = false, rts = false;
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[10];
                in.readFully(head);
                ByteBuffer hb = ByteBuffer.wrap(head);
                if (hb.getInt() != MAGIC) {
                    return;
                }
                byte[] data = new byte[hb.getShort() - 10];
                int func = hb.getShort();
                short context = hb.getShort();
                in.readFully(data);
                ByteBuffer rq = ByteBuffer.wrap(data);
                ByteBuffer reply = ByteBuffer.allocate(65536);
                String error = null;
                if (func != 1 && line == null) {
                    error = "Device is not open";
                } else {
                    switch (func) {
                    case 1:
                        int index = rq.getInt();
                        String serial = new String(data, 4, data.length - 4);
                        try {
                            line = SerialLine.open(serial.isEmpty() ? "ftdi" + index : serial, 9600, 8);
                            dtr = rts = true;
                        } catch (IOException e) {
                            error = e.getMessage();
                        }
                        break;
                    case 2: return;
                    case 3:
                        int count = Math.min(rq.getInt(), reply.capacity());
                        long end = System.currentTimeMillis() + rcveTimeout;
                        while (reply.position() < count) {
                            int wait = (int) (end - System.currentTimeMillis());
                            if (rcveTimeout != 0 && wait <= 0) break;
                            int n = line.read(reply.array(), reply.position(), count - reply.position(), rcveTimeout == 0 ? 0 : wait);
                            if (n == 0) break;
                            reply.position(reply.position() + n);
                        }
                        break;
                    case 4: line.write(data, 0, data.length); reply.putInt(data.length); break;
                    case 5: rcveTimeout = rq.getInt(); break;
                    case 8: reply.putInt(line.available()); break;
                    case 9: reply.putInt((rts ? 1 << 4 : 0) | (dtr ? 1 << 5 : 0)); break;
                    case 10: dtr = data[0] != 0; break;
                    case 11: rts = data[0] != 0; break;
                    case 6: case 7: case 12: case 13: break;
                    case 14:
                        int timeout = rq.getInt();
                        long stop = System.currentTimeMillis() + timeout;
                        while (line.available() == 0 && System.currentTimeMillis() < stop) Thread.sleep(5);
                        reply.putInt(line.available() == 0 ? 0 : 1);
                        break;
                    default: error = "Invalid function " + func;
                    }
                }
                byte[] body = error != null ? error.getBytes() : java.util.Arrays.copyOf(reply.array(), reply.position());
                ByteBuffer msg = ByteBuffer.allocate(10 + body.length);
                msg.putInt(MAGIC).putShort((short) (10 + body.length)).putShort((short) (error != null ? 0 : 1))
                   .putShort(context).put(body);
                out.write(msg.array());
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            if (line != null) {
                line.close();
            }
        }
    }
}
