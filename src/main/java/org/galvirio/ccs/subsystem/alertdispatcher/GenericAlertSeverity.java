/*
 * Defines four alert severity levels, ordered from NOMINAL to ALARM_CRITICAL. AlertNotification
 * ranks severities by this declaration order. Each level carries a ccs name, a watcher name and a
 * numeric watcher id from 1 to 4. Static lookups map an id or a name back to a constant.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

public enum GenericAlertSeverity {

    NOMINAL("NOMINAL", "NONE", 1),
    /**
     * The two-argument constructor uses WARNING for both the ccs name and the watcher name.
     */
    WARNING("WARNING", 2),
    ALARM_SERIOUS("ALARM", "SERIOUS", 3),
    ALARM_CRITICAL("ALARM", "CRITICAL", 4);

    private final String ccsName;
    private final String watcherName;
    private final int watcherId;

    private GenericAlertSeverity(String name, int watcherId) {
        this.ccsName = name;
        this.watcherName = name;
        this.watcherId = watcherId;
    }

    private GenericAlertSeverity(String ccsName, String watcherName, int watcherId) {
        this.ccsName = ccsName;
        this.watcherName = watcherName;
        this.watcherId = watcherId;
    }

    public int getWatcherId() {
        return watcherId;
    }

    public String getCcsName() {
        return ccsName;
    }

    public String getWatcherName() {
        return watcherName;
    }

    public String getFAKEWatcherName() {
        // Returns a watcher name one step on: WARNING gives SERIOUS, SERIOUS gives CRITICAL,
        // CRITICAL gives NOMINAL; NOMINAL's watcher name is NONE, which falls to the default and
        // gives WARNING.
        switch (watcherName) {
            case "WARNING":
                return "SERIOUS";
            case "SERIOUS":
                return "CRITICAL";
            case "CRITICAL":
                return "NOMINAL";
            case "NOMINAL":
                return "WARNING";
            default:
                return "WARNING";
        }
    }

    /**
     * Linear search over ids 1 to 4; any other id throws IllegalArgumentException.
     */
    public static GenericAlertSeverity getSeverityForWatcherId(int id) {
        for (GenericAlertSeverity s : GenericAlertSeverity.values()) {
            if (s.getWatcherId() == id) {
                return s;
            }
        }
        throw new IllegalArgumentException("No GenericAlertSeverity is defined for watcher id: " + id);
    }

    public static GenericAlertSeverity getSeverityByName(String name) {
        for (GenericAlertSeverity s : GenericAlertSeverity.values()) {
            // A name matches the constant name, the ccs name or the watcher name, and the first
            // match in declaration order wins, so "ALARM" resolves to ALARM_SERIOUS and "NONE" to
            // NOMINAL; null or unknown names throw.
            if (s.name().equals(name) || s.getCcsName().equals(name) || s.getWatcherName().equals(name)) {
                return s;
            }
        }
        throw new IllegalArgumentException("No GenericAlertSeverity is defined for name: " + name);
    }
}
