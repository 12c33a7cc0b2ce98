/*
 * Each setI call adds its value as text to a static list shared by every instance, so a test can
 * read the order in which the builder called the setter.
 */
package org.galvirio.ccs.description;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeWalkComp {
    /**
     * The list is never cleared here, so it builds up across every instance in the same JVM.
     */
    public static List<String> order=new CopyOnWriteArrayList<>();
    public void setI(int i){
        order.add(String.valueOf(i));
    }

}
