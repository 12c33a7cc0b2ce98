/*
 * Tracks agent presence from status messages. Each status arms a one-shot timeout for its agent on
 * a daemon Timer, and a later status cancels and replaces it. A fired timeout or an end status
 * removes the agent and tells listeners it disconnected. The first status from an unknown agent
 * tells them it connected. The agent-to-task map is guarded by the instance lock, which the timer
 * thread also takes through removeAgent.
 */
package org.galvirio.ccs.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *                    "Default" Agent presence manager
 */
class DefaultAgentPresenceManager extends AgentPresenceManager {

  /**
   * One-shot expiry for a single agent; it keeps the period it was armed with so a status carrying
   * no period can reuse it.
   */
  class TimeoutTask extends TimerTask {

    private final Agent agent;

    private final int broadcastPeriod;

    TimeoutTask(Agent _agent, final int _broadcastPeriod) {
      agent = _agent;
      broadcastPeriod = _broadcastPeriod;
    }

    int getBroadcastPeriod() {
      return broadcastPeriod;
    }

    @Override
    public void run() {
      // removing agent from mapAgents
      removeAgent(agent);
    }
  }

  // ----------------------------------------------------------------------------
  // private attributes

  private final Map<Agent, TimeoutTask> mapAgents = new HashMap<>();

  /**
   * With a period of 10 the timeout is 1000 * 3 * 10 = 30000 ms.
   */
  private static final int SUSPICION_LENGTH = 3;

  private final Timer timer;

  public DefaultAgentPresenceManager(String system) {
    super(system);
    timer = new Timer(true);
  }

  @Override
  public void onStatus(BusMessage status) {
    // Checking that the received message is indeed a status one
    if (status instanceof Status) {
      Agent agent = ((Status) status).getAgent();
      // Distribution info is stored only for the first heartbeat of a name; removeAgent drops it,
      // so the next heartbeat after a removal records it again.
      if (distInfoMap.get( agent.getName() ) == null && status instanceof HeartBeatStatus) {
        distInfoMap.put(agent.getName(),((HeartBeatStatus ) status).getDistributionInfo() );
      }
      if (status instanceof StatusForEnd) {
        log.debug("remove agent on status end");
        removeAgent(agent);
      } else if (agent != null) {
        // Only heartbeats carry a period; -1 makes updateAgent keep the agent's current period, or
        // use 10 for a new agent.
        int broadCastPeriod = (status instanceof HeartBeatStatus) ? ( (HeartBeatStatus) status).getStatusBroadcastPeriod() : -1;
        updateAgent(agent,broadCastPeriod);
      }
    }
  }

  private synchronized void updateAgent(Agent agent, int tempBroadcastPeriod) {
    int statusBroadcastPeriod = -1;
    TimeoutTask task = mapAgents.get(agent);
    if (task != null) {
      // agent already registered
      task.cancel();
      // A cancelled TimerTask cannot be scheduled again, so a fresh task replaces it and no
      // connection is reported.
      statusBroadcastPeriod =  (tempBroadcastPeriod == -1) ? task.getBroadcastPeriod() : tempBroadcastPeriod;
      task = new TimeoutTask(agent,statusBroadcastPeriod);
      addAgent(agent,task,false);
    } else {
      // we hadn't registered this agent so we will add a new Timeout
      statusBroadcastPeriod = (tempBroadcastPeriod == -1) ? 10 : tempBroadcastPeriod;
      task = new TimeoutTask(agent,statusBroadcastPeriod );
      addAgent(agent,task,true);
    }
    log.debug("resetting timer for agent " + agent.getName() + " to " + statusBroadcastPeriod);
    // broadcast period is in seconds; the agent is dropped after SUSPICION_LENGTH missed periods
    timer.schedule(task, 1000 * SUSPICION_LENGTH * statusBroadcastPeriod);
  }

  private synchronized void removeAgent(Agent agent) {
    log.debug("removing agent " + agent.getName());
    // A missing task means the agent is already gone, so listeners are not told twice.
    TimeoutTask t = mapAgents.remove(agent);
    distInfoMap.remove(agent.getName());
    if (t != null) {
      t.cancel();
      disconnecting(agent);
    } else {
      log.debug("removing agent with null timer");
    }
  }

  private synchronized void addAgent(Agent agent, final TimeoutTask task, boolean isNewAgent) {
      mapAgents.put(agent, task);
      if (isNewAgent) connecting(agent);
  }

  @Override
  public synchronized List<Agent> listAgent(int applayer) {
    // Returns a snapshot copy; applayer is not used.
    return new ArrayList<>(mapAgents.keySet());
  }

  @Override
  public List<Agent> listAgents(int applayer) {
    return listAgent(applayer);
  }

  @Override
  public void connecting(Agent agent) {
    for( AgentPresenceListener l : listAPL) l.connecting(agent);
  }

  @Override
  public void disconnecting(Agent agent) {
    for( AgentPresenceListener l : listAPL) l.disconnecting(agent);
  }

  @Override
  public void addAgentPresenceListener(AgentPresenceListener l) {
    listAPL.add(l);
  }

  @Override
  public void removeAgentPresenceListener(AgentPresenceListener l) {
    listAPL.remove(l);
  }
}
