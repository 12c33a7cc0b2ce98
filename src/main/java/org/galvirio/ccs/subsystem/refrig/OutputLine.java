package org.galvirio.ccs.subsystem.refrig;

import java.util.Arrays;
import java.util.List;

import org.galvirio.ccs.framework.ConfigurableComponent;

/**
 * An output line of the R3 test stand ({@link RefrigTest}): main power, load power or an alarm
 * line (type MAIN, LOAD or ALARM), a digital line of one of its devices.
 */
public class OutputLine extends ConfigurableComponent {

    private static final List<String> TYPES = Arrays.asList("MAIN", "LOAD", "ALARM");

    private final String typeS;
    private final String devcName;
    private final int line;
    int type = -1;
    private Device devc;

    public OutputLine(String type, String devcName, int line) {
        this.typeS = type;
        this.devcName = devcName;
        this.line = line;
    }

    void configure(RefrigTest refg, int id) {
        try {
            type = TYPES.indexOf(typeS.toUpperCase());
            if (type < 0) {
                refg.reportError(getName(), "type", typeS);
            }
            devc = refg.getDevice(devcName);
            if (devc == null) {
                refg.reportError(getName(), "device", devcName);
            }
            devc.checkLine(getName(), line);
            devc.addLine(line);
        } catch (Exception e) {
            devc = null;
        }
    }

    void set(boolean on) {
        if (devc != null) {
            devc.setLine(line, on);
        }
    }

    boolean isSet() {
        return devc != null && devc.isLineSet(line);
    }
}
