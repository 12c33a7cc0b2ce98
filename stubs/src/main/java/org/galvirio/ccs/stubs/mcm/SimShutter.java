// Stand-in for the shutter subsystem that the master control module drives (no shutter here):
// its state moves in set times, and it counts the commands it ran.
package org.galvirio.ccs.stubs.mcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystem.mcm.data.ShutterState;

/**
 * The shutter (agent {@code shutter}): CLOSED; {@code expose ms} makes it OPENING, OPEN after
 * {@link #MOVE_MILLIS}, CLOSING after the exposure, CLOSED after {@link #MOVE_MILLIS};
 * {@code close} ends an exposure early; {@code prepare} readies it.
 */
public class SimShutter extends Subsystem {

    public static final long MOVE_MILLIS = 100;
    private final Map<String, Integer> counts = new TreeMap<>();
    private final List<ScheduledFuture<?>> moves = new ArrayList<>();

    public SimShutter() {
        super("shutter");
        updateAgentState(ShutterState.CLOSED);
    }

    private ShutterState state() {
        return getAgentService(AgentStateService.class).getState(ShutterState.class);
    }

    private void later(long millis, ShutterState state) {
        moves.add(getScheduler().schedule(() -> updateAgentState(state), millis, TimeUnit.MILLISECONDS));
    }

    @Command(description = "Readies the shutter for an exposure")
    public synchronized void prepare() {
        counts.merge("prepare", 1, Integer::sum);
    }

    @Command(description = "Opens the shutter for the given milliseconds")
    public synchronized void expose(int millis) {
        if (state() != ShutterState.CLOSED) {
            throw new InvalidStateException("SHUTTER:" + state(), "expose");
        }
        counts.merge("expose", 1, Integer::sum);
        moves.clear();
        updateAgentState(ShutterState.OPENING);
        later(MOVE_MILLIS, ShutterState.OPEN);
        later(MOVE_MILLIS + millis, ShutterState.CLOSING);
        later(2 * MOVE_MILLIS + millis, ShutterState.CLOSED);
    }

    @Command(description = "Closes the shutter")
    public synchronized void close() {
        counts.merge("close", 1, Integer::sum);
        if (state() == ShutterState.OPENING || state() == ShutterState.OPEN) {
            moves.forEach(m -> m.cancel(false));
            moves.clear();
            updateAgentState(ShutterState.CLOSING);
            later(MOVE_MILLIS, ShutterState.CLOSED);
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "The number of times each command ran")
    public synchronized Map<String, Integer> getCounts() {
        return new TreeMap<>(counts);
    }
}
