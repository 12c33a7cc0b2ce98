package org.galvirio.ccs.subsystems.fcs.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * What the {@link Carousel} view draws: the names of the filters of its sockets, in socket order,
 * and how far the carousel is turned; its listeners are told of each change.
 */
public class CarouselModel {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final String[] filterNames = {"", "", "", "", ""};
    private volatile double rotationInDegrees;

    public String[] getFilterNames() {
        synchronized (filterNames) {
            return filterNames.clone();
        }
    }

    /** Names the filter of a socket (1 to 5). */
    public void setFilterName(int socketID, String filterName) {
        synchronized (filterNames) {
            filterNames[socketID - 1] = filterName;
        }
        fireChange();
    }

    public double getRotationInDegrees() {
        return rotationInDegrees;
    }

    public void setRotationInDegrees(double rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
        fireChange();
    }

    /** The filter in the camera, whose sector stays blank: none that the carousel knows of. */
    public String getFilterInCamera() {
        return null;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        listeners.forEach(l -> l.stateChanged(e));
    }
}
