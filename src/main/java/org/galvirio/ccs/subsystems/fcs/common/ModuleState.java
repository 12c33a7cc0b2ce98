/*
 * Two run states of a module: running or halted.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public enum ModuleState {

    RUNNING,
    HALTED
}
