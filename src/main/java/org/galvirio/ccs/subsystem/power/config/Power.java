/*
 * Holds the settings of one power device as a name and an array of per-channel records, passed
 * between a PowerDevice and its callers. PowerDevice.getPowerConfig builds it from its controls,
 * and setPowerConfig applies each channel by matching the name. Both classes are Serializable with
 * no-argument construction and setters.
 */
package org.galvirio.ccs.subsystem.power.config;

import java.io.Serializable;

/**
 * The settings of a power device: its name and those of its channels.
 */
public class Power implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * An empty array rather than null, so a default-built object can be iterated and printed.
     */
    private Channel[] channels = new Channel[0];

    /** The settings of one channel: voltage (V), current (A), power-on and power-off delays (s). */
    public static class Channel implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The name is the key PowerDevice.setPowerConfig uses to find the matching control.
         */
        private String name;
        private double voltage;
        private double current;
        /**
         * Delays are in seconds; PowerDevice turns their differences into millisecond waits.
         */
        private double onDelay;
        private double offDelay;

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

        public double getOnDelay() {
            return onDelay;
        }

        public void setOnDelay(double onDelay) {
            this.onDelay = onDelay;
        }

        public double getOffDelay() {
            return offDelay;
        }

        public void setOffDelay(double offDelay) {
            this.offDelay = offDelay;
        }

        @Override
        public String toString() {
            return name + ": " + voltage + " V, " + current + " A, on " + onDelay + " s, off " + offDelay + " s";
        }
    }

    public Power() {
    }

    public Power(String name, Channel[] channels) {
        this.name = name;
        // The array is stored as given, so the caller and this object share it.
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Channel[] getChannels() {
        return channels;
    }

    public void setChannels(Channel[] channels) {
        this.channels = channels;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each channel through Channel.toString, after the device name.
        return name + java.util.Arrays.toString(channels);
    }
}
