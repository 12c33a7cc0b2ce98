/*
 * Adds board-level main voltage, main current and temperature readings on top of the per-channel
 * voltage and current, using a PduHV driver. A separate type table gives five more codes after the
 * inherited voltage and current codes. checkChannel maps only the type string, and readChannel
 * sends each code to the matching driver read, going offline on a driver error. Connection
 * handling and switching come unchanged from PduCommonDevice.
 */
package org.galvirio.ccs.subsystem.power;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.drivers.auxelex.PduHV;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.MonitorLogUtils;

public class PduHvDevice extends PduCommonDevice {

    /**
     * Codes start at 2 so they do not clash with the inherited MON_TYPE_VOLTAGE (0) and
     * MON_TYPE_CURRENT (1).
     */
    private static final int MON_TYPE_MAIN_VOLTAGE = 2;
    private static final int MON_TYPE_MAIN_CURRENT = 3;
    private static final int MON_TYPE_MAIN_TEMP = 4;
    private static final int MON_TYPE_BOARD_TEMP = 5;
    private static final int MON_TYPE_FPGA_TEMP = 6;

    /**
     * Hides the parent's table; only this one is consulted because checkChannel is overridden.
     */
    private static final Map<String, Integer> mTypeMap = new HashMap<>();
    static {
        mTypeMap.put("VOLTAGE", MON_TYPE_VOLTAGE);
        mTypeMap.put("CURRENT", MON_TYPE_CURRENT);
        mTypeMap.put("MAINVOLT", MON_TYPE_MAIN_VOLTAGE);
        mTypeMap.put("MAINCURR", MON_TYPE_MAIN_CURRENT);
        mTypeMap.put("MAINTEMP", MON_TYPE_MAIN_TEMP);
        mTypeMap.put("BOARDTEMP", MON_TYPE_BOARD_TEMP);
        mTypeMap.put("FPGATEMP", MON_TYPE_FPGA_TEMP);
    }

    /**
     * The same driver object given to super, held under its PduHV type to reach the main, board
     * and FPGA reads.
     */
    private final PduHV pduHV;

    public PduHvDevice(PduHV pdu, String pduType, int swDevc) {
        super(pdu, pduType, swDevc);
        pduHV = pdu;
    }

    @Override
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        Integer mType = mTypeMap.get(type.toUpperCase());
        if (mType == null) {
            MonitorLogUtils.reportError(LOG, name, "type", type);
        }
        return new int[] {mType, 0};
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        // NaN when offline, when the code matches no case, or after a driver error.
        double value = Double.NaN;
        String item = null;
        if (online) {
            try {
                switch (type) {
                    case MON_TYPE_VOLTAGE:
                        item = "voltage";
                        value = pduHV.readVoltage(hwChan);
                        break;
                    case MON_TYPE_CURRENT:
                        item = "current";
                        value = pduHV.readCurrent(hwChan);
                        break;
                    case MON_TYPE_MAIN_VOLTAGE:
                        item = "main voltage";
                        value = pduHV.readMainVoltage();
                        break;
                    case MON_TYPE_MAIN_CURRENT:
                        item = "main current";
                        value = pduHV.readMainCurrent();
                        break;
                    case MON_TYPE_MAIN_TEMP:
                        item = "main temperature";
                        value = pduHV.readMainTemperature();
                        break;
                    case MON_TYPE_BOARD_TEMP:
                        item = "board temperature";
                        value = pduHV.readBoardTemperature();
                        break;
                    case MON_TYPE_FPGA_TEMP:
                        item = "FPGA temperature";
                        value = pduHV.readFpgaTemperature();
                        break;
                }
            } catch (DriverException exc) {
                LOG.error("Error reading " + fullName + " " + item + ": " + exc);
                setOnline(false);
            }
        }
        return value;
    }

}
