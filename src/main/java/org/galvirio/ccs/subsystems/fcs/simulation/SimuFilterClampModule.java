package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.AutoChangerModule;
import org.galvirio.ccs.subsystems.fcs.CarouselModule;
import org.galvirio.ccs.subsystems.fcs.FilterClampModule;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.Sensor12bits;
import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket;

/**
 * A simulated carousel clamp. Its filter presence sensor reads below threshold B (a filter
 * engaged) while its socket is at standby and a filter is there, in the socket or on the trucks
 * of the module "autochanger", else threshold C (no filter); the socket may release the clamp's
 * contact ({@link #setAtStandby}), and then it sees no filter. At standby it is locked while the
 * actuator of its side (the carousel's) is off; elsewhere it stays as it was, locked at start.
 */
public class SimuFilterClampModule extends FilterClampModule {

    private static final long serialVersionUID = 1L;

    private Actuator actuator;
    private volatile boolean contactEngaged = true;
    private volatile boolean locked = true;

    public SimuFilterClampModule() {
        setFilterPresenceSensor(new Sensor12bits() {
            private static final long serialVersionUID = 1L;

            @Override
            public int readNewValue() {
                return contactEngaged && isFilterAtSocket() ? getValueA() : getValueC();
            }
        });
    }

    public void setActuator(Actuator actuator) {
        this.actuator = actuator;
    }

    /** Engages (true) or releases (false) the clamp's contact with the filter. */
    public void setAtStandby(boolean atStandby) {
        this.contactEngaged = atStandby;
    }

    /** The socket of the carousel at standby, when it holds this clamp. */
    private CarouselSocket getSocketAtStandby() {
        CarouselModule carousel = (CarouselModule) getModule("carousel");
        CarouselSocket socket = carousel == null ? null : carousel.getSocketAtStandby();
        return socket != null && (socket.getClampXminus() == this || socket.getClampXplus() == this) ? socket : null;
    }

    private boolean isFilterAtSocket() {
        CarouselSocket socket = getSocketAtStandby();
        if (socket == null) {
            return false;
        }
        AutoChangerModule autochanger = (AutoChangerModule) getModule("autochanger");
        return socket.getFilter() != null || autochanger != null && autochanger.isAtStandby() && !autochanger.isEmpty();
    }

    @Override
    public boolean isLocked() {
        if (actuator != null && getSocketAtStandby() != null) {
            locked = actuator.isOff();
        }
        return locked;
    }

    @Override
    public String unlock() {
        locked = false;
        return getName() + " is unlocked";
    }
}
