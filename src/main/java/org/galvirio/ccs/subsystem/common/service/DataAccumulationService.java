/*
 * Keeps running totals for registered data paths across restarts. Paths are registered before
 * preStart, which trims the persisted map to those paths. After start, a retry loop fetches each
 * path's latest value from the trending database every 10 seconds until every path has one. That
 * value plus any increments persisted meanwhile becomes the path's baseline in
 * databaseBaselinesMap, and later accumulation continues there. Until then, increments go to the
 * persisted map, are saved at once, and callers see NaN.
 */
package org.galvirio.ccs.subsystem.common.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.PersistencyService;
import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.localdb.statusdb.server.TrendingData;
import org.galvirio.ccs.localdb.trendserver.TrendingClientService;
import org.galvirio.ccs.localdb.utils.TrendingConnectionUtils;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Service for accumulation of data on registered paths. Agents that use this
 * service need to register the paths to be accumulated.
 *
 */
public class DataAccumulationService implements AgentService, ServiceLifecycle {

    private static final Logger LOG = Logger.getLogger(DataAccumulationService.class.getCanonicalName());
    /**
     * Static, so isNeeded() can be called before any instance exists; startForAgent returns it, so
     * the service starts only where some code has called isNeeded().
     */
    private static boolean isNeeded = false;

    @LookupField(strategy = LookupField.Strategy.TREE)
    AlertService alertService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    PersistencyService persistencyService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private TrendingClientService trendingService;
    
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;
    
    
    /**
     * Holds increments accumulated for a path while its database baseline is unknown. It is reset
     * to 0 once that baseline has absorbed them.
     */
    @Persist
    public volatile Map<String, Double> persistedBaselinesMap = new ConcurrentHashMap<>();
    
    /**
     * A path's presence here switches both accumulation and reads from the persisted map to this
     * one.
     */
    public volatile Map<String, Double> databaseBaselinesMap = new ConcurrentHashMap<>();
    /**
     * Guards the choice of map for a path together with the read-modify-write on it, so a baseline
     * fetch and an increment cannot interleave.
     */
    private final Object accumulationDataLock = new Object();

    public final Set<String> accumulatedDataSet = new HashSet<>();
    /**
     * Paths whose last fetch returned no data; the clear handler for problemFetchingBaselines
     * reads it.
     */
    public final Set<String> missingBaselinesSet = new HashSet<>();

    private final Alert cannotConnectToRestServerAlert = new Alert("UnavailableRestServer", "Alert raised when the connection to the rest-server could not be achieved.");
    private final Alert problemFetchingBaselines = new Alert("UnavailableDataFromRestServer", "Alert raised when data cannot be retrieved from the rest server.");
    /**
     * Volatile because the retry thread writes it and the alert clear handler reads it.
     */
    private volatile boolean connectedToRestServer = false;

    /**
     * Set in preStart; from then on registerAccumulatedDataPath throws.
     */
    private boolean hasBeenInitialized = false;

    @Override
    public String getAgentServiceName() {
        return "dataAccumulationService";
    }

    @Override
    public boolean startForAgent(AgentInfo agentInfo) {
        return isNeeded;
    }

    public static void isNeeded() {
        System.setProperty("org.galvirio.ccs.agent.usesTrending", "true");
        isNeeded = true;
    }

    @Override
    public void preStart() {
        hasBeenInitialized = true;
        // The trimming loop below reads persistedBaselinesMap after this load call.
        persistencyService.load();

        Map<String, Double> baselines = new ConcurrentHashMap<>();
        // Rebuilds the persisted map with exactly the registered paths, each keeping its persisted
        // value or starting at 0. Entries for paths no longer registered are dropped.
        for (String path : accumulatedDataSet) {
            Double persistedValue = persistedBaselinesMap.remove(path);
            baselines.put(path, persistedValue == null ? 0. : persistedValue);
        }
        persistedBaselinesMap.clear();
        persistedBaselinesMap.putAll(baselines);
    }

    @Override
    public void afterStart() {
        // The first attempt runs on the calling thread; any retries run on the subsystem
        // scheduler.
        initializeTillDone();
    }

    @Override
    public void preInit() {
        alertService.registerAlert(cannotConnectToRestServerAlert, new ClearAlertHandler() {
            @Override
            public ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
                // The connection alert may clear only after a later attempt obtained a connection.
                if (connectedToRestServer) {
                    return ClearAlertCode.CLEAR_ALERT;
                }
                return ClearAlertCode.DONT_CLEAR_ALERT;
            }
        });

