package org.galvirio.ccs.subsystem.rafts;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.drivers.reb.BaseSet;
import org.galvirio.ccs.drivers.reb.REBException;
import org.galvirio.ccs.drivers.reb.sim.ClientFactorySimulation;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A REB of the raft: its board ({@code id}, reached through the network interface
 * {@code ifcName}), opened when the agent starts, a simulated board in the run mode
 * {@code simulation} ({@value #RUN_MODE}); and its image processing, whose FITS service (the
 * tree's) gives the headers of the images.
 */
public class REBDevice implements HasLifecycle {

    public static final String RUN_MODE = "org.galvirio.ccs.run.mode";
    private static final Logger LOG = Logger.getLogger(REBDevice.class);
    @LookupName
    private String name;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private FitsService fitsService;
    private int id;
    private String ifcName;
    private final BaseSet bss = new BaseSet();
    private ImageProc imageProc;

    @Override
    public void init() {
        imageProc = new ImageProc(fitsService);
    }

    @Override
    public void start() {
        String mode = System.getProperty(RUN_MODE, BootstrapResourceUtils.getBootstrapSystemProperties().getProperty(RUN_MODE, ""));
        if (mode.equals("simulation")) {
            bss.setClientFactory(new ClientFactorySimulation());
        }
        try {
            bss.open(0, id, ifcName);
        } catch (REBException x) {
            LOG.warn("REB " + name + " is offline: " + x.getMessage());
        }
    }

    @Override
    public void shutdown() {
        bss.close();
    }

    public ImageProc getImageProc() {
        return imageProc;
    }
}
