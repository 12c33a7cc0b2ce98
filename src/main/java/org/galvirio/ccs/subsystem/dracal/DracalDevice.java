/*
 * Runs an external script as a child process and turns each comma-separated line it prints into
 * the latest value for each child channel, which readChannel then hands out. initDevice must run
 * before initialize, because it builds the channel list argument, finds the script and prepares
 * the ProcessBuilder that initialize starts. A background reader thread writes values into a
 * shared map, and readChannel consumes them. close interrupts that thread and destroys the
 * process, which ends the reader's loop.
 */
package org.galvirio.ccs.subsystem.dracal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bootstrap.SubstitutionTokenUtils;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;

public class DracalDevice extends Device {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private List<Channel> channels = new ArrayList<>();

    /**
     * Column index of each channel within an output line, in the order of the channels list; e.g.
     * channels with hardware ids 7 and 2 get indices 0 and 1, and the argument becomes "7,2".
     */
    private final Map<Channel, Integer> channelDataMap = new HashMap<>();

    /**
     * Concurrent because the reader thread writes here while readChannel removes entries from
     * another thread.
     */
    private final Map<Channel, Double> latestChannelData = new ConcurrentHashMap<>();

    @ConfigurationParameter()
    private volatile String dracalScriptPath = "exampleDracalScript.sh";

    /**
     * Passed through SubstitutionTokenUtils after initDevice registers the "channels" token, then
     * split on whitespace into separate arguments.
     */
    @ConfigurationParameter()
    private volatile String dracalScriptArguments = "-P Torr -s E22678 -i <channels> -L - -I 10000";

    private String channelArgument = "";
    private volatile ProcessBuilder processBuilder;
    private volatile Process shellProcess;
    private volatile Thread shellOutputProcessing;

    private static final Logger LOG = Logger.getLogger(DracalDevice.class.getName());

    @Override
    protected void initDevice() {
        super.initDevice();
        //go through the channels to create data structures and the argument for the dracal script

        int count = 0;

        for (Channel c : channels) {
            int channelId = c.getHwChan();
            // Builds a comma-joined list with no leading or trailing comma.
            if (!channelArgument.isEmpty()) {
                channelArgument += ",";
            }
            channelArgument += channelId;

            channelDataMap.put(c, count++);
        }

        String scriptFullPath = dracalScriptPath;

        // If the resource lookup returns null or throws, the configured path is used as given.
        try {
            URL pathURL = BootstrapResourceUtils.getResourceURL(dracalScriptPath);

            if (pathURL != null) {
                scriptFullPath = pathURL.getPath();
            }
        } catch (Exception e) {
            //fall back to the configured path as given
        }
        File dracalFile = new File(scriptFullPath);

        if (!dracalFile.exists()) {
            throw new RuntimeException("Could not find script " + dracalScriptPath);
        }

        // Marks the script executable so the process can be launched directly from its path.
        dracalFile.setExecutable(true);

        SubstitutionTokenUtils.addSubstitutionToken("channels", channelArgument);

        final String cmd = dracalFile.getAbsolutePath()
                + " "
                + SubstitutionTokenUtils.resolveSubstitutionTokens(dracalScriptArguments);

        processBuilder = new ProcessBuilder(cmd.split("\\s+"));
        // Merging stderr into stdout lets the single reader consume everything; error text usually
        // fails the column-count check and is logged as ignored.
        processBuilder.redirectErrorStream(true);

        LOG.log(Level.INFO, "*** The following shell command will be executed {0}", processBuilder.command());

    }

    @Override
    protected double readChannel(Channel ch) {
        // Removing rather than reading means each sample is returned at most once; reading again
        // before a new line arrives gives NaN.
        Double val = latestChannelData.remove(ch);

        return val == null ? Double.NaN : val;
    }

    @Override
    protected void close() {
        if (shellOutputProcessing != null) {
            // Interrupting alone does not unblock readLine; the destroy below closes the output,
            // so the reader sees end of stream.
            shellOutputProcessing.interrupt();
            shellOutputProcessing = null;
        }

        if (shellProcess != null) {
            shellProcess.destroy();
            shellProcess = null;
        }
    }

    @Override
    protected void initialize() {

        try {
            shellProcess = processBuilder.start();

            shellOutputProcessing = new Thread(() -> {
                try (
                        BufferedReader reader = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String[] stringData = line.split(",");

                        // Only lines with exactly one field per channel are used; e.g. with three
                        // channels, a header or a two-field line is skipped.
                        if (stringData.length != channelDataMap.size()) {
                            LOG.log(Level.INFO, "Ignoring line {0}", line);
                            continue;
                        }

                        for (Map.Entry<Channel, Integer> e : channelDataMap.entrySet()) {
                            final int index = e.getValue();

                            final Channel ch = e.getKey();

                            final String channelStrValue = stringData[index].trim();

                            double val = Double.NaN;

                            try {
                                // Any field containing "nan" becomes NaN; a field that fails to
                                // parse also stays NaN, is logged, and is still stored.
                                val = (channelStrValue.contains("nan")) ? Double.NaN : Double.parseDouble(channelStrValue);
                            } catch (NumberFormatException ex) {
                                LOG.log(Level.WARNING, "Could not convert input {0} to dobule for channel {1}",
                                        new Object[]{channelStrValue, ch.getPath()});
                            }

                            latestChannelData.put(ch, val);

                        }
                    }
                } catch (IOException readException) {
                    LOG.log(Level.WARNING, "Failed to read script output", readException);

                    // Rethrowing ends the reader thread; the finally block still runs.
                    throw new RuntimeException("Failed to read script output", readException);
                } finally {

                    System.out.println("GOING OFFLINE");
                    // Only the thread still registered as the reader marks the device offline, so
                    // a reader ended by close, which clears the field first, does not override a
                    // later state.
                    if (shellOutputProcessing == Thread.currentThread()) {
                        setOnline(false);
                    }
                }
            });

            // Online as soon as the process starts, before any data is read (and before the reader
            // can find the output ended and set it offline).
            setOnline(true);
            shellOutputProcessing.start();
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed to initialize Dracal Device", ioe);
            setOnline(false);
            // The device is marked offline before the failure is rethrown to the caller.
            throw new RuntimeException(ioe);
        }
    }

}
