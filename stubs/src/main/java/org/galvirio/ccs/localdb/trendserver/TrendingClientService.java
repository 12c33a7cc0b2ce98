// Stand-in for the agent service that reaches the trending database's server (not in the
// tree). Started for the agents of a program that uses trending (system property
// org.galvirio.ccs.agent.usesTrending=true, which its users set), it records, in one store for
// the program, the latest numeric value of each datum published on the status bus, keyed
// "<agent>/<key>"; getBusTrendingConnection reads that store. The store is read from and, when
// the program ends, written to the file trending.db of the configuration directory.
package org.galvirio.ccs.localdb.trendserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.localdb.utils.TrendingConnectionUtils;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.services.AgentService;

public class TrendingClientService implements AgentService, ServiceLifecycle {

    private static final Map<String, Double> LATEST = new ConcurrentHashMap<>();

    static {
        File file = new File(BootstrapResourceUtils.getConfigDirectory(), "trending.db");
        Properties p = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException x) {
                throw new UncheckedIOException(x);
            }
            p.forEach((k, v) -> LATEST.put((String) k, Double.valueOf((String) v)));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Properties out = new Properties();
            LATEST.forEach((k, v) -> out.setProperty(k, v.toString()));
            file.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(file)) {
                out.store(o, "latest values, by <agent>/<key>");
            } catch (IOException x) {
                x.printStackTrace();
            }
        }));
    }

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    @Override
    public boolean startForAgent(AgentInfo agentInfo) {
        return Boolean.getBoolean("org.galvirio.ccs.agent.usesTrending");
    }

    @Override
    public void preStart() {
        agent.getMessagingAccess().addStatusMessageListener(m -> {
            KeyValueData d = ((StatusSubsystemData) m).getObject();
            String origin = m.getOriginAgentInfo().getName();
            if (d instanceof KeyValueDataList) {
                for (KeyValueData e : (KeyValueDataList) d) {
                    record(origin, e);
                }
            } else {
                record(origin, d);
            }
        }, BusMessageFilterFactory.messageClass(StatusSubsystemData.class));
    }

    private static void record(String origin, KeyValueData d) {
        if (d.getValue() instanceof Number) {
            LATEST.put(origin + "/" + d.getKey(), ((Number) d.getValue()).doubleValue());
        }
    }

    /** A connection to the trending database. */
    public TrendingConnectionUtils getBusTrendingConnection() {
        return new TrendingConnectionUtils(LATEST);
    }
}
