import org.galvirio.ccs.subsystem.lockmanager.LockManager

// The lock manager (agent "lockmanager"): it grants locks on the workers to users, up to the
// levels of its map, given as the build property maxLevelMap, e.g.
// -DmaxLevelMap='[bob:["demo*":2], "@ops":["*":1]]'.
main (LockManager, maxLevelMap: buildProperties.getProperty("maxLevelMap", "[:]"))
