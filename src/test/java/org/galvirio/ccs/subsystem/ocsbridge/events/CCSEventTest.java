/*
 * Checks that a CCS event listener list hands each fired event to a listener added after one that
 * throws, and that a removed listener hears no later event.
 */
package org.galvirio.ccs.subsystem.ocsbridge.events;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** CCS events reach every listener of their list, even when one listener fails. */
public class CCSEventTest {

    @Test
    public void simulationEventReachesListenersPastAFailingOne() {
        CCSEvent.CCSEventListenerList list = new CCSEvent.CCSEventListenerList();
        List<CCSEvent> heard = new ArrayList<>();
        // This listener is registered first, so the recorder added after it hears the event only
        // if fireEvent carries on past this exception.
        list.addEventListener(e -> {
            throw new IllegalStateException("failing listener");
        });
        CCSEvent.CCSEventListener recorder = heard::add;
        list.addEventListener(recorder);
        list.fireEvent(new CCSSimulationEvent(2));
        Assert.assertEquals(2, ((CCSSimulationEvent) heard.get(0)).getSimulationMode());
        list.removeEventListener(recorder);
        list.fireEvent(new CCSSimulationEvent(3));
        // The count is still one because the recorder was removed before the second event, so only
        // the mode-2 event was recorded.
        Assert.assertEquals(1, heard.size());
    }
}
