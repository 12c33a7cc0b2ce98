/*
 * Three status levels; declaration order fixes their ordinal() and compareTo() ranking.
 */
package org.galvirio.ccs.subsystem.demo.bus;

public enum DemoState {

    NOMINAL,
    WARNING,
    ALARM;

}
