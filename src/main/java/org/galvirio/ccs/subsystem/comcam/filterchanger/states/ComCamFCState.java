/*
 * Classifies the changer's physical position with two flags: whether it is at one of the three
 * filter slots, and whether the position is known at all. Every filter position is known, load
 * positions are known but are not filter positions, and moving or other positions are neither.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger.states;

/**
 * Enumeration of states describing the subsystem's physical position.
 */
public enum ComCamFCState {
        POSITION_FILTER1 (true,  true ),
        POSITION_FILTER2 (true,  true ),
        POSITION_FILTER3 (true,  true ),
        POSITION_LOAD1   (false, true ),
        POSITION_LOAD3   (false, true ),
        POSITION_MOVING  (false, false),
        POSITION_OTHER   (false, false);
        
        private final boolean filterPosition;
        private final boolean knownPosition;
        
        private ComCamFCState(boolean isFilterPosition, boolean isKnownPosition) {
            filterPosition = isFilterPosition;
            knownPosition = isKnownPosition;
        }
        
        public boolean isFilterPosition() {
            return filterPosition;
        }
        
        public boolean isKnownPosition() {
            return knownPosition;
        }
    }
