/*
 * Holds a carousel snapshot that update copies out of a CarouselModule: position, state as text,
 * lock flag, standby filter name, and one filter name per socket. The socket array is sized once
 * and refilled in place on each update, and its getter hands out a copy.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket;

/**
 * What the oldest generation's carousel publishes: its position and state, its latch, the
 * filter at standby and the filter of each socket.
 */
public class StatusDataPublishedByCarousel implements Serializable {

    private static final long serialVersionUID = 1L;

    private double position;
    private String state;
    private boolean locked;
    private String filterAtStandby;
    private final String[] socketFilters;

    public StatusDataPublishedByCarousel(int nbSockets) {
        // The length fixed here bounds every later update; each slot stays null until an update
        // reaches it.
        socketFilters = new String[nbSockets];
    }

    public void update(CarouselModule carousel) {
        position = carousel.getPosition();
        // String.valueOf turns a null state into the text "null" instead of throwing.
        state = String.valueOf(carousel.getState());
        locked = carousel.isLocked();
        filterAtStandby = carousel.getFilterInStandbyName();
        CarouselSocket[] sockets = carousel.getSockets();
        // Stops at the shorter of the two arrays. With 6 slots and 5 sockets, slot 5 keeps its old
        // value; with 4 slots and 5 sockets, the fifth socket is ignored.
        for (int i = 0; i < socketFilters.length && i < sockets.length; i++) {
            Filter f = sockets[i].getFilter();
            // An empty socket is published as the word none rather than null.
            socketFilters[i] = f == null ? "none" : f.getName();
        }
    }

    public double getPosition() {
        return position;
    }

    public String getState() {
        return state;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getFilterAtStandby() {
        return filterAtStandby;
    }

    public String[] getSocketFilters() {
        return socketFilters.clone();
    }

    @Override
    public String toString() {
        return " position=" + position + " state=" + state + " locked=" + locked + " filterAtStandby=" + filterAtStandby
                + " sockets=" + Arrays.toString(socketFilters);
    }
}
