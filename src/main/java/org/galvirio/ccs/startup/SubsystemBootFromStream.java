package org.galvirio.ccs.startup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.galvirio.ccs.config.DataFlavour;
import org.galvirio.ccs.description.DescriptiveNode;

/**
 * Boots a subsystem from a description tree saved by {@link BootUtils#saveInCache}: the file
 * named on the command line, as given or else in the cache directory.
 */
public class SubsystemBootFromStream {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: SubsystemBootFromStream <file>.ser");
        }
        File f = new File(args[0]);
        boot(f.exists() ? f : new File(BootUtils.cacheDir(), args[0]));
    }

    /** Builds the subsystem the file describes, loads its configuration and starts it. */
    static NodeModularSubsystem boot(File file) throws IOException, ClassNotFoundException {
        DescriptiveNode node;
        String subsystemName;
        String configName;
        String tag;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            node = (DescriptiveNode) in.readObject();
            subsystemName = (String) in.readObject();
            configName = (String) in.readObject();
            tag = (String) in.readObject();
        }
        NodeModularSubsystem s = BootUtils.rawSubsystemFromDescriptionNode(node, null, subsystemName, configName, tag);
        BootUtils.configure(s, BootUtils.describe(s, DataFlavour.PURE_OBJECT_TREE, node), configName, null);
        s.start();
        return s;
    }
}
