package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The descriptions of the data an agent publishes, by path. */
public class DataProviderDictionary implements Serializable {

    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, DataProviderInfo> infos = new LinkedHashMap<>();

    public DataProviderDictionary() {
    }

    /** A copy of the given dictionary. */
    public DataProviderDictionary(DataProviderDictionary other) {
        synchronized (other) {
            infos.putAll(other.infos);
        }
    }

    /** Adds a description, replacing the one of the same path. */
    public synchronized void addDataProviderInfoToDictionary(DataProviderInfo info) {
        infos.put(info.getPath(), info);
    }

    public synchronized DataProviderInfo getDataProviderInfoForPath(String path) {
        return infos.get(path);
    }

    public synchronized boolean containsPath(String path) {
        return infos.containsKey(path);
    }

    public synchronized List<DataProviderInfo> getDataProviderInfos() {
        return new ArrayList<>(infos.values());
    }

    @Override
    public synchronized String toString() {
        return infos.keySet().toString();
    }
}
