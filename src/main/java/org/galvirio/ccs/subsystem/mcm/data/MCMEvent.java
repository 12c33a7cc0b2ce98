package org.galvirio.ccs.subsystem.mcm.data;

/** The events the master control module publishes when its minions change state. */
public enum MCMEvent {
    filterULoaded, filterGLoaded, filterRLoaded, filterILoaded, filterZLoaded, filterYLoaded, filterNoneLoaded,
    filterSystemMoving,
    ccdCleared, startIntegration, startReadout, endReadout, ccdNotReady,
    startShutterOpen, endShutterOpen, startShutterClose, endShutterClose
}
