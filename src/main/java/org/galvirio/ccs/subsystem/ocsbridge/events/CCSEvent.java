/*
 * Defines a serializable event type with no state, plus listener and listener-list types fixed to
 * it.
 */
package org.galvirio.ccs.subsystem.ocsbridge.events;

import java.io.Serializable;

import org.galvirio.ccs.bus.annotations.SkipEncoding;

@SkipEncoding
public class CCSEvent implements Serializable {

    public static interface CCSEventListener extends EventListener<CCSEvent> {

    }

    public static class CCSEventListenerList extends EventListenerList<CCSEvent> {

    }
}
