/*
 * Models the older autochanger in memory: goToPosition walks trucksPosition toward a target by one
 * velocity step per tick, and the latch and clamp commands set flags, wait a tick where the
 * latches move, and publish the status to observers as a ValueUpdate. The grab, ungrab and move
 * commands chain the position and latch steps and refuse, by exception, moves that the clamp, the
 * filter on the trucks or a stop forbid. initModule must run first, since it creates the map that
 * publishStatus fills. The sensor methods hand off to the first current-generation Autochanger
 * found in the subsystem tree and do nothing when there is none.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.AutoChanger;
import org.galvirio.ccs.subsystems.fcs.common.FilterLocation;

/**
 * The autochanger of the oldest generation: its trucks run between the standby position, where
 * their latches take a filter from the carousel or give it back, and the online position, where
 * the online clamp holds the filter. A move of the trucks takes the time their velocity gives
 * and can be stopped, the latches take a tick to close or open; the flip rail is the module named
 * "fliprail".
 * <p>
 * In the mid generation's trees (the CPPM bench) the autochanger of the current generation
 * beside it reads the sensors of its safety-PLC gateway: the latch modules take their sensors
 * from the gateway's bytes, and the checks before a latch moves are that autochanger's.
 */
public class AutoChangerModule extends Module implements AutoChanger {

    private static final long serialVersionUID = 1L;
    // name used with notifyObservers to publish the autochanger status.
    public static String publishedByAutoChangerOutputName = "publishedByAutoChanger";

    private double standbyPosition = 0;
    private double onlinePosition = 100;
    /** Trucks velocity, in position units per second. */
    private double trucksVelocity = 100;
    /**
     * Starts at 100, the online position, so isAtStandby is false until a move to 0.
     */
    private volatile double trucksPosition = 100;
    /**
     * Volatile because stopMotion and the getters run unsynchronized, reading and writing these
     * while a synchronized goToPosition loop is running.
     */
    private volatile boolean moving;
    private volatile boolean stopped;
    private volatile Filter filterOnTrucks;
    private volatile Filter filterOnline;
    private volatile boolean latchesLocked;
    private volatile boolean onlineClampClosed;
    private Map<String, Object> publishedByAutoChanger;

    @Override
    public void initModule() {
        log.info("[AutoChangerModule] Initializing the autochanger module ");
        initPublishedData();
    }

    @Override
    public void initPublishedData() {
        publishedByAutoChanger = new LinkedHashMap<>();
    }

    public Map<String, Object> getStatusData() {
        publishedByAutoChanger.put("trucksPosition", trucksPosition);
        publishedByAutoChanger.put("moving", moving);
        publishedByAutoChanger.put("filterOnTrucks", filterOnTrucks == null ? "none" : filterOnTrucks.getName());
        publishedByAutoChanger.put("filterOnline", filterOnline == null ? "none" : filterOnline.getName());
        publishedByAutoChanger.put("latchesLocked", latchesLocked);
        publishedByAutoChanger.put("onlineClampClosed", onlineClampClosed);
        // Returns a copy, so a published map is not changed by a later call.
        return new LinkedHashMap<>(publishedByAutoChanger);
    }

    @Override
    public void locateTrucks() {
        log.info(getName() + ": trucks at position " + trucksPosition);
    }

    public FlipRailModule getFliprail() {
        return (FlipRailModule) getModule("fliprail");
    }

