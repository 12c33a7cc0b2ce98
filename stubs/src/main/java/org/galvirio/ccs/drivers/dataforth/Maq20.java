// Stand-in for the MAQ20 data acquisition system driver (no MAQ20 here): a system of modules
// kept in memory. Its inventory (module serial number = type) is read from the resource
// maq20-modules.properties; the modules keep the values their outputs are set to.
package org.galvirio.ccs.drivers.dataforth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.modbus.Modbus;

public class Maq20 {

    /**
     * Module types: thermocouple (J, K, T, R/S), RTD, voltage (differential, single-ended,
     * millivolt) and current inputs, voltage and current outputs, and discrete input/output
     * modules (high and low voltage) with two function slots.
     */
    public enum ModuleType {
        JTC, KTC, TTC, RSTC, RTD, VD, VS, VO, MVD, ID, IS, IO, DIOH, DIOL
    }

    /** 0 analog input, 1 analog output, 2 discrete. */
    public static int getModuleOpType(ModuleType type) {
        switch (type) {
            case VO:
            case IO:
                return 1;
            case DIOH:
            case DIOL:
                return 2;
            default:
                return 0;
        }
    }

    private final List<String> serials = new ArrayList<>();
    private final List<ModuleType> types = new ArrayList<>();
    private final Map<Integer, Map<String, Double>> registers = new HashMap<>();
    private boolean open;

    public synchronized void open(String node) throws DriverException {
        Properties p = new Properties();
        try (InputStream in = Maq20.class.getClassLoader().getResourceAsStream("maq20-modules.properties")) {
            if (in == null) {
                throw new DriverException("No MAQ20 system at " + node);
            }
            p.load(in);
        } catch (IOException x) {
            throw new DriverException("Cannot reach MAQ20 at " + node + ": " + x.getMessage());
        }
        serials.clear();
        types.clear();
        for (String s : new java.util.TreeSet<>(p.stringPropertyNames())) {
            serials.add(s);
            types.add(ModuleType.valueOf(p.getProperty(s).trim()));
        }
        open = true;
    }

    /** Opens the system at a network node, the only connection the stand-in has. */
    public void open(Modbus.ConnType type, String node) throws DriverException {
        open(node);
    }

    public synchronized void close() throws DriverException {
        open = false;
    }

    private void checkOpen() throws DriverException {
        if (!open) {
            throw new DriverException("Connection not open");
        }
    }

    /** The id (1 up) of the module with that serial number, or 0 if there is none. */
    public synchronized int getModuleId(String serial) throws DriverException {
        checkOpen();
        return serials.indexOf(serial) + 1;
    }

    public synchronized ModuleType getModuleType(int id) throws DriverException {
        checkOpen();
        if (id < 1 || id > types.size()) {
            throw new DriverException("No module " + id);
        }
        return types.get(id - 1);
    }

    synchronized double read(int id, String register) throws DriverException {
        checkOpen();
        Double v = registers.computeIfAbsent(id, k -> new HashMap<>()).get(register);
        return v == null ? 0.0 : v;
    }

    synchronized void write(int id, String register, double value) throws DriverException {
        checkOpen();
        registers.computeIfAbsent(id, k -> new HashMap<>()).put(register, value);
    }
}
