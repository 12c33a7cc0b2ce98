package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.Camera;

/**
 * The agents of a camera whose data go to SAL, each with its data dictionary. The resource
 * {@code /sal/<csc>/agents.properties} lists them in order, one a line:
 * {@code <agent> = <level>, <dictionary>}, the dictionary being a resource of the same folder
 * that holds one datum a line: {@code <path> <type> <category> <units>} (a category for a
 * configuration parameter, {@code -} for published data; {@code -} for no units).
 */
public class MakeXMLConfiguration {

    /** An agent, its dictionary, and how its data are split into topics. */
    public static class DictionaryConfiguration {

        private final String agentName;
        private final String cscName;
        private final int level;
        private final XMLMaker2.SALType salType;
        private final DataProviderDictionary dictionary;

        DictionaryConfiguration(String agentName, String cscName, int level, XMLMaker2.SALType salType, DataProviderDictionary dictionary) {
            this.agentName = agentName;
            this.cscName = cscName;
            this.level = level;
            this.salType = salType;
            this.dictionary = dictionary;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getCSCName() {
            return cscName;
        }

        /** 0: the agent's data make one topic; 1: a topic for each first path segment. */
        public int getLevel() {
            return level;
        }

        public XMLMaker2.SALType getSALType() {
            return salType;
        }

        public DataProviderDictionary getDictionary() {
            return dictionary;
        }
    }

    private final List<DictionaryConfiguration> configurations = new ArrayList<>();

    private MakeXMLConfiguration(Camera camera, XMLMaker2.SALType salType) throws IOException {
        String folder = "/sal/" + camera.getCscName() + "/";
        for (String line : lines(folder + "agents.properties")) {
            String[] agent = line.split("\\s*=\\s*", 2);
            String[] value = agent[1].split("\\s*,\\s*");
            DataProviderDictionary dictionary = new DataProviderDictionary();
            for (String datum : lines(folder + value[1])) {
                String[] f = datum.split("\\s+");
                boolean setting = !f[2].equals("-");
                DataProviderInfo info = new DataProviderInfo(f[0], setting ? DataProviderInfo.Type.CONFIGURATION
                        : DataProviderInfo.Type.MONITORING, f[0].substring(f[0].lastIndexOf('/') + 1));
                info.addAttribute(DataProviderInfo.Attribute.TYPE, f[1]);
                if (setting) {
                    info.addAttribute(DataProviderInfo.Attribute.CONFIG_CATEGORY, f[2]);
                }
                if (!f[3].equals("-")) {
                    info.addAttribute(DataProviderInfo.Attribute.UNITS, f[3]);
                }
                dictionary.addDataProviderInfoToDictionary(info);
            }
            configurations.add(new DictionaryConfiguration(agent[0], camera.getCscName(), Integer.parseInt(value[0]), salType, dictionary));
        }
    }

    /** The non-blank lines of a resource that are no comments. */
    private static List<String> lines(String resource) throws IOException {
        List<String> out = new ArrayList<>();
        try (InputStream in = MakeXMLConfiguration.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("No resource " + resource);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    out.add(line.trim());
                }
            }
        }
        return out;
    }

    public static MakeXMLConfiguration getInstance(Camera camera, XMLMaker2.SALType salType) throws IOException {
        return new MakeXMLConfiguration(camera, salType);
    }

    public DictionaryConfiguration getDictionaryConfigurationForAgent(String agentName) {
        for (DictionaryConfiguration c : configurations) {
            if (c.getAgentName().equals(agentName)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No dictionary for agent " + agentName);
    }

    public List<DictionaryConfiguration> getOrderedListOfDictionaryConfigurations() {
        return configurations;
    }

    /** The map of the locations that become array indices: {@link Mapping#defaultMapping()}. */
    public Mapping getMapping() {
        return Mapping.defaultMapping();
    }
}
