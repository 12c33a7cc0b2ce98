// Stand-in for the serial channel of an EDT CameraLink frame grabber and the camera controller
// behind it: neither can be had here. The controller is a register map (32-bit registers, zero
// unless set). ">Raaaaaaaa" answers "<" and the register in 8 hex digits; ">Waaaaaaaavvvvvvvv"
// sets a register; ">P1" and ">P0" set register 4 (the power state) to 1 and 0; ">TS" answers
// register 4; every other command is acknowledged with "<". The map starts from the file named by
// the system property org.galvirio.ccs.edtcl.registers, if set: lines "address value" (hex), '#'
// for comments.
package org.galvirio.ccs.drivers.edtcl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CLSerial {

    private static final int REG_POWER = 4;
    private static Map<Integer, Integer> regs;

    private CLSerial() {
    }

    private static Map<Integer, Integer> registers() throws EDTException {
        if (regs == null) {
            regs = new HashMap<>();
            String file = System.getProperty("org.galvirio.ccs.edtcl.registers");
            if (file != null) {
                try {
                    for (String line : Files.readAllLines(Paths.get(file))) {
                        String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
                        if (f.length == 2) {
                            regs.put((int) Long.parseLong(f[0], 16), (int) Long.parseLong(f[1], 16));
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    throw new EDTException("Can't read register file " + file + ": " + e);
                }
            }
        }
        return regs;
    }

    /** Sends a command and returns the reply; a null command only resynchronises the channel. */
    public static synchronized String sendCommand(String cmd) throws EDTException {
        Map<Integer, Integer> map = registers();
        if (cmd == null) {
            return "";
        }
        try {
            if (cmd.startsWith(">R") && cmd.length() == 10) {
                return String.format("<%08X", map.getOrDefault((int) Long.parseLong(cmd.substring(2), 16), 0));
            }
            if (cmd.startsWith(">W") && cmd.length() == 18) {
                map.put((int) Long.parseLong(cmd.substring(2, 10), 16), (int) Long.parseLong(cmd.substring(10), 16));
                return "<";
            }
        } catch (NumberFormatException e) {
            throw new EDTException("Bad command " + cmd);
        }
        if (cmd.equals(">P1") || cmd.equals(">P0")) {
            map.put(REG_POWER, cmd.charAt(2) - '0');
        } else if (cmd.equals(">TS")) {
            return String.format("<%08X", map.getOrDefault(REG_POWER, 0));
        }
        return "<";
    }

    /** Sends a command that has no reply. */
    public static synchronized void writeCommand(String cmd) throws EDTException {
        sendCommand(cmd);
    }
}
