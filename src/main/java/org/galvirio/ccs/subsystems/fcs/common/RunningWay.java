/*
 * Direction of motor travel, passed to Motor.move and to the EngineState methods.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public enum RunningWay {

    POSITIVE,
    NEGATIVE
}
