/*
 * Holds one package-private field of each reference shape (a single object, an array, a map, a set
 * and a list), so tests can read them and check which instances were put there.
 */
package org.galvirio.ccs.description;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassWithReference {
    ComponentNoConstructor obj;
    Object objArray[];
    Map<String,Object>objMap;
    Set<Object>objSet;
    List<Object>objList;
}
