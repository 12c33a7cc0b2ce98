/*
 * A bus Status that carries a name and a MotorHistory, both set only in the constructor and then
 * only read through getters.
 */
package org.galvirio.ccs.subsystems.shutter.common;

import org.galvirio.ccs.bus.Status;

public class MotorStatus extends Status {

    private MotorHistory history;
    private String name;

    public MotorStatus(String name, MotorHistory history) {
        this.name = name;
        this.history = history;
    }

    public String getName() {
        return name;
    }

    public MotorHistory getHistory() {
        return history;
    }
}
