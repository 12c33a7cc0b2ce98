package org.galvirio.ccs.subsystem.mcm.data;

/** The state of the master control module. */
public enum MCMState {
    IDLE, TAKINGIMAGES, SETTINGFILTER, PREPARING, IMAGESTARTED, CONFIGURING
}
