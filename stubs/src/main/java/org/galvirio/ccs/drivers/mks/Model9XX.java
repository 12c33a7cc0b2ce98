// Stand-in for the driver of the MKS 9XX vacuum gauges (no gauge or RS-485 line here): each gauge,
// named by its port, a model in memory. It reads 760 Torr until a test sets its pressure
// (setPressure); its three relays trip below 1.0E-4 Torr unless a test sets another trip point
// (setRelayTrip). The cold cathode is powered below 5.0E-3 Torr while its auto power is on, and
// the sensor dose adds up pressure times hours while it is powered.
package org.galvirio.ccs.drivers.mks;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.drivers.ascii.Multidrop;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Each port maps to one Gauge in a static map shared by all Model9XX instances and by the static
 * test setters, so a pressure set for a port is what any instance opened on that port reads. Apart
 * from the four retry methods, every instance call throws DriverException until open binds the
 * gauge; open accepts only SERIAL with a non-null port and ignores the address. The gauge starts
 * locked, so setPressureUnit throws until setLock(false). Temperature, versions, identity strings,
 * relay direction and enable, and the cold-cathode and scale limits are fixed values. The dose
 * grows by pressure times hours since the previous getSensorDose call, and only if the cold
 * cathode is on at that call: 1.0E-3 Torr over 2 h adds 2.0E-3.
 */
public class Model9XX {

    public enum Unit { TORR }

    public enum Sensor { COMB4 }

    public enum Direction { BELOW }

    public enum Enable { OFF, ON }

    public enum Gas { NITROGEN }

    private static final int NUM_RELAYS = 3;
    private static final double CC_ON_PRESSURE = 5.0e-3, CC_OFF_PRESSURE = 1.0e-2;

    /** A gauge on its line. */
    private static class Gauge {

        volatile double pressure = 760.0;
        final double[] relayTrip = new double[NUM_RELAYS];
        boolean locked = true, ccAutoPower = true;
        double dose;
        long doseTime = System.currentTimeMillis();
        final long startTime = System.currentTimeMillis();
        Unit unit = Unit.TORR;

        Gauge() {
            Arrays.fill(relayTrip, 1.0e-4);
        }

        boolean isCCOn() {
            return ccAutoPower && pressure < CC_ON_PRESSURE;
        }
    }

    private static final Map<String, Gauge> GAUGES = new ConcurrentHashMap<>();

    private Gauge gauge;
    private String port;
    private int baudRate, retryLimit;

    private static Gauge gauge(String port) {
        return GAUGES.computeIfAbsent(port, p -> new Gauge());
    }

    /** Sets the pressure (Torr) that the gauge on the port reads. */
    public static void setPressure(String port, double torr) {
        gauge(port).pressure = torr;
    }

    /** Sets a relay's (1 to 3) trip point (Torr) on the gauge of the port. */
    public static void setRelayTrip(String port, int relay, double torr) {
        gauge(port).relayTrip[relay - 1] = torr;
    }

    public synchronized void open(Multidrop.ConnType type, String port, int baud, int addr) throws DriverException {
        if (type != Multidrop.ConnType.SERIAL || port == null) {
            throw new DriverException("No gauge on " + type + " " + port);
        }
        gauge = gauge(port);
        this.port = port;
        baudRate = baud;
    }

    public synchronized void close() throws DriverException {
        gauge = null;
    }

    private synchronized Gauge open() throws DriverException {
        if (gauge == null) {
            throw new DriverException("Connection not open");
        }
        return gauge;
    }

    private int relay(int relay) throws DriverException {
        if (relay < 1 || relay > NUM_RELAYS) {
            throw new DriverException("Invalid relay number: " + relay);
        }
        return relay - 1;
    }

    public void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    /** No command fails here, so none is retried. */
    public int getRetryCount() {
        return 0;
    }

    public void clearRetryCount() {
    }

    public void setTimeout(double secs) throws DriverException {
        open();
    }

    public void setLock(boolean locked) throws DriverException {
        open().locked = locked;
    }

    public void setPressureUnit(Unit unit) throws DriverException {
        Gauge g = open();
        if (g.locked) {
            throw new DriverException("Gauge is locked");
        }
        g.unit = unit;
    }

