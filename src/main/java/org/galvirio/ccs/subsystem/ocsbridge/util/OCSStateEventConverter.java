package org.galvirio.ccs.subsystem.ocsbridge.util;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.galvirio.ccs.subsystem.ocsbridge.states.ShutterState;
import org.galvirio.ccs.subsystem.ocsbridge.states.TakeImageReadinessState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;
import org.galvirio.sal.camera.CameraStateChangeEvent;
import org.galvirio.sal.camera.states.ImageReadinessDetailedStateEvent;
import org.galvirio.sal.camera.states.ShutterDetailedStateEvent;

/**
 * Turns a state of the camera into the SAL event that reports it: a CCS state through its SAL
 * event, a SAL state (an enum nested in its event) into that event; the SAL substate is the one of
 * the same name.
 */
public class OCSStateEventConverter {

    private static final Map<Class<?>, Class<? extends CameraStateChangeEvent>> EVENTS = Map.of(
            TakeImageReadinessState.class, ImageReadinessDetailedStateEvent.class,
            ShutterState.class, ShutterDetailedStateEvent.class);

    /** The SAL event of the state at the given time, or null when no SAL event reports it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CameraStateChangeEvent convert(CCSTimeStamp time, Enum state) throws ReflectiveOperationException {
        Class<?> eventClass = EVENTS.get(state.getDeclaringClass());
        Class<?> enclosing = state.getDeclaringClass().getEnclosingClass();
        if (eventClass == null && enclosing != null && CameraStateChangeEvent.class.isAssignableFrom(enclosing)) {
            eventClass = enclosing;
        }
        if (eventClass == null) {
            return null;
        }
        for (Constructor<?> c : eventClass.getConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length == 2 && types[0] == double.class && types[1].isEnum()) {
                return (CameraStateChangeEvent) c.newInstance(time.getTAIDouble(), Enum.valueOf((Class) types[1], state.name()));
            }
        }
        throw new NoSuchMethodException(eventClass.getName() + "(double, substate)");
    }
}
