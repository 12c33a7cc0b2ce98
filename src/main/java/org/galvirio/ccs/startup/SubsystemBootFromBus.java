/*
 * Starts a subsystem by announcing a boot status on the bus and then waiting for a BootCommand to
 * answer it. main picks a messaging factory and reads up to three arguments. It registers a
 * listener on a factory bound to the host's Ethernet hardware address, then sends the status. The
 * listener builds and starts the subsystem from the command's data and reports back to main
 * through static fields and a latch. If no command has arrived after a fixed sleep, main boots
 * from the cache when neither a subsystem nor a configuration was requested, and otherwise from a
 * serialized file named after the names and tag.
 */
package org.galvirio.ccs.startup;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.config.BootCommand;
import org.galvirio.ccs.config.BootStatus;
import org.galvirio.ccs.config.ConfigProfile;
import org.galvirio.ccs.config.DataFlavour;
import org.galvirio.ccs.config.Factories;
import org.galvirio.ccs.config.LocalConfigurationProxy;
import org.galvirio.ccs.config.NamesAndTag;
import org.galvirio.ccs.config.SubsystemDescription;
import org.galvirio.ccs.config.TextAndNode;
import org.galvirio.ccs.description.DescriptiveNode;

import java.util.concurrent.CountDownLatch;

/**
 * Boot a subsystem waiting for a configuration message to arrive from the Boot
 * host. The Boot host is notified about forthcoming boot. Upon receipt of a
 * BootCommand the subsystem is built from the received configuration data,
 * unless its data flavour carries no component tree. If no command arrives in
 * time, the subsystem is booted from the cache or from a serialized file.
 */
public class SubsystemBootFromBus {

    /**
     * Set by the listener thread as soon as a BootCommand is seen; volatile so main reads the
     * current value after its sleep.
     */
    static volatile boolean commandReceived;
    /**
     * Holds any exception from building or starting the subsystem, so main can rethrow it on its
     * own thread.
     */
    static volatile Exception thrown;
    /**
     * Counted down in the listener's finally block, so main's await also returns when reading the
     * command fails.
     */
    static final CountDownLatch bootDone = new CountDownLatch(1);
    /**
     * Milliseconds main sleeps before checking whether a command arrived.
     */
    static final long TIMEOUT = 1000L;

    public static void main(String[] args) throws Exception {

        // A factory class given as a system property takes precedence; the bus factory is only a
        // default.
        if (System.getProperty(MessagingFactory.FACTORY_PROPERTY) == null) {
            System.setProperty(MessagingFactory.FACTORY_PROPERTY, "org.galvirio.ccs.bus.BusMessagingFactory");
        }
        String requestedSubsystem = "";
        String requestedConfiguration = "";
        String requestedTag = "";

        // Cases fall through: three arguments set tag, configuration and subsystem, two set the
        // last two, and one sets only the subsystem; any other count leaves all three empty.
        switch (args.length) {
            case 3:
                requestedTag = args[2];
            case 2:
                requestedConfiguration = args[1];
            case 1:
                requestedSubsystem = args[0];
        }

        /**
         * Register purpose specific listener for BootCommands received from
         * Boot.
         */
        String macAddress = Subsystem.getEthHardAddress();

        MessagingFactory mfact = MessagingFactory.getInstance().forSubsystem(macAddress);
        mfact.addCommandListener(new CommandListener() {

            public void onCommand(Command command) {
                // Other command types are ignored and do not count the latch down.
                if (command instanceof BootCommand) {
                    try {
                    String userName = "";
                    int level = 10;
                    commandReceived = true;
                    BootCommand bcmd = (BootCommand) command;
                    String subsystemName = bcmd.getSubsystemName();
                    String configName = bcmd.getConfigName();
                    String tag = bcmd.getTag();
                    ConfigProfile configProfile = null;
                    SubsystemDescription description = null;
                    // With a null or empty config name the data is a bare SubsystemDescription,
                    // wrapped into a profile with an empty user name and level 10; otherwise the
                    // data is a ConfigProfile that already holds the description.
                    if (configName == null || "".equals(configName)) {
                        description = (SubsystemDescription) bcmd.getConfigurationData();
                        configProfile = Factories.createConfigProfile(description, configName, tag, userName, level);
                    } else {
                        configProfile = (ConfigProfile) bcmd.getConfigurationData();
                        description = configProfile.getSubsystemDescription();
                    }
                    DataFlavour dataFlavour = description.getDataFlavour();
                    DescriptiveNode componentNode = null;
                    // Only these two flavours yield a component tree; for any other flavour
                    // componentNode stays null, nothing is built, and main returns without error
                    // once the latch is released.
                    switch (dataFlavour) {
                        case TREE_FROM_SOURCE:
                            componentNode = ((TextAndNode) description
                                    .getConfigurationData()).getComponentNode();
                            break;
                        case PURE_OBJECT_TREE:
                            componentNode = (DescriptiveNode) description
                                    .getConfigurationData();
                    }
                    if (componentNode != null) {

                        try {
                            // The tree is cached only after the subsystem has been built from it
                            // and given its configuration proxy.
                            Subsystem subsystem = BootUtils
                                    .rawSubsystemFromDescriptionNode(
                                            componentNode, null,
                                            subsystemName, configName, tag);
                            LocalConfigurationProxy configurationAccess = new LocalConfigurationProxy(
                                    configProfile);
                            subsystem.setConfigurationProxy(configurationAccess);
                            BootUtils.saveInCache(componentNode, subsystemName, configName, tag);
                            subsystem.start();
                        } catch (Exception exc) {
                            // Stored rather than thrown because this code runs on the messaging
                            // thread, not on main.
                            thrown = exc;
                        }
                    }
                    } finally {
                        bootDone.countDown();
                    }
                }
            }

            public void onReply(CommandReply reply) {
            }

            public void onAck(CommandAck ack) {
            }
        }
        );
        BootStatus bootStatus = new BootStatus(requestedSubsystem, requestedConfiguration, requestedTag);
        bootStatus.setOrigin(macAddress);
       
        boolean inTestContext = Boolean.getBoolean("org.galvirio.ccs.testcontext");
        bootStatus.setInTestContext(inTestContext);
        // Sent after the listener is registered, so a reply that arrives at once is not missed.
        mfact.sendStatus(bootStatus);
                                    
        Thread.sleep(TIMEOUT);
        if ( commandReceived){ 
            // Blocks until the listener's finally block has run.
            bootDone.await();
            if ( thrown != null) throw thrown;
        } else { // no reply from Boot
            
            // Both the subsystem and the configuration left empty selects the cached boot.
            if ("".equals(requestedSubsystem) && "".equals(requestedConfiguration)) {
                BootUtils.bootFromCache();
                
            } else {
                NamesAndTag namesAndTag = new NamesAndTag(requestedSubsystem, requestedConfiguration, requestedTag);
                // The file name is the NamesAndTag text with ".ser" appended.
                SubsystemBootFromStream.main(new String[]{namesAndTag.toString()+".ser"});
                
            }
        }
                
    }
}
