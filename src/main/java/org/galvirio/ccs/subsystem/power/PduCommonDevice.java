/*
 * Monitors and switches one PDU through a PduCommon driver. initDevice checks the node setting and
 * caches the driver's valid-channel bitmask, and initialize opens the driver on that node.
 * checkChannel turns a type string into a monitor code and checks the channel against the mask,
 * and readChannel returns voltage or current for that code. The SwitchControl methods treat a
 * negative channel as main power and any other as a single channel. Driver errors are logged, not
 * thrown; a read error also marks the device offline, after which reads give NaN and isSwitchOn
 * gives null.
 */
package org.galvirio.ccs.subsystem.power;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.auxelex.PduCommon;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.utility.SwitchControl;
import org.galvirio.ccs.utilities.logging.Logger;

public class PduCommonDevice extends Device implements SwitchControl {

    protected static final Logger LOG = Logger.getLogger(PduCommonDevice.class.getName());

    /**
     * Codes returned as the first element of checkChannel's array and handed back to readChannel
     * as its type; PduHvDevice continues the numbering from 2.
     */
    protected static final int MON_TYPE_VOLTAGE = 0;
    protected static final int MON_TYPE_CURRENT = 1;

    private static final String NODE = "node";
    /**
     * Keys are upper case; checkChannel upper-cases its input so "voltage" also matches.
     */
    private static final Map<String, Integer> mTypeMap = new HashMap<>();
    static {
        mTypeMap.put("VOLTAGE", MON_TYPE_VOLTAGE);
        mTypeMap.put("CURRENT", MON_TYPE_CURRENT);
    }

    /**
     * Node number passed to pdu.open and shown in fullName.
     */
    @ConfigurationParameter(name=NODE, category="Quadbox", isFinal=true)
    protected Integer node;

    private final PduCommon pdu;
    private final String pduType;
    private final int switchDevice;
    /**
     * Bitmask of usable channels: bit n set means channel n exists, e.g. 0b1011 allows channels 0,
     * 1 and 3.
     */
    private int validChans;

    public PduCommonDevice(PduCommon pdu, String pduType, int swDevc) {
        super();
        this.pdu = pdu;
        this.pduType = pduType;
        switchDevice = swDevc;
    }

    /**
     * A missing node is reported as a config error; fullName is then built from the node, e.g.
     * type "5V" and node 3 give "5V PDU (3)".
     */
    protected void initDevice() {
        if (node == null) {
            MonitorLogUtils.reportConfigError(LOG, name, NODE, "is missing");
        }
        fullName = pduType + " PDU (" + node + ")";

        validChans = pdu.getValidChannels();
    }

    /**
     * On a connection failure the error is logged only on the first attempt (while inited is
     * false), so repeated retries do not flood the log; inited is set true whether or not the open
     * worked.
     */
    protected void initialize() {
        try {
            pdu.open(node);
            setOnline(true);
            initSensors();
            LOG.info("Connected to " + fullName);
        } catch (DriverException exc) {
            if (!inited) {
                LOG.error("Error connecting to " + fullName + ": " + exc);
            }
            close();
        }
        inited = true;
    }

    protected void close() {
        try {
            // Close errors are ignored so a failed initialize can always release the driver.
            pdu.close();
        } catch (DriverException exc) {}
    }

    /**
     * Returns {type code, 0}; the second element is always 0.
     */
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        Integer mType = mTypeMap.get(type.toUpperCase());
        if (mType == null) {
            MonitorLogUtils.reportError(LOG, name, "type", type);
        }
        // Because << binds tighter than &, this tests bit hwChan of the mask: hwChan 2 with mask
        // 0b1011 gives 4 & 11 = 0, so it is reported.
        if ((mType == MON_TYPE_VOLTAGE || mType == MON_TYPE_CURRENT) && (hwChan < 0 || (1 << hwChan & validChans) == 0)) {
            MonitorLogUtils.reportError(LOG, name, "hwChan", hwChan);
        }
        return new int[] {mType, 0};
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        // NaN is the result when offline, when the type matches no case, and after a driver error.
        double value = Double.NaN;
        String item = null;
        if (online) {
            try {
                switch (type) {
                    case MON_TYPE_VOLTAGE:
                        item = "voltage";
                        value = pdu.readVoltage(hwChan);
                        break;
                    case MON_TYPE_CURRENT:
                        item = "current";
                        value = pdu.readCurrent(hwChan);
                        break;
                }
            } catch (DriverException exc) {
                LOG.error("Error reading " + fullName + " " + item + ": " + exc);
                // Once offline, later reads return NaN and isSwitchOn returns null.
                setOnline(false);
            }
        }
        return value;
    }

    @Override
    public int getSwitchDevice() {
        return switchDevice;
    }

    @Override
    public void switchOn(int chan) {
        if (chan < 0) {
            try {
                pdu.setMainOn();
            } catch (DriverException exc) {
                LOG.error("Error setting main power on " + fullName + ": " + exc);
            }
        } else {
            try {
                pdu.powerOn(chan);
            } catch (DriverException exc) {
                LOG.error("Error setting channel " + chan + " on " + fullName + ": " + exc);
            }
        }
    }

    @Override
    public void switchOff(int chan) {
        // A negative channel turns main power off; otherwise the single channel is turned off,
        // with errors only logged.
        if (chan < 0) {
            try {
                pdu.setMainOff();
            } catch (DriverException exc) {
                LOG.error("Error setting main power on " + fullName + ": " + exc);
            }
        } else {
            try {
                pdu.powerOff(chan);
            } catch (DriverException exc) {
                LOG.error("Error setting channel " + chan + " on " + fullName + ": " + exc);
            }
        }
    }

    @Override
    public Boolean isSwitchOn(int chan) {
        if (!online) {
            return null;
        }
        if (chan < 0) {
            try {
                return pdu.isMainOn();
            } catch (DriverException exc) {
                LOG.error("Error getting state for main power on " + fullName + ": " + exc);
                return null;
            }
        }
        // Example: chan 2 with mask 0b1011 returns null; Java uses only the low five bits of an
        // int shift, so chan 33 tests bit 1.
        if ((validChans & (1 << chan)) == 0) {
            return null;
        }
        try {
            return pdu.isPowered(chan);
        } catch (DriverException exc) {
            LOG.error("Error getting state for channel " + chan + " on " + fullName + ": " + exc);
            return null;
        }

    }

}
