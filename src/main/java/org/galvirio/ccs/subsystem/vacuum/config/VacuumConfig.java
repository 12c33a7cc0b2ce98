/*
 * Holds the settings of ion pump channels: the nested Serializable Channel bean keeps a name and a
 * voltage, current and power that callers set and read through plain accessors, and the outer
 * class has no state of its own.
 */
package org.galvirio.ccs.subsystem.vacuum.config;

import java.io.Serializable;

/**
 * Configuration items of the vacuum devices.
 */
public class VacuumConfig {

    /** The settings of an ion pump channel. */
    public static class Channel implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        /**
         * All three are 0.0 until set, and no setter checks sign or range.
         */
        private double voltage, current, power;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getVoltage() {
            return voltage;
        }

        public void setVoltage(double voltage) {
            this.voltage = voltage;
        }

        public double getCurrent() {
            return current;
        }

        public void setCurrent(double current) {
            this.current = current;
        }

        public double getPower() {
            return power;
        }

        public void setPower(double power) {
            this.power = power;
        }
    }
}
