package org.galvirio.ccs.drivers.scpi;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Commands and queries to an instrument speaking SCPI, one line each way.
 */
public class Scpi extends Ascii {

    /** Identification match types for checkIdentification. */
    public static final int CHECK_EQUALS = 0;
    public static final int CHECK_STARTS_WITH = 1;
    public static final int CHECK_CONTAINS = 2;

    public Scpi() {
    }

    /**
     * Opens a connection given by its int type: 0 the network (param is the port), 1 FTDI and
     * 2 a serial line (param is the baud rate).
     */
    public void open(int type, String ident, int param) throws DriverException {
        if (type < 0 || type >= ConnType.values().length) {
            throw new DriverException("Invalid connection type: " + type);
        }
        open(ConnType.values()[type], ident, param, 0);
    }

    public void writeCommand(String command) throws DriverException {
        write(command);
    }

    public double readDouble(String command) throws DriverException {
        String reply = read(command);
        try {
            return Double.parseDouble(reply.trim());
        } catch (NumberFormatException e) {
            throw new DriverException("Invalid numeric reply to " + command + ": " + reply);
        }
    }

    public int readInteger(String command) throws DriverException {
        String reply = read(command);
        try {
            return Integer.parseInt(reply.trim());
        } catch (NumberFormatException e) {
            throw new DriverException("Invalid integer reply to " + command + ": " + reply);
        }
    }

    /** Returns the fields of the *IDN? reply: manufacturer, model, serial number, firmware. */
    public String[] getIdentification() throws DriverException {
        String[] fields = read("*IDN?").split(",");
        for (int j = 0; j < fields.length; j++) {
            fields[j] = fields[j].trim();
        }
        return fields;
    }

    /** Checks the manufacturer and model fields of the identification against the given values. */
    public void checkIdentification(String manufacturer, int manuCheck, String model, int modelCheck)
            throws DriverException {
        String[] id = getIdentification();
        if (id.length < 2 || !matches(id[0], manufacturer, manuCheck) || !matches(id[1], model, modelCheck)) {
            throw new DriverException("Unexpected device identification: " + String.join(",", id));
        }
    }

    private static boolean matches(String value, String expected, int check) {
        switch (check) {
        case CHECK_EQUALS:
            return value.equals(expected);
        case CHECK_STARTS_WITH:
            return value.startsWith(expected);
        default:
            return value.contains(expected);
        }
    }
}
