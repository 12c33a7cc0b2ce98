// Stand-in for FreeHEP Studio's lookup (FreeHEP application framework, not on Maven Central):
// the registry where plugins put themselves and find services.
package org.freehep.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Objects registered by plugins, found back by type. */
public class FreeHEPLookup {

    private final List<Object> objects = new CopyOnWriteArrayList<>();

    public void add(Object o) {
        objects.add(o);
    }

    public void remove(Object o) {
        objects.remove(o);
    }

    /** The first object registered that is of the type, or null. */
    public Object lookup(Class<?> type) {
        for (Object o : objects) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        return null;
    }
}