    @Override
    public double getTrucksPosition() {
        return trucksPosition;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isEmpty() {
        return filterOnTrucks == null;
    }

    public boolean isAtStandby() {
        // Exact double equality: a completed move lands exactly on the target, but a stopped one
        // may not, and then this is false.
        return trucksPosition == standbyPosition;
    }

    @Override
    public Filter getFilterOnTrucks() {
        return filterOnTrucks;
    }

    public Filter getFilterOnline() {
        return filterOnline;
    }

    public boolean isOnlineClampClosed() {
        return onlineClampClosed;
    }

    /** Moves the trucks to the position; returns once they are there or stopped. */
    @Override
    public synchronized String goToPosition(double position) throws BadCommandException {
        // Any move is refused while the online clamp is closed; moveFilterToStandby clears that
        // flag before calling here.
        if (onlineClampClosed) {
            throw new BadCommandException(getName() + ": the online clamp holds the filter, open it first.");
        }
        moving = true;
        // Cleared at the start so that a stop of an earlier move does not end this one.
        stopped = false;
        try {
            while (trucksPosition != position && !stopped) {
                // With trucksVelocity 100 and a tickMillis of 50, the step is 5 units, so the
                // 100-unit run from online to standby takes 20 ticks, about one second.
                double step = trucksVelocity * tickMillis / 1000.0;
                double left = position - trucksPosition;
                // The last, shorter step snaps to the target so the loop's exact test ends; from 3
                // toward 0 with a step of 5 the position becomes 0, not -2.
                trucksPosition = Math.abs(left) <= step ? position : trucksPosition + Math.signum(left) * step;
                Thread.sleep(tickMillis);
            }
        } catch (InterruptedException x) {
            // An interrupt ends the move like stopMotion, and the result reports the position
            // reached.
            stopped = true;
        } finally {
            moving = false;
        }
        publishStatus();
        return stopped ? getName() + ": trucks stopped at " + trucksPosition : getName() + ": trucks at " + position;
    }

    @Override
    public String stopMotion() {
        if (!moving) {
            return getName() + ": trucks are already stopped";
        }
        // Only sets the flag; the running loop sees it at its next test, after at most one tick,
        // and this returns without waiting.
        stopped = true;
        return getName() + ": stopping trucks";
    }

    @Override
    public String grabbeFilterAtStandby(Filter filter) throws BadCommandException, ErrorInCommandExecutionException {
        if (!isEmpty()) {
            throw new BadCommandException(getName() + ": trucks already hold " + filterOnTrucks.getName());
        }
        // goToPosition returns normally on a stop, so checkNotStopped turns a stopped move into an
        // error before the latches lock.
        goToPosition(standbyPosition);
        checkNotStopped();
        return lockLatchesAtStandby(filter);
    }

    @Override
    public String unGrabbeFilterAtStandby() throws BadCommandException, ErrorInCommandExecutionException {
        // Needs both a filter on the trucks and the trucks exactly at standby.
        if (isEmpty() || !isAtStandby()) {
            throw new BadCommandException(getName() + ": trucks hold no filter at standby");
        }
        return unlockLatchesAtStandby();
    }

    @Override
    public String lockLatchesAtStandby(Filter filter) throws BadCommandException {
        if (!isAtStandby()) {
            throw new BadCommandException(getName() + ": latches lock only at standby");
        }
        moveLatches();
        latchesLocked = true;
        filterOnTrucks = filter;
        // Only locking sets the filter's location; unlocking clears filterOnTrucks and leaves the
        // location as it was.
        filter.setFilterLocation(FilterLocation.ONAUTOCHANGER);
        publishStatus();
        return getName() + ": " + filter.getName() + " is held by the trucks";
    }

    @Override
    public String unlockLatchesAtStandby() throws BadCommandException {
        if (!isAtStandby()) {
            throw new BadCommandException(getName() + ": latches unlock only at standby");
        }
        moveLatches();
        latchesLocked = false;
        filterOnTrucks = null;
        publishStatus();
        return getName() + ": latches unlocked";
    }

    @Override
    public String moveFilterToOnline(Filter filter) throws BadCommandException, ErrorInCommandExecutionException {
        checkOnTrucks(filter);
        // Identity test: if this filter is already online the trucks do not move and the success
        // message returns at once.
        if (filterOnline != filter) {
            goToPosition(onlinePosition);
            checkNotStopped();
            // Set only after a completed move, since a stop throws first.
            filterOnline = filter;
        }
        return getName() + ": " + filter.getName() + " is online";
    }

    @Override
    public String moveFilterToStandby(Filter filter) throws BadCommandException, ErrorInCommandExecutionException {
        checkOnTrucks(filter);
        // Both cleared before the move so goToPosition's clamp check passes; its final
        // publishStatus carries these changes.
        onlineClampClosed = false;
        filterOnline = null;
        goToPosition(standbyPosition);
        checkNotStopped();
        return getName() + ": " + filter.getName() + " is at standby";
    }

    public String closeOnlineClamp() throws BadCommandException {
        if (filterOnline == null) {
            throw new BadCommandException(getName() + ": no filter online to clamp");
        }
        onlineClampClosed = true;
        publishStatus();
        return getName() + ": online clamp closed";
    }

    private void moveLatches() {
        try {
            Thread.sleep(tickMillis);
        } catch (InterruptedException x) {
            // Restores the interrupt flag, and the latch flags still change after the shortened
            // wait.
            Thread.currentThread().interrupt();
        }
    }

    private void checkOnTrucks(Filter filter) throws BadCommandException {
        // Identity, not equals; a null filter is rejected and printed as null in the message.
        if (filter == null || filter != filterOnTrucks) {
            throw new BadCommandException(getName() + ": " + filter + " is not on the trucks");
        }
    }

    private void checkNotStopped() throws ErrorInCommandExecutionException {
        if (stopped) {
            throw new ErrorInCommandExecutionException(getName() + ": trucks stopped at " + trucksPosition);
        }
    }

    private void publishStatus() {
        setChanged();
        notifyObservers(new ValueUpdate(this, publishedByAutoChangerOutputName, getStatusData()));
    }

    /** The autochanger of the current generation in the same tree, or null. */
    private Autochanger sensorsAutochanger() {
        List<Autochanger> found = getSubsystem().getComponentLookup().listDescendants(null, Autochanger.class);
        // Only the first match is used; null when the tree has none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the CANopen devices of the autochanger answer. */
    public boolean isCANDevicesReady() {
        Autochanger autochanger = sensorsAutochanger();
        // Reports ready when there is no such autochanger, else the answer of its tcpProxy.
        return autochanger == null || autochanger.getTcpProxy().isHardwareReady();
    }

    /**
     * Reads the gateway's sensors and updates the autochanger, then gives the latch modules the
     * bytes of that same read.
     */
    public void updateStateWithSensors() {
        Autochanger autochanger = sensorsAutochanger();
        if (autochanger == null) {
            return;
        }
        autochanger.updateStateWithSensors();
        // Taken from that autochanger's gateway after its update has run.
        int[] bytes = autochanger.acSensorsGateway.createStatusDataPublishedByPlutoGatewayModule().getReadValues();
        String[] hexaValues = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString gives lower-case digits with no zero padding, so 10 becomes a
            // and 255 becomes ff, and a negative value gives eight digits.
            hexaValues[i] = Integer.toHexString(bytes[i]);
        }
        // Every latch module in the tree gets the same array.
        for (AutochangerLatchModule latch : getSubsystem().getComponentLookup().listDescendants(null, AutochangerLatchModule.class)) {
            latch.updateStateWithSensors(hexaValues);
        }
    }

    public void checkConditionsForClosingLatches() {
        Autochanger autochanger = sensorsAutochanger();
        // With an autochanger found, its check throws RejectedCommandException on a failed
        // condition; without one nothing is checked.
        if (autochanger != null) {
            autochanger.checkConditionsForClosingLatches();
        }
    }

    public void checkConditionsForOpeningLatches() {
        Autochanger autochanger = sensorsAutochanger();
        if (autochanger != null) {
            autochanger.checkConditionsForOpeningLatches();
        }
    }

    @Override
    public String toString() {
        // Begins with a line break, so the text starts on its own line when appended.
        return "\n" + getName() + " trucks at " + trucksPosition + ", filter on trucks: "
                + (filterOnTrucks == null ? "none" : filterOnTrucks.getName());
    }
}
