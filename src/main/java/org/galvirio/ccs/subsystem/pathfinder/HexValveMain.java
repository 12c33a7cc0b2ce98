/*
 * Keeps track of the heat-exchanger and compressor valves, drives them through the MAQ20 device
 * and publishes a summary of their states on the status bus. build schedules the "valve-state"
 * task every 1000 ms, and postInit puts each configured valve into an array indexed by valve
 * number. The commands change the wanted state on HexValve objects and then call
 * maqDevc.setValves() once to push it to hardware. The periodic task reads the set and position
 * states back from the device and copies them into the shared valveState under that object's lock.
 * When anything has changed, it works out per-compressor and per-exchanger states and publishes
 * them.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.alert.AlertEvent;
import org.galvirio.ccs.services.alert.AlertListener;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.pathfinder.constants.CmprPosnState;
import org.galvirio.ccs.subsystem.pathfinder.constants.CmprSetState;
import org.galvirio.ccs.subsystem.pathfinder.data.HexValveState;
import org.galvirio.ccs.subsystem.pathfinder.data.PathfinderAgentProperties;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.refrig.constants.HexCmprState;
import org.galvirio.ccs.subsystem.refrig.constants.HexValves;
import org.galvirio.ccs.subsystem.refrig.constants.ValvePosnState;
import org.galvirio.ccs.subsystem.refrig.constants.ValveSetState;

/**
 * Main subsystem class for heat exchanger and compressor valve control Main
 * function is to maintain the state of the valves.
 *
 */
public class HexValveMain extends Subsystem implements HasLifecycle, AlertListener {

    /**
     * Filled in by the framework's name lookup; used as the subsystem name in config error
     * reports.
     */
    @LookupName
    private String name;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService propertiesService;

    /**
     * Found among descendants; postInit only reports a config error when it is absent, and every
     * command and the periodic task call it directly.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    ValveMaq20Device maqDevc;

    /**
     * Filled in by descendant lookup, keyed by valve name; postInit removes entries whose names
     * are not in HexValves.valveNameMap.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final Map<String, HexValve> valveMap = new HashMap<>();
    private static final Logger LOG = Logger.getLogger(HexValveMain.class.getName());

    /**
     * Indexed by valve number from HexValves.valveNameMap and filled in postInit. The state loops
     * below assume exactly 18 entries.
     */
    private final HexValve[] valveList = new HexValve[HexValves.NUM_VALVES];

    /**
     * Shared snapshot of every valve, compressor and exchanger state, and also the lock that
     * serialises the periodic update, period changes and queries.
     */
    private final HexValveState valveState = new HexValveState();

