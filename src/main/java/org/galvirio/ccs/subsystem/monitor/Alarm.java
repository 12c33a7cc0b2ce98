/*
 * Collects the worst condition reported during one check cycle and, when the cycle ends, turns a
 * change in that condition into a setting on its line and an alarm event. Monitor calls configure
 * and then initialize once. After that, each cycle's channels call updateState, and setState then
 * commits the result and clears the pending state for the next cycle.
 */
package org.galvirio.ccs.subsystem.monitor;

import org.galvirio.ccs.framework.ConfigurableComponent;

/**
 * Tracks alarm conditions, raises alarm events and drives the associated Line.
 */
public class Alarm extends ConfigurableComponent {

    public static final int EVENT_TRIP = 0;
    public static final int EVENT_LIMBO = 1;
    public static final int EVENT_RESET = 2;

    static final int STATE_GOOD = 0;
    static final int STATE_DEADBAND = 1;
    static final int STATE_ERROR = 2;

    String lineName;
    int eventParm;
    
    Line line;
    
    Monitor mon;
    
    int state;
    int newState;

    public Alarm(String lineName, int eventParm) {
        this.lineName = lineName;
        this.eventParm = eventParm;
    }
    
    /**
     * reportError logs and throws, so an unknown line name is logged and the catch leaves line
     * null; the alarm then still raises events but drives no line.
     */
    void configure(Monitor mon) {
        this.mon = mon;
        try {
            if (lineName != null) {
                line = mon.getLine(lineName);
                if (line == null) {
                    mon.reportError(getName(), "line", lineName);
                }
            }        
        } catch (Exception ex) {
            // Already handled.
        }
    }

    void initialize() {
        state = STATE_GOOD;
        if (line != null) {
            line.set(false);
        }
    }
 
    void clearState() {
        newState = STATE_GOOD;
    }
    
    /**
     * Keeps the highest value reported since the last reset, so the numeric order GOOD(0) <
     * DEADBAND(1) < ERROR(2) decides which report wins.
     */
    void updateState(int value) {
        // Error state takes priority over deadband/good.
        if (value > newState) {
            newState = value;
        }
    }
 
    void setState() {
        // A move from GOOD into DEADBAND is ignored, so a value sitting inside the deadband never
        // spoils a clean state; the opposite move is acted on.
        if (newState != state && !(newState == STATE_DEADBAND && state == STATE_GOOD)) {
            Integer event = null;
            Boolean set = null;
            if (newState == STATE_ERROR) {
                set = true;
                event = EVENT_TRIP;
            } else if (state == STATE_ERROR) {
                set = false;
                // Leaving ERROR clears the line; landing in DEADBAND reports LIMBO rather than
                // RESET.
                event = newState == STATE_GOOD ? EVENT_RESET : EVENT_LIMBO;
            } else if (newState == STATE_GOOD) {
                // DEADBAND back to GOOD reports RESET without touching the line.
                event = EVENT_RESET;
            }
            if (line != null && set != null) {
                line.set(set);
            }
            // A negative eventParm turns off events but still lets the line be driven.
            if (eventParm >= 0 && event != null) {
                mon.alarmH.processAlarm(event, eventParm);
            }
            state = newState;
        }
        // Resets the accumulator so the next cycle starts from GOOD.
        newState = STATE_GOOD;
    }
 
}
