/*
 * Default methods that turn filter-changer operations into command strings and pass them to
 * sendCommand with a per-operation timeout, logging each call at FINE level first. Timeouts are
 * written as seconds times 1000; for example SET_FILTER_TIMEOUT is 2 * 60 * 1000 = 120000 and
 * GRAB_FILTER_TIMEOUT is 25000. Most methods use the two-argument sendCommand.
 * rotateSocketToStandby, grabFilterAtStandby and moveAndClampFilterOnline add a third argument,
 * "carousel" or "autochanger".
 */
package org.galvirio.ccs.subsystems.fcs.ui;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystems.fcs.ui.commons.InterfaceGeneralGUI;

public interface InterfaceFcsGUI extends InterfaceGeneralGUI {

    /**
     * Interface fields are implicitly public static final, so every implementing class shares this
     * logger and these timeout values.
     */
    Logger FCSLOG = Logger.getLogger(InterfaceFcsGUI.class.getName());
    long CONNECT_LOADER_TIMEOUT = 6 * 1000;
    long SET_FILTER_TIMEOUT = 2 * 60 * 1000;
    long STORE_FILTER_TIMEOUT = 1 * 60 * 1000;
    long LOAD_FILTER_TIMEOUT = 4 * 60 * 1000;
    long GRAB_FILTER_TIMEOUT = 25 * 1000;
    long DISENGAGE_FILTER_TIMEOUT = 15 * 1000;
    long TRUCKS_MOTION_TIMEOUT = 50 * 1000;

    /**
     * @param filterID filter unique identifier
     */
    default void setFilter(int filterID) {
        // The supplier form builds the message only when FINE logging is enabled.
        FCSLOG.fine(() -> "GUI: Setting filter with a timeout of " + SET_FILTER_TIMEOUT);
        // The ID is appended after one space, e.g. filterID 3 gives "setFilter 3"; setFilterByName
        // sends the same command word followed by a name.
        sendCommand("setFilter " + filterID, SET_FILTER_TIMEOUT);
    }
    
    /**
     * send sequential command to set the new filter.
     *
     * @param filterName name of the filter.
     */
    default void setFilterByName(String filterName) {
        FCSLOG.fine(() -> "GUI: Setting filter with a timeout of " + SET_FILTER_TIMEOUT);
        sendCommand("setFilter " + filterName, SET_FILTER_TIMEOUT);
    }
    
    /**
     * send the sequential command with the given filter id
     */
    default void setFilterAtHandoffForLoader(int filterID) {
        FCSLOG.fine(() -> "GUI: Setting filter at Handoff for Loader with a timeout of " + SET_FILTER_TIMEOUT);
        // Same command word as setFilterAtHandoffForLoaderByName; only the argument differs, and
        // both use the 120000 set-filter timeout.
        sendCommand("setFilterAtHandoffForLoader " + filterID, SET_FILTER_TIMEOUT);
    }
    
    /**
     * send the sequential command with the given filter name
     */
    default void setFilterAtHandoffForLoaderByName(String filterName) {
        FCSLOG.fine(() -> "GUI: Setting filter at Handoff for Loader with a timeout of " + SET_FILTER_TIMEOUT);
        sendCommand("setFilterAtHandoffForLoader " + filterName, SET_FILTER_TIMEOUT);
    }
    
    default void storeFilterOnCarousel() {
        FCSLOG.fine(() -> "GUI: Storing filter on Carousel with a timeout of " + STORE_FILTER_TIMEOUT);
        sendCommand("storeFilterOnCarousel", STORE_FILTER_TIMEOUT);
    }
    
    default void loadFilter() {
        FCSLOG.fine(() -> "GUI: Loading filter in Camera with a timeout of " + LOAD_FILTER_TIMEOUT);
        // Loading and unloading share LOAD_FILTER_TIMEOUT, 4 * 60 * 1000 = 240000.
        sendCommand("loadFilter", LOAD_FILTER_TIMEOUT);
    }
    
    default void unloadFilter() {
        FCSLOG.fine(() -> "GUI: Unloading filter from the Camera with a timeout of " + LOAD_FILTER_TIMEOUT);
        sendCommand("unloadFilter", LOAD_FILTER_TIMEOUT);
    }
    
    default void connectLoader() {
        FCSLOG.fine(() -> "GUI: Connecting loader CANbus with a timeout of " + CONNECT_LOADER_TIMEOUT);
        // Connect and disconnect share CONNECT_LOADER_TIMEOUT, 6 * 1000 = 6000.
        sendCommand("connectLoaderCANbus", CONNECT_LOADER_TIMEOUT);
    }
    
    default void disconnectLoader() {
        FCSLOG.fine(() -> "GUI: Disconnecting loader CANbus with a timeout of " + CONNECT_LOADER_TIMEOUT);
        sendCommand("disconnectLoaderCANbus", CONNECT_LOADER_TIMEOUT);
    }
    
    default void rotateSocketToStandby(int socketID) {
        FCSLOG.fine(() -> "GUI: Carousel rotating with a timeout of 100000");
        // Only sockets 1 to 5 are accepted, so 0 or 6 throws before any command is sent. Socket 3
        // produces "rotateSocketToStandby socket3", with the number joined directly to "socket".
        if (socketID < 1 || socketID > 5) {
            throw new IllegalArgumentException(socketID + " bad socket ID; enter a digit between 1 and 5");
        } 
        // Uses the literal 100000 rather than a named constant, the same value written into the
        // log text above.
        sendCommand("rotateSocketToStandby socket" + socketID, 100000L, "carousel");
    }

    default void grabFilterAtStandby() {
        FCSLOG.fine(() -> "GUI: Grab filter at Standby with a timeout of " + GRAB_FILTER_TIMEOUT);
        sendCommand("grabFilterAtStandby", GRAB_FILTER_TIMEOUT, "autochanger");
    }
    
    default void disengageFilterFromCarousel() {
        FCSLOG.fine(() -> "GUI: Disengage filter from Carousel with a timeout of " + DISENGAGE_FILTER_TIMEOUT);
        sendCommand("disengageFilterFromCarousel", DISENGAGE_FILTER_TIMEOUT);
    }
    
    default void moveAndClampFilterOnline() {
        FCSLOG.fine(() -> "GUI: executing Move and clamp filter online with a timeout of " + TRUCKS_MOTION_TIMEOUT);
        // Truck motion uses TRUCKS_MOTION_TIMEOUT, 50 * 1000 = 50000.
        sendCommand("moveAndClampFilterOnline", TRUCKS_MOTION_TIMEOUT, "autochanger");
    }


}