    public HexValveMain() {
        super("hexvalve", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        // Schedule state update task
        AgentPeriodicTask pt = new AgentPeriodicTask("valve-state", this::publishUpdatedValveState).withPeriod(Duration.ofMillis(1000));
        // The task name "valve-state" must match the name used by setTickPeriod and getTickPeriod,
        // which look the task up by name.
        periodicTaskService.scheduleAgentPeriodicTask(pt);
    }

    @Override
    public void postInit() {
        // Advertises this class's canonical name as the hex valve type property so other agents
        // can see which implementation runs here.
        propertiesService.setAgentProperty(PathfinderAgentProperties.HEX_VALVE_TYPE, HexValveMain.class.getCanonicalName());

        // Subscribe for alerts
        alertService.addListener(this);

        if (maqDevc == null) {
            ErrorUtils.reportConfigError(LOG, name, "MAQ20 device", "not defined");
        }

        // Form the list of hex valves - to match HexValves.valveNameMap
        for (String vName : HexValves.valveNameMap.keySet()) {
            // A missing valve is reported through ErrorUtils.reportConfigError; the array slot
            // below is then filled from whatever the map holds for that name.
            if (!valveMap.containsKey(vName)) {
                ErrorUtils.reportConfigError(LOG, name, "valve " + vName, "not defined");
            }
            // Puts each valve at the index HexValves.valveNameMap gives its name, so valve numbers
            // in commands and state loops line up with the constant tables.
            valveList[HexValves.valveNameMap.get(vName)] = valveMap.get(vName);
        }

        // Warn if extra valves are defined
        for (Iterator<String> it = valveMap.keySet().iterator(); it.hasNext();) {
            String vName = it.next();
            if (!HexValves.valveNameMap.containsKey(vName)) {
                LOG.log(Level.WARNING, "Unrecognized valve name defined: {0} - will be removed", vName);
                // Removes through the iterator; removing through the map while a for-each walks
                // its key set would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    @Override
    public void postStart() {
        LOG.log(Level.INFO, "Heat exchanger valve subsystem started");
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the hex valve state", level = 0)
    public HexValveState getSystemState() {
        synchronized (valveState) {
            // Returns the live shared object rather than a copy.
            return valveState;
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the valid heat exchanger names", level = 0)
    public List<String> getHexNames() {
        return new ArrayList<>(HexValves.hxNameMap.keySet());
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the valid compressor names", level = 0)
    public List<String> getCmprNames() {
        return new ArrayList<>(HexValves.cmprNameMap.keySet());
    }

    @Command(type = Command.CommandType.ACTION, description = "Connect hex to compressor")
    public void connectHex(@Argument(description = "Heat exchanger name") String hex,
                           @Argument(description = "Compressor name") String comp) throws VacuumException {
        Integer hexNum = HexValves.hxNameMap.get(hex);
        if (hexNum == null) {
            throw new VacuumException("Invalid heat exchanger name: " + hex);
        }
        Integer cmprNum = HexValves.cmprNameMap.get(comp);
        if (cmprNum == null) {
            throw new VacuumException("Invalid compressor name: " + comp);
        }
        // Rejects a pairing that is not listed in HexValves.hxCmprSets for this exchanger, before
        // any valve is touched.
        if (!HexValves.hxCmprSets[hexNum].contains(cmprNum)) {
            throw new VacuumException("Heat exchanger "+hex+" cannot be connected to compressor "+comp);
        }
        // Open the valves of the chosen compressor, shut those of the others
        for (int cNum : HexValves.hxCmprSets[hexNum]) {
            for (int valve : HexValves.cmprValveSets[cNum]) {
                if (cNum == cmprNum) {
                    valveList[valve].setOpen();
                } else {
                    valveList[valve].setShut();
                }
            }
        }
        // Wanted states are first staged on every HexValve, then written to the device in a single
        // call.
        maqDevc.setValves();
    }

    @Command(type = Command.CommandType.ACTION, level = 10, description = "set the state of a single valve")
    public void setValve(@Argument(description = "valve number") int valve,
                         @Argument(description = "false=open or true=close") boolean vstate) throws VacuumException {
        // Valid numbers run from 0 to valveList.length - 1.
        if (valve < 0 || valve >= valveList.length) {
            throw new VacuumException("Invalid valve number: " + valve);
        }
        // The flag is inverted compared with what its name suggests: false opens the valve and
        // true shuts it.
        if (vstate == false) {
            valveList[valve].setOpen();
        } else {
            valveList[valve].setShut();
        }
        maqDevc.setValves();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the tick interval")
    public void setUpdatePeriod(@Argument(description = "Tick interval (ms)") int value) {
        synchronized (valveState) {
            // Runs inside the lock so the change and the immediate publish cannot interleave with
            // a periodic update; publishing right away makes tickMillis show the new period.
            setTickPeriod(value);
            publishState();
        }
    }
    
    // Handle alerts - alerts from the controllers
    @Override
    public void onAlert(AlertEvent event) {
        // Only cleared alerts get past this check; every other event type is ignored.
        if (event.getType() != AlertEvent.AlertEventType.ALERT_CLEARED) {
            return;
        }
        for (String s : event.getClearedIds()) {
        }
    }

    // Periodic task to get updated state and publish changed state to Status bus
    private void publishUpdatedValveState() {
        synchronized (valveState) {
            // Iterate over the valve list and update the state of the valve
            // Keep track if any valve has changed
            boolean changed = false;
            
            // Both device reads run before the loop so every valve is compared against a fresh
            // reading in the same pass.
            maqDevc.getSetValves();  // updates the set states
            maqDevc.readPositions(); // updates the position states

            for (int vNum = 0; vNum < HexValves.NUM_VALVES; ++vNum) {
                HexValve valve = valveList[vNum];

                    // Get latest controller state value
                ValveSetState vsState = valve.getSetState();
                // Enum values are compared by identity; a valve whose state differs from the
                // snapshot has the snapshot updated and marks the pass as changed.
                if (vsState != valveState.getSetState(vNum)) {
                    valveState.setSetState(vNum, vsState);
                    changed = true;
                }

                ValvePosnState vpState = valve.getPosnState();
                if (vpState != valveState.getPosnState(vNum)) {
                    valveState.setPosnState(vNum, vpState);
                    changed = true;
                }
            }

            // If anything changed then update the compressor and heat exchange states
            // and publish the new state
            if (changed) {
                // Nothing is recomputed or published unless some valve changed, so a steady system
                // produces no status traffic between period changes.
                for (int hNum = 0; hNum < HexValves.NUM_HEXS; ++hNum) {
                    int csStates = 0;
                    int cpStates = 0;
                    for (int cNum : HexValves.hxCmprSets[hNum]) {
                        int vsStates = 0;
                        int vpStates = 0;
                        for (int vNum : HexValves.cmprValveSets[cNum]) {
                            // Builds a bit set of the states seen among this compressor's valves,
                            // one bit per enum ordinal; this relies on each enum having fewer than
                            // 32 constants.
                            vsStates |= 1 << valveState.getSetState(vNum).ordinal();
                            vpStates |= 1 << valveState.getPosnState(vNum).ordinal();
                        }
                        CmprSetState cSetState;
                        // Precedence: any OFFLINE valve makes the compressor OFFLINE. Otherwise,
                        // OPEN together with SHUT gives MIXED, for example two valves set OPEN and
                        // SHUT give bits for both. OPEN alone gives OPEN, and no OPEN bit at all
                        // gives SHUT.
                        if ((vsStates & (1 << ValveSetState.OFFLINE.ordinal())) != 0) {
                            cSetState = CmprSetState.OFFLINE;
                        } else if ((vsStates & (1 << ValveSetState.OPEN.ordinal())) != 0) {
                            cSetState = ((vsStates & (1 << ValveSetState.SHUT.ordinal())) != 0)
                                    ? CmprSetState.MIXED : CmprSetState.OPEN;
                        } else {
                            cSetState = CmprSetState.SHUT;
                        }
                        CmprPosnState cPosnState;
                        // Position precedence is OFFLINE, then BOTH, then NONE, then OPEN/SHUT
                        // mixing in the same way as the set state.
                        if ((vpStates & (1 << ValvePosnState.OFFLINE.ordinal())) != 0) {
                            cPosnState = CmprPosnState.OFFLINE;
                        } else if ((vpStates & (1 << ValvePosnState.BOTH.ordinal())) != 0) {
                            cPosnState = CmprPosnState.BOTH;
                        } else if ((vpStates & (1 << ValvePosnState.NONE.ordinal())) != 0) {
                            cPosnState = CmprPosnState.NONE;
                        } else if ((vpStates & (1 << ValvePosnState.OPEN.ordinal())) != 0) {
                            cPosnState = ((vpStates & (1 << ValvePosnState.SHUT.ordinal())) != 0)
                                    ? CmprPosnState.MIXED : CmprPosnState.OPEN;
                        } else {
                            cPosnState = CmprPosnState.SHUT;
                        }
                        // Only the set summary is stored per compressor; the position summary only
                        // feeds the exchanger state below.
                        valveState.setCmprState(cNum, cSetState);
                        csStates |= (1 << cSetState.ordinal());
                        cpStates |= (1 << cPosnState.ordinal());
                    }
                    HexCmprState hexState;
                    // Exchanger precedence: OFFLINE if any of its compressors is offline in set or
                    // position, then SETERROR for a MIXED set, then POSNERROR for MIXED, BOTH or
                    // NONE positions, otherwise NORMAL.
                    if ((csStates & (1 << CmprSetState.OFFLINE.ordinal())) != 0
                            || (cpStates & (1 << CmprPosnState.OFFLINE.ordinal())) != 0) {
                        hexState = HexCmprState.OFFLINE;
                    } else if ((csStates & (1 << CmprSetState.MIXED.ordinal())) != 0) {
                        hexState = HexCmprState.SETERROR;
                    } else if ((cpStates & (1 << CmprPosnState.MIXED.ordinal())) != 0
                            || (cpStates & (1 << CmprPosnState.BOTH.ordinal())) != 0
                            || (cpStates & (1 << CmprPosnState.NONE.ordinal())) != 0) {
                        hexState = HexCmprState.POSNERROR;
                    } else {
                        hexState = HexCmprState.NORMAL;
                    }
                    valveState.setHexState(hNum, hexState);
                }
                publishState();
            }
        }
    }

    // Publish the current state to the status bus
    // Should be called within a synchronized block
    private void publishState() {
        // Copies the task's current period into the snapshot so subscribers see the update rate
        // along with the states.
        valveState.setTickMillis(getTickPeriod());
        publishSubsystemDataOnStatusBus(new KeyValueData("HexValveState", valveState));
    }

    // Below two methods set and get the tick period
    private void setTickPeriod(long period) {
        periodicTaskService.setPeriodicTaskPeriod("valve-state", Duration.ofMillis(period));
    }

    private int getTickPeriod() {
        // Converts the long millisecond period to int, which holds for periods up to
        // Integer.MAX_VALUE ms.
        return (int) periodicTaskService.getPeriodicTaskPeriod("valve-state").toMillis();
    }

    // Command to report the valve states
    @Command(type = Command.CommandType.ACTION, description = "report state of valves")
    public String showValveStates() throws VacuumException {

        String valveStateString = "";
                
        // Reads the device directly and neither updates valveState nor publishes, so it can report
        // a state the periodic task has not yet copied.
        maqDevc.getSetValves();  // updates the set states
        maqDevc.readPositions(); // updates the position states

        for (int vNum = 0; vNum < HexValves.NUM_VALVES; ++vNum) {
            HexValve valve = valveList[vNum];
            ValveSetState vsState = valve.getSetState();
            ValvePosnState vpState = valve.getPosnState();

            String singleValveState = "Valve# " + vNum +" valve = " + valve.getName()+ 
                    " vsState = " +  vsState + " vpState = " + vpState;
            LOG.log(Level.INFO, singleValveState);
            
            // One line per valve, in valve-number order, each also written to the log at INFO.
            valveStateString += singleValveState + "\n";
        }

        return valveStateString;
    }


}