    public Unit getPressureUnit() throws DriverException {
        return open().unit;
    }

    public double readPressure(Sensor sensor) throws DriverException {
        return open().pressure;
    }

    public double readTemperature() throws DriverException {
        open();
        return 25.0;
    }

    public synchronized double getSensorDose() throws DriverException {
        Gauge g = open();
        long now = System.currentTimeMillis();
        if (g.isCCOn()) {
            g.dose += g.pressure * (now - g.doseTime) / 3600000.0;
        }
        g.doseTime = now;
        return g.dose;
    }

    public double getRelayTrip(int relay) throws DriverException {
        return open().relayTrip[relay(relay)];
    }

    public double getRelayHyst(int relay) throws DriverException {
        return 1.1 * getRelayTrip(relay);
    }

    public Direction getRelayDirection(int relay) throws DriverException {
        relay(relay);
        open();
        return Direction.BELOW;
    }

    public Enable getRelayEnable(int relay) throws DriverException {
        relay(relay);
        open();
        return Enable.ON;
    }

    public boolean isRelayActive(int relay) throws DriverException {
        return open().pressure < getRelayTrip(relay);
    }

    public String getAnalogOut(int chan) throws DriverException {
        open();
        return "COMB4 log-linear";
    }

    public Gas getCalibrationGas() throws DriverException {
        open();
        return Gas.NITROGEN;
    }

    public String getDeviceType() throws DriverException {
        open();
        return "Combination gauge";
    }

    public String getFirmwareVersion() throws DriverException {
        open();
        return "1.0";
    }

    public String getHardwareVersion() throws DriverException {
        open();
        return "A";
    }

    public String getManufacturer() throws DriverException {
        open();
        return "MKS";
    }

    public String getModel() throws DriverException {
        open();
        return "9XX stand-in";
    }

    public String getPartNumber() throws DriverException {
        open();
        return "9XX";
    }

    public String getSerialNumber() throws DriverException {
        open();
        return port;
    }

    public String getTransStatus() throws DriverException {
        open();
        return "O";
    }

    public String getUserTag() throws DriverException {
        open();
        return "";
    }

    public String getReadBuffer() throws DriverException {
        open();
        return "";
    }

    public String formatReadBuffer() throws DriverException {
        return getReadBuffer();
    }

    public int getTimeOn() throws DriverException {
        return (int) ((System.currentTimeMillis() - open().startTime) / 3600000L);
    }

    public int getSensorTimeOn() throws DriverException {
        return getTimeOn();
    }

    public int getBaudRate() throws DriverException {
        open();
        return baudRate;
    }

    public int getCCProtDelay() throws DriverException {
        open();
        return 0;
    }

    public boolean isSwitchEnabled() throws DriverException {
        open();
        return false;
    }

    public boolean isResponseDelayed() throws DriverException {
        open();
        return false;
    }

    public boolean isRelayDelayed() throws DriverException {
        open();
        return false;
    }

    public boolean isIdentifying() throws DriverException {
        open();
        return false;
    }

    public boolean isCCAutoPowerOn() throws DriverException {
        return open().ccAutoPower;
    }

    public void setCCAutoPower(boolean on) throws DriverException {
        open().ccAutoPower = on;
    }

    public boolean isCCPowerOn() throws DriverException {
        return open().isCCOn();
    }

    public double getAtmospheric() throws DriverException {
        open();
        return 760.0;
    }

    public double getAutoZeroLimit() throws DriverException {
        open();
        return 1.0e-4;
    }

    public double getFullScale() throws DriverException {
        open();
        return 1.0;
    }

    public double getOnPressureCC() throws DriverException {
        open();
        return CC_ON_PRESSURE;
    }

    public double getOffPressureCC() throws DriverException {
        open();
        return CC_OFF_PRESSURE;
    }

    public double getLowIntPressure() throws DriverException {
        open();
        return 1.0e-3;
    }

    public double getHighIntPressure() throws DriverException {
        open();
        return 1.0e-2;
    }

    public double getSensorDoseLimit() throws DriverException {
        open();
        return 1.0;
    }
}
