/*
 * Drives a filter exchange across the carousel, the autochanger and an optional loader. setFilter
 * first refreshes all sensors. It then either finishes a filter already held by the autochanger or
 * fetches the requested one from its socket. Each step is a blocking call run in a fixed order,
 * and the command as a whole has a 300000 ms timeout.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * The top of the filter changer agent: carousel, autochanger and loader together. It puts a
 * filter ONLINE: the socket that holds it is turned to STANDBY, the autochanger grabs it there
 * and carries it ONLINE, where the online clamps lock it.
 */
public class FcsMain extends MainModule {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Autochanger autochanger;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Loader loader;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private FilterManager filterManager;

    public FcsMain(String name) {
        super(name, null);
    }

    @Override
    public void updateStateWithSensors() {
        // Carousel first, then autochanger; the loader is optional and is skipped when the tree
        // has none.
        carousel.updateStateWithSensors();
        autochanger.updateStateWithSensors();
        if (loader != null) {
            loader.updateStateWithSensors();
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the carousel and the autochanger are ready.")
    public boolean isChangerReady() {
        // The loader takes no part in readiness; all four device groups must report ready.
        return carousel.myDevicesReady() && autochanger.getAutochangerTrucks().myDevicesReady()
                && autochanger.getLatches().myDevicesReady() && autochanger.getOnlineClamps().myDevicesReady();
    }

    /** Puts the filter of this id ONLINE. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Put the filter of this id ONLINE.", timeout = 300000)
    public void setFilter(int filterID) {
        // The decisions below rely on freshly read sensor values.
        updateStateWithSensors();
        if (!autochanger.isEmpty()) {
            // If the requested filter is already held, the job is finished only when it is not yet
            // ONLINE; otherwise the command does nothing.
            if (autochanger.getFilterID() == filterID) {
                if (!autochanger.isAtOnline()) {
                    autochanger.moveAndClampFilterOnline();
                    Filter filter = filterManager.getFilterByID(filterID);
                    if (filter != null && filter.getFamily() != null) {
                        // The state name is built from the family: family R gives ONLINE_R. With
                        // no filter or no family configured, the state is left unchanged.
                        updateAgentState(FcsEnumerations.FilterState.valueOf("ONLINE_" + filter.getFamily().name()));
                    }
                }
                return;
            }
            // Holding another filter rejects the command before anything has moved.
            throw new RejectedCommandException(getName() + ": the autochanger holds filter " + autochanger.getFilterID()
                    + ": it has to be stored first.");
        }
        CarouselSocket socket = carousel.getSocketHoldingFilter(filterID);
        if (socket == null) {
            throw new RejectedCommandException(getName() + ": no socket of the carousel holds filter " + filterID);
        }
        // The trucks leave STANDBY for HANDOFF first, so the carousel turns only after that move.
        if (autochanger.isAtStandby()) {
            autochanger.getAutochangerTrucks().goToHandOff();
        }
        carousel.rotateSocketToStandby(socket.getName());
        // The grab comes before the carousel clamps are unlocked, so the autochanger holds the
        // filter when the socket releases it.
        autochanger.grabFilterAtStandby();
        carousel.unlockClamps();
        autochanger.moveAndClampFilterOnline();
        Filter filter = filterManager.getFilterByID(filterID);
        if (filter != null && filter.getFamily() != null) {
            updateAgentState(FcsEnumerations.FilterState.valueOf("ONLINE_" + filter.getFamily().name()));
        }
    }
}
