package org.galvirio.ccs.stubs.canbridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * Stand-in for the remote CAN bridge, the computer on the CAN bus that connects to the filter
 * changer's TCP proxy ({@code drivers.ApcTcpProxy}), which can't be had here. Started as a
 * component of an agent (or by {@link #main}), it connects to the proxy on this machine, at the
 * port given, and names itself by its first line {@code "<client name> CANopen"}; it then sends
 * the boot line {@code boot,<node>} of each of its nodes, then their identity
 * {@code info,<node>,<type>,<vendor>,<product>,<revision>,<serial>}. It answers each line the
 * proxy sends with one line, from the state of its nodes: {@code wsdo} (or {@code wdo})
 * {@code ,<node>,<index>,<subindex>,<size>,<data>} writes an object, answered by the same line;
 * {@code rsdo} (or {@code rdo}) {@code ,<node>,<index>,<subindex>} reads it back (0 when never
 * written): {@code rsdo,<node>,<index>,<subindex>,<data>}; {@code adc,} gives its 8 analog
 * inputs, {@code adc,<hex>,...}, which {@link #setAdcInput} sets; {@code dac,<v1>,...,<v4>} sets
 * its 4 analog outputs, answered by the same line. All numbers are decimal but the ADC values.
 */
public class CanBridge implements HasLifecycle {

    private final String clientName;
    private final int port;
    private final int[] nodes;
    private final Map<String, String> objects = new ConcurrentHashMap<>();
    private final int[] adcInputs = new int[8];
    private final String[] dacOutputs = {"0", "0", "0", "0"};
    private volatile boolean stopped;
    private volatile Socket socket;
    private Thread thread;

    public CanBridge(String clientName, int port, int... nodes) {
        this.clientName = clientName;
        this.port = port;
        this.nodes = nodes.clone();
    }

    /** Connects to the proxy in the background, trying again until it listens. */
    @Override
    public void start() {
        thread = new Thread(this::run, "can-bridge-" + clientName);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void shutdown() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException x) {
            // closed already
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets an analog input (1 to 8) of the bridge's ADC")
    public void setAdcInput(int input, int value) {
        adcInputs[input - 1] = value;
    }

    @Command(type = Command.CommandType.QUERY, description = "The analog outputs of the bridge's DAC")
    public String getDacOutputs() {
        return String.join(",", dacOutputs);
    }

    /** Whether the bridge is connected to the proxy. */
    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    private void run() {
        while (!stopped) {
            try (Socket s = new Socket("localhost", port)) {
                socket = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
                StringBuilder boot = new StringBuilder(clientName + " CANopen\r\n");
                for (int n : nodes) {
                    boot.append("boot,").append(n).append("\r\n");
                }
                for (int n : nodes) {
                    boot.append("info,").append(n).append(",401,20,814,1,").append(1000 + n).append("\r\n");
                }
                out.write(boot.toString());
                out.flush();
                for (String line; (line = in.readLine()) != null;) {
                    out.write(answer(line) + "\r\n");
                    out.flush();
                }
                return;
            } catch (IOException x) {
                socket = null;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The answer to a line of the proxy. */
    String answer(String line) {
        String[] w = line.split(",", -1);
        switch (w[0]) {
            case "wsdo":
            case "wdo":
                if (w.length >= 6) {
                    objects.put(w[1] + "," + w[2] + "," + w[3], w[5]);
                    return line;
                }
                break;
            case "rsdo":
            case "rdo":
                if (w.length >= 4) {
                    return "rsdo," + w[1] + "," + w[2] + "," + w[3] + "," + objects.getOrDefault(w[1] + "," + w[2] + "," + w[3], "0");
                }
                break;
            case "adc":
                StringBuilder sb = new StringBuilder("adc");
                for (int v : adcInputs) {
                    sb.append(',').append(String.format("%04X", v));
                }
                return sb.toString();
            case "dac":
                if (w.length >= 5) {
                    System.arraycopy(w, 1, dacOutputs, 0, 4);
                    return line;
                }
                break;
            default:
        }
        return "error," + line;
    }

    /** Runs a bridge alone: {@code <client name> <port> <node>...}, until killed. */
    public static void main(String[] args) {
        int[] nodes = Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray();
        CanBridge bridge = new CanBridge(args[0], Integer.parseInt(args[1]), nodes);
        bridge.run();
    }
}
