// Stand-in for the rafts subsystem that the master control module drives (no camera here): its
// state moves in set times, and it counts the commands it ran.
package org.galvirio.ccs.stubs.mcm;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystem.mcm.data.RaftState;

/**
 * The rafts (agent {@code rafts}): QUIESCENT, INTEGRATING on {@code integrate}, READING_OUT on
 * {@code readout} for {@link #READOUT_MILLIS}, then QUIESCENT; {@code clear [n]} takes
 * {@link #CLEAR_MILLIS} a clear and leaves them QUIESCENT; {@code discardRows n} while
 * integrating.
 */
public class SimRafts extends Subsystem {

    public static final long CLEAR_MILLIS = 50, READOUT_MILLIS = 500;
    private final Map<String, Integer> counts = new TreeMap<>();

    public SimRafts() {
        super("rafts");
        updateAgentState(RaftState.QUIESCENT);
    }

    private synchronized void run(String command, RaftState from) {
        RaftState state = getAgentService(AgentStateService.class).getState(RaftState.class);
        if (from != null && state != from) {
            throw new InvalidStateException("RAFTS:" + state, command);
        }
        counts.merge(command, 1, Integer::sum);
    }

    @Command(description = "Clears the CCDs once")
    public void clear() throws InterruptedException {
        clear(1);
    }

    @Command(description = "Clears the CCDs n times")
    public void clear(int n) throws InterruptedException {
        run("clear", null);
        Thread.sleep(CLEAR_MILLIS * n);
        updateAgentState(RaftState.QUIESCENT);
    }

    @Command(description = "Starts integrating")
    public void integrate() {
        run("integrate", RaftState.QUIESCENT);
        updateAgentState(RaftState.INTEGRATING);
    }

    @Command(description = "Reads the CCDs out")
    public void readout() {
        run("readout", RaftState.INTEGRATING);
        updateAgentState(RaftState.READING_OUT);
        getScheduler().schedule(() -> updateAgentState(RaftState.QUIESCENT), READOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Command(description = "Discards rows while integrating")
    public void discardRows(int n) {
        run("discardRows", RaftState.INTEGRATING);
    }

    @Command(type = Command.CommandType.QUERY, description = "The number of times each command ran")
    public synchronized Map<String, Integer> getCounts() {
        return new TreeMap<>(counts);
    }
}
