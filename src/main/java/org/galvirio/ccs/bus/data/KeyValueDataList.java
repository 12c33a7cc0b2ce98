/*
 * Groups values under one shared time stamp. The list is itself a KeyValueData whose value is the
 * list, so it can travel wherever a single value does.
 */
package org.galvirio.ccs.bus.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/** Several named values taken at one time, published together. */
public class KeyValueDataList extends KeyValueData implements Iterable<KeyValueData> {

    private static final long serialVersionUID = 1L;
    private final ArrayList<KeyValueData> list = new ArrayList<>();

    public KeyValueDataList() {
        this(CCSTimeStamp.currentTime());
    }

    public KeyValueDataList(CCSTimeStamp timeStamp) {
        this("", timeStamp);
    }

    public KeyValueDataList(String key, CCSTimeStamp timeStamp) {
        // Null is stored as the inherited value; getValue is overridden to return the list
        // instead.
        super(key, null, timeStamp);
    }

    /** Adds a value taken at this list's time. */
    public void addData(String key, Object value) {
        list.add(new KeyValueData(key, value, getCCSTimeStamp()));
    }

    public void addData(KeyValueData data) {
        // Data added this way keeps its own time stamp, which may differ from the list's.
        list.add(data);
    }

    public List<KeyValueData> getListOfKeyValueData() {
        // The live list is returned, so changes through it change this object.
        return list;
    }

    @Override
    public Iterator<KeyValueData> iterator() {
        return list.iterator();
    }

    @Override
    public Object getValue() {
        return list;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