        alertService.registerAlert(problemFetchingBaselines, new ClearAlertHandler() {
            @Override
            public ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
                // The fetch alert may clear only once no registered path is missing its baseline.
                if (missingBaselinesSet.isEmpty()) {
                    return ClearAlertCode.CLEAR_ALERT;
                }
                return ClearAlertCode.DONT_CLEAR_ALERT;
            }
        });
        persistencyService.setAutomatic(false, true);
    }

    /**
     * Register a data path to be accumulated between ccd restarts.
     *
     * @param path relative path on the form "somePath/someDatum" (i.e. relative
     * to framework node level).
     */
    public void registerAccumulatedDataPath(String path) {
        if (hasBeenInitialized) {
            throw new RuntimeException("Too late to register accumulated data paths. "
                    + "It has to be done before the HasLifecycle::start phase.");
        }
        // Set.add returns false for a duplicate, so registering the same path twice fails.
        if (!accumulatedDataSet.add(path)) {
            throw new RuntimeException("Path " + path + " was already added to the data accumulation service.");
        }
    }

    private void initializeTillDone() {
        LOG.log(Level.INFO, "Initializing baselines for counters.");
        boolean initializationDone = initializeAccumulatedBaselinesFromDatabase();
        if (!initializationDone) {
            // Retries every 10 seconds with no limit; each retry fetches only the paths still
            // missing.
            subsys.getScheduler().schedule(() -> initializeTillDone(), 10L, TimeUnit.SECONDS);
        }
    }


    private boolean initializeAccumulatedBaselinesFromDatabase() {
        // Only registered paths are put into databaseBaselinesMap, so equal sizes mean every path
        // already has its baseline and no connection is needed.
        if (databaseBaselinesMap.size() == accumulatedDataSet.size()) {
            return true;
        }
        TrendingConnectionUtils trendingUtils = trendingService.getBusTrendingConnection();
        connectedToRestServer = (trendingUtils != null);
        if (trendingUtils == null) {
            alertService.raiseAlert(cannotConnectToRestServerAlert, AlertState.WARNING,
                    "Failed to connect to the database.", AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
            return false;
        }
        else {
            alertService.raiseAlert(cannotConnectToRestServerAlert, AlertState.NOMINAL,
                    "Connected to the database", AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);

            boolean updatePersistedData = false;
            synchronized (accumulationDataLock) {
                StringBuilder sb = new StringBuilder();
                for (String path : accumulatedDataSet) {
                    // Paths already fetched are skipped, so a retry never re-adds persisted
                    // increments to an existing baseline.
                    if (databaseBaselinesMap.containsKey(path)) {
                        continue;
                    }
                    // The trending name is prefixed with the subsystem name, e.g. "UCC/alerts" for
                    // path "alerts" in subsystem "UCC".
                    String fullName = subsys.getName() + "/" + path;
                    TrendingData data = trendingUtils.getLatestData(fullName);
                    double databaseBaseline = Double.NaN;
                    if (data != null) {
                        databaseBaseline = data.getValue("value");
                        // A NaN latest value counts as 0, so a bad stored value still lets the
                        // path get a baseline.
                        if (Double.isNaN(databaseBaseline)) {
                            databaseBaseline = 0.;
                        }
                        LOG.log(Level.INFO, "Got baseline from database for {0}: {1}",
                                new Object[]{path, databaseBaseline});
                        //get the persisted baseline
                        double persistencyBaseline = persistedBaselinesMap.computeIfAbsent(path, p -> 0.);
                        if (persistencyBaseline != 0.) {
                            // For example, a database value of 120.0 and a persisted 5.0 give a
                            // baseline of 125.0, and the persisted entry drops to 0.
                            databaseBaseline += persistencyBaseline;
                            //reset persisted baseline
                            persistedBaselinesMap.put(path, 0.);
                            updatePersistedData = true;
                        }

                        databaseBaselinesMap.put(path, databaseBaseline);
                        missingBaselinesSet.remove(path);
                    }
                    else {
                        sb.append(path).append(" ");
                        // Set.add is true only the first time a path goes missing, so repeated
                        // retries log it once.
                        if (missingBaselinesSet.add(path)) {
                            LOG.log(Level.WARNING, "Could not fetch baseline from database for {0}", new Object[]{path});
                        }
                    }
                }

            }

            // Persisting happens outside the lock and only when some persisted increment was
            // folded into a baseline.
            if (updatePersistedData) {
                persistencyService.persistNow();
            }

            if (missingBaselinesSet.isEmpty()) {
                alertService.raiseAlert(problemFetchingBaselines, AlertState.NOMINAL,
                        "All baselines have been initialized.", AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
            }
            else {
                alertService.raiseAlert(problemFetchingBaselines, AlertState.WARNING,
                        "Baselines could not be fetched for data: " + missingBaselinesSet, AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
            }
        }

        // Returns false to make initializeTillDone reschedule while any path still lacks a
        // baseline.
        return missingBaselinesSet.isEmpty();
    }

    /**
     * Accumulate data on given path.
     *
     * @param path path on which the data is to be accumulated
     * @param increment delta value to accumulate on given path
     * @return the updated accumulated value. This will equal NaN until the
     * database data can be retrieved from rest-server.
     */
    public double accumulateData(String path, double increment) {
        // A NaN or infinite increment is returned as is and never added, so it cannot spoil the
        // total.
        if (Double.isFinite(increment)) {
            synchronized (accumulationDataLock) {
                Map<String, Double> accumulationMap = getAccumulatedMapForPath(path);
                boolean returnNaN = (accumulationMap != databaseBaselinesMap);
                // computeIfAbsent starts a path with no entry at 0 before the increment is added.
                double existingAccumulatedValue = accumulationMap.computeIfAbsent(path, p -> 0.);
                double accumulatedValue = existingAccumulatedValue + increment;
                accumulationMap.put(path, accumulatedValue);
                
                if (returnNaN) {
                    // Increments made before the database baseline is known are saved at once, so
                    // they survive a restart and are later added to the fetched value.
                    persistencyService.persistNow();
                }
                // For example, persisted 2.0 plus 1.5 stores 3.5 and returns NaN; with a baseline
                // of 125.0, adding 1.5 returns 126.5.
                return returnNaN ? Double.NaN : accumulatedValue;
            }
        }
        else {
            return increment;
        }
    }

    /**
     * Get the accumulated value for a given data path.
     *
     * @param path the path of data
     * @return the accumulated value on given path.This will equal NaN until the
     * database data can be retrieved from rest-server.
     */
    public double getAccumulatedValueForPath(String path) {
        Map<String, Double> accumulationMap = getAccumulatedMapForPath(path);
        // The path is looked up in whichever map currently holds it; a path in neither map is
        // rejected with the registered names.
        if (!accumulationMap.containsKey(path)) {
            throw new IllegalArgumentException("Path " + path + " has not been registered as"
                    + " an accumulated data channel " + getHistoricalDataNames());
        }
        // A value held only in the persisted map is incomplete, so NaN is returned until the
        // baseline is fetched.
        return accumulationMap == databaseBaselinesMap ? accumulationMap.get(path) : Double.NaN;
    }

    private Map<String, Double> getAccumulatedMapForPath(String path) {
        Map<String, Double> accumulationMap;
        synchronized (accumulationDataLock) {
            // The database map wins once it holds the path; until then the persisted map is used.
            boolean baselineIsFromDB = databaseBaselinesMap.containsKey(path);
            accumulationMap = baselineIsFromDB ? databaseBaselinesMap : persistedBaselinesMap;
            return accumulationMap;
        }
    }

    /**
     * Get the set of historical data names registered. Any path for which
     * historical data then required to be prefixed by subsys.name. Eg. If a
     * historical data name is "alerts" and a subsytem by name "UCC" is
     * publishing it, then it (for which data needs to be fetched) has to be
     * "UCC/alerts."
     *
     * @return a copy of the registered accumulated data names
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the set of accumulated data names")
    public Set<String> getHistoricalDataNames() {
        // Returns a copy, so callers cannot change the registered set.
        return new HashSet<>(accumulatedDataSet);
    }

    
    /**
     * Set the accumulated value for a given data path
     * @param path path of data 
     * @param value historical value
     */
    @Command(description = "Set the historical value for a given data path")
    public void setHistoricalValueForPath(@Argument(description = "Data path") String path, 
                                          @Argument(description = "Historical value") double value){
        if(!accumulatedDataSet.contains(path)){
            throw new IllegalArgumentException("Invalid historical data path: " + path + 
                    ". Allowed values are: " + accumulatedDataSet);
        }
        else if(!Double.isFinite(value)){
            throw new IllegalArgumentException("The provided value (" + value + ") must be finite.");
        }
        synchronized(accumulationDataLock){
            // Before the baseline is fetched, the value goes into the persisted map and is added
            // to the database value when the fetch succeeds. After that, it replaces the running
            // total.
            getAccumulatedMapForPath(path).put(path, value);
        }
        LOG.log(Level.INFO, "Updateded historical data baseline for path {0} to value {1}.", new Object[]{path, value});
    }
}
