/*
 * Connects a refrigeration test controller to MCC USB data-acquisition modules and WattsUp power
 * meters, which supply channel readings and drive digital output lines. initConfiguration gathers
 * the devices, then the output lines, then the channels, and gives each global channel number a
 * device and a channel local to that device; difference channels are resolved last. initSensors
 * opens each device, programs each channel and starts a watchdog timer that reopens offline
 * devices and reprograms their channels. readSensors reads the hardware channels first and then
 * computes the differences. Online state goes to the parent as channel bitmasks.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;

import org.galvirio.ccs.drivers.mcc.MccUsb;
import org.galvirio.ccs.drivers.wattsup.WattsUp;

public class RefrigTestHdw extends RefrigTestR2 {

    /**
     * Base for hardware devices. chanMask collects the IDs of every channel bound to the device,
     * so one online change can be reported for all of them at once.
     */
    abstract public static class Device {
        static final int TYPE_MCC = 0;
        static final int TYPE_WATTS = 1;
        int type;
        String fullName;
        int chanMask;
        RefrigTestHdw refg;
        boolean online;

        void configure(RefrigTestHdw refg) {
            this.refg = refg;
        }
        abstract void initialize(boolean first);
        /**
         * Sets the bit for channel id; for example, id 5 sets 0x20.
         */
        void addChannel(int id) { chanMask |= (1 << id); }
        abstract void checkOnline();
        /**
         * configure must have set refg first. Going offline clears the online bits of every bound
         * channel and closes the device, and the watchdog then retries it.
         */
        void setOnline(boolean online) {
            this.online = online;
            refg.setOnline(chanMask, online);
            if (!online) {
                log.error("Disconnected from "+fullName);
                close();
            }
        }
        abstract void close();
    }

    public static class MccDevc extends Device {
        static final int N_DEV_CHANS = 8;
        /**
         * Written to the module as coefficients 0 to 3 for every channel configured as an RTD in
         * initSensor.
         */
        static final float RTD_COEFFS[] = {100, 0.003908f, -5.8019e-7f, -4.2735e-12f};
        String dName;
        String serial;
        int did;
        MccUsb mcc;
        int tcMask;         // devChan bitmap of allowed TC channels
        int rtMask;         // devChan bitmap of allowed RTD channels
        int vMask;          // devChan bitmap of allowed voltage mode channels
        int lineMask;       // Bitmap of output line IDs on this device

        /**
         * Maps the module name to the id passed to mcc.open(); the constructor also uses this id
         * to choose the allowed-channel masks.
         */
        private static final Map<String,Integer> didMap = new HashMap<>();
        static {
            didMap.put("TC_AI", 0);
            didMap.put("TC", 1);
            didMap.put("TEMP", 2);
        }

        public MccDevc(String devName, String serialNo) {
            type = TYPE_MCC;
            dName = devName;
            serial = serialNo;
            // With a null serial this gives, for example, "MCC TC module".
            fullName = "MCC "+dName+" module"+(serial == null ? "" : " ("+serial+")");

            Integer iDid = didMap.get(dName);
            if (iDid == null) {
                log.error("Invalid MCC device type ("+dName+")");
                // A did of -1 makes initialize return at once, so the module never comes online.
                // Its masks stay zero, so TEMP and VOLTS channels placed on it fail the channel
                // check.
                did = -1;
            }
            else {
                did = iDid;
                // Device type can:
                //  - limit range of allowed channels as arg to mcc.open()
                //  - require testing of channel type
                if (did == 0) {
                    // channels: 0-3 = TC, 4-7 = low voltage
                    tcMask = 0x000F;
                    vMask = 0x00F0;
                }
                else if (did == 1) {
                    // MCC-TC supports all channels for TC
                    tcMask = 0x00FF;
                }
                else if (did == 2) {
                    // MCC-TEMP and similar devices
                    // Support all analog channels for both TC and RTD
                    tcMask = 0x00FF;
                    rtMask = 0x00FF;
                }
            }
        }

        @Override
        void initialize(boolean first) {
            // No open is attempted, and online stays false.
            if (did < 0)  return;           // Bad device type, abort

            int i;
            try {
                // A new MccUsb is built only on the first call or when none exists; reconnects
                // reuse the existing object.
                if (first || mcc == null)  mcc = new MccUsb();
                mcc.open(did, serial, true);
                mcc.blink();                    // Provide clear indication of connection
                mcc.dioConfig(0);               // All lines to input
                if (did == 0) {
                    for (i=0; i < N_DEV_CHANS; i++)  mcc.configAlarm(i, 0, 0, 0, 0);
                }
                else if (did == 2) {
                    // Sets sensor type 4 on channels 0, 2, 4 and 6; initSensor later sets the type
                    // of each configured TEMP channel itself.
                    for (i=0; i < N_DEV_CHANS; i+=2)  mcc.setSensorType(i, 4);
                }
                // Marks all bound channels online before the message is logged.
                setOnline(true);
                String message = "Connected to "+fullName;
                // A reconnect is logged at error level, the same level as the disconnect message
                // from setOnline.
                if (first)  log.info(message);
                else        log.error(message);
            }
            catch (Exception e) {
                // Exceptions that are not USB-related are rethrown here, which skips the logging
                // and close below.
                checkUsbException(e);

                if (first)  log.error("Error connecting to "+fullName+": "+e);
                // online is left false, so the watchdog tries again on its next run.
                if (mcc != null)  close();
            }
        }

        /**
         * Records output line id on this module, so checkOnline knows it must restore line states
         * after a reconnect.
         */
        void addLine(int id) { lineMask |= (1 << id); }

        @Override
        void checkOnline() {
            // Runs on the watchdog thread; a device that is already online is left alone.
            if (online)  return;
            initialize(false);
            if (!online)  return;
            // All channel IDs 0-31 are scanned for reinitialization after a reconnect.
            for (int id=0; id < 32; id++) {
                // Reprograms every channel bound to the reopened module; for example, chanMask
                // 0x0A reprograms channels 1 and 3.
                if ((chanMask & (1 << id)) != 0)  ((ChannelHdw) refg.getChannel(id)).initSensor();
            }
            // Set state of any alarm lines
            if (lineMask != 0)  refg.setOutputLines();
        }

        @Override
        void close() {
            try {
                mcc.close();
            }
            catch(Exception e) { checkUsbException(e); }
        }
    }

    /**
     * Readings arrive asynchronously through processData and are stored in value; readSensor
     * copies them from there by local channel.
     */
    public static class WuDevc extends Device implements WattsUp.Listener {
        static final int CHAN_WATTS = 0;
        static final int CHAN_VOLTS = 1;
        static final int N_DEV_CHANS = 2;
        static final int LOG_PERIOD = 1;
        String node;
        String serial;
        WattsUp wtu;
        float[] value;

        public WuDevc(String nodeName, String serialNo) {
            type = TYPE_WATTS;
            node = nodeName;
            serial = serialNo;
            // For example, a null node and null serial give "WattsUp meter (local)", and node "n1"
            // with serial "s" gives "WattsUp meter (n1:s)".
            fullName = "WattsUp meter ("+(node == null ? "local" : node)
                          +(serial == null ? "" : ":"+serial)+")";
            value = new float[N_DEV_CHANS];
        }

        @Override
        void initialize(boolean first) {
            try {
                // The listener is added only when a new meter object is created, so a reconnect
                // does not register it a second time.
                if (first || wtu == null) {
                    wtu = new WattsUp();
                    wtu.addListener(this);
                }
                wtu.open(node, 0, serial);
                wtu.restart();
                setOnline(true);
                String message = "Connected to "+fullName;
                if (first)  log.info(message);
                else        log.error(message);
            }
            catch (Exception e) {
                // No close is done on failure; online stays false and the watchdog retries.
                if (first)  log.error("Error connecting to "+fullName+": "+e);
            }
        }

        @Override
        void checkOnline() {
            if (online)  return;
            initialize(false);
        }

        @Override
        void close() {
            // Nothing to do
        }

        /**
         * Turning off zeroes the stored readings. Turning on sets the logged fields and the
         * logging period.
         */
        public void setPowered(boolean on) {
            if (! on) {
                // Reset readings
                for (int j=0; j < N_DEV_CHANS; j++)  value[j] = 0.0f;
                return;
            }
            try {
                wtu.setLoggedFields(3);
                wtu.setExternalLogging(LOG_PERIOD);
            }
            catch (Exception e) { log.error("Error configuring "+fullName+": "+e); }
        }

        /**
         * Listener callback when the meter connection closes. It marks the meter offline, which
         * clears its channels' online bits.
         */
        @Override
        public void setClosed() {
            setOnline(false);
            log.error("Disconnected from "+fullName);
        }

        @Override
        public void processData(float[] data) {
            // Element 0 holds watts and element 1 holds volts; these match the CHAN_WATTS and
            // CHAN_VOLTS indexes that readSensor uses.
            value[CHAN_WATTS] = data[0];
            value[CHAN_VOLTS] = data[1];
        }
    }

    /**
     * Holds a channel's type, subtype, hardware channel and alarm as strings and raw numbers.
     * configure turns them into integer codes and a device binding.
     */
    public static class ChannelHdw extends Channel {
        private static final int TYPE_UNKNOWN = -1;
        private static final int TYPE_TEMP = 0;
        private static final int TYPE_VOLTS = 1;
        private static final int TYPE_POWER = 2;
        private static final int TYPE_SWITCH = 3;
        private static final int TYPE_DIFF = 4;

        String typeS;
        String subtypeS;
        int chan;
        int alarm;
        float offset;
        float scale;
        int type;
        int subtype;
        Device device;
        int devChan;

        private static final Map<String,Integer> typeMap = new HashMap<>();
        private static final Map<String,Integer> tSbTypMap;
        private static final Map<String,Integer> tcSbTypMap;
        private static final Map<String,Integer> rtSbTypMap;
        private static final Map<String,Integer> vSbTypMap;
        static {
            typeMap.put("TEMP", TYPE_TEMP);
            typeMap.put("VOLTS", TYPE_VOLTS);
            typeMap.put("POWER", TYPE_POWER);
            typeMap.put("SWITCH", TYPE_SWITCH);
            typeMap.put("DIFF", TYPE_DIFF);

            // Temperature sensor types
            tSbTypMap = new HashMap<>();
            // A TEMP subtype has the form "SENSOR:KIND", for example "TC:K" or "RTD:3WIRE". A code
            // of 0 marks an RTD, which picks rtSbTypMap for the second part.
            tSbTypMap.put("TC", 2);
            tSbTypMap.put("RTD", 0);

            // Thermocouple types
            tcSbTypMap = new HashMap<>();
            tcSbTypMap.put("J", 0);
            tcSbTypMap.put("K", 1);
            tcSbTypMap.put("T", 2);
            tcSbTypMap.put("E", 3);
            tcSbTypMap.put("R", 4);
            tcSbTypMap.put("S", 5);
            tcSbTypMap.put("B", 6);
            tcSbTypMap.put("N", 7);

            // RTD connection types
            rtSbTypMap = new HashMap<>();
            rtSbTypMap.put("2WIRE1", 0);
            rtSbTypMap.put("2WIRE2", 1);
            rtSbTypMap.put("3WIRE", 2);
            rtSbTypMap.put("4WIRE", 3);

            // Voltage ranges (gains)
            vSbTypMap = new HashMap<>();
            vSbTypMap.put("10V", 2);
            vSbTypMap.put("5V", 3);
            vSbTypMap.put("2.5V", 4);
            vSbTypMap.put("1.25V", 5);
        }

        public ChannelHdw(String desc, String units,
                          String loCheck, double limitLo, double deadbandLo,
                          String hiCheck, double limitHi, double deadbandHi,
                          String type, String subtype, int chan, int alarm, double offset, double scale) {
            super(desc, units, loCheck, limitLo, deadbandLo, hiCheck, limitHi, deadbandHi);
            typeS = type;
            subtypeS = subtype;
            this.chan = chan;
            this.alarm = alarm;
            this.offset = (float) offset;
            this.scale = (float) scale;
        }

        /**
         * Each lookup failure is passed to reportError. If that call returns, unboxing the null
         * value throws, and the catch leaves type UNKNOWN and the later fields at -1.
         */
        void configure(RefrigTestHdw refg, int id) {
            super.configure(refg, id);

            // Unpack type and subtype
            int iType = TYPE_UNKNOWN;
            int iSubtype = -1;
            int iChan = -1;
            int iAlarm = -1;
            try {
                Integer iTyp = typeMap.get(typeS.toUpperCase());
                if (iTyp == null)  refg.reportError(getName(), "type", typeS);
                iType = iTyp;

                String sbtype = subtypeS.toUpperCase();
                if (iType == TYPE_TEMP) {
                    // A limit of -1 keeps trailing empty parts, so "TC:" still splits into two
                    // elements and then fails the lookup.
                    String[] sbtypes=  sbtype.split(":", -1);
                    if (sbtypes.length < 2)  refg.reportError(getName(), "subtype", subtypeS);
                    Integer iStp = tSbTypMap.get(sbtypes[0]);
                    if (iStp == null)  refg.reportError(getName(), "subtype", subtypeS);
                    iSubtype = iStp;
                    if (iStp == 0)  iStp = rtSbTypMap.get(sbtypes[1]);
                    else            iStp = tcSbTypMap.get(sbtypes[1]);
                    if (iStp == null)  refg.reportError(getName(), "subtype", subtypeS);
                    // The sensor code goes in the low byte and the kind in the next byte. For
                    // example, "TC:K" gives 2 | 1<<8 = 0x102, and "RTD:3WIRE" gives 0 | 2<<8 =
                    // 0x200.
                    iSubtype |= (iStp << 8);            // Encode both subtypes
                }
                else if (iType == TYPE_VOLTS) {
                    Integer iStp = vSbTypMap.get(sbtype);
                    if (iStp == null)  refg.reportError(getName(), "subtype", subtypeS);
                    iSubtype = iStp;
                }

                // Translate global to local device and channel set
                boolean chanOk = true;
                if (iType == TYPE_TEMP  ||  iType == TYPE_VOLTS  ||  iType == TYPE_SWITCH) {
                    // For example, global channel 11 maps to the second MCC module, local channel
                    // 3. SWITCH channels get no mask check.
                    device = refg.getDevice(MccDevc.TYPE_MCC, chan);
                    devChan = refg.getDevChan(MccDevc.TYPE_MCC, chan);
                    if (device != null) {
                        MccDevc mccDev = (MccDevc) device;
                        if (iType == TYPE_TEMP) {
                            int mask = mccDev.tcMask;
                            // A low byte of 0 means RTD. For example, a TC channel on local
                            // channel 5 of a TC_AI module tests bit 0x20 against 0x0F and fails.
                            if ((iSubtype & 0xFF) == 0)  mask = mccDev.rtMask;
                            if ((1<<devChan & mask) == 0)  chanOk = false;
                        }
                        else if (iType == TYPE_VOLTS) {
                            if ((1<<devChan & mccDev.vMask) == 0)  chanOk = false;
                        }
                    }
                    else  chanOk = false;
                }
                else if (iType == TYPE_POWER) {
                    device = refg.getDevice(Device.TYPE_WATTS, chan);
                    devChan = refg.getDevChan(Device.TYPE_WATTS, chan);
                    if (device == null)  chanOk = false;
                }
                if (!chanOk)  refg.reportError(getName(), "hw channel number", chan);
                // The channel is bound to its device even when the mask check failed.
                if (device != null)  device.addChannel(id);
                iChan = chan;

                // Alarm numbers index alarmLine; -1 also passes, since checkAlarm only tests the
                // upper bound.
                if (! refg.checkAlarm(alarm))  refg.reportError(getName(), "alarm number", alarm);
                iAlarm = alarm;
            }
            catch (Exception e) { /* No action */ }
            type = iType;
            subtype = iSubtype;
            chan = iChan;
            alarm = iAlarm;
        }

        /**
         * The subtype "A:B" names two channels whose difference is this channel's value. The IDs
         * are packed as A<<16 | B; for example, IDs 3 and 7 give 0x30007.
         */
        void configDerived() {
            if (type != TYPE_DIFF)  return;

            // Derived subtype encodes "subtracted" channel IDs, msb-lsb. 
            String[] names = subtypeS.split(":", -1);
            boolean okay = false;
            if (names.length == 2) {
                RefrigTestHdw refgHdw = (RefrigTestHdw) refg;
                int id0 = refgHdw.findChannelId(names[0]);
                int id1 = refgHdw.findChannelId(names[1]);
                if (id0 >= 0  &&  id1 >= 0) {
                    subtype = id0<<16 | id1;
                    okay = true;

                    // Mark dependent channel as online 
                    refg.setOnline(1<<this.id, true);
                }
            }
            if (! okay) {
                log.error("Invalid subtype ("+subtypeS+") for "+getName());
                // calcDerived skips channels of type UNKNOWN.
                type = TYPE_UNKNOWN;
            }
        }

        /**
         * Only MCC channels on an online module are programmed. A failure marks the module
         * offline, so the watchdog later reopens it and repeats this step.
         */
        void initSensor() {
            if (device == null  ||  device.type != Device.TYPE_MCC  ||  !device.online)  return;
            MccUsb mcc = ((MccDevc) device).mcc;

            try {
                if (type == TYPE_TEMP) {
                    int sType = subtype & 0xFF;
                    // The high byte is the RTD connection type or the thermocouple type packed by
                    // configure.
                    int tType = subtype >> 8;
                    mcc.setSensorType(devChan, sType);
                    if (sType == 0) {
                        mcc.setThermConnType(devChan, tType);
                        mcc.setExcitation(devChan, 2);
                        mcc.setGain(devChan, 2);
                        for (int j = 0; j < MccDevc.RTD_COEFFS.length; j++)
                            mcc.setCoefficient(devChan, j, MccDevc.RTD_COEFFS[j]);
                    }
                    else  mcc.setTCType(devChan, tType);
                }
                else if (type == TYPE_VOLTS) {
                    // For voltage channels the subtype is the gain code itself.
                    mcc.setGain(devChan, subtype);
                    mcc.setVoltageConnType(devChan, 0);
                }
                else if (type == TYPE_SWITCH)  mcc.dioConfigBit(devChan, 1);
            }
            catch (Exception e) {
                checkUsbException(e);
                log.error("Error configuring "+device.fullName+": "+e);
                device.setOnline(false);
            }
        }

        /**
         * WattsUp readings are copied from the meter's stored values without an online check. An
         * offline MCC module leaves value unchanged.
         */
        void readSensor() {
            if (device == null)  return;
            if (device.type == Device.TYPE_WATTS) {
                WuDevc wDevc = (WuDevc) device;
                value = wDevc.value[devChan];
            }
            // Else check online for MCC devices
            else if (device.type == Device.TYPE_MCC) {
                if (!device.online)  return;
                MccUsb mcc = ((MccDevc) device).mcc;
                if (type == TYPE_SWITCH) {
                    try {
                        value = mcc.dioInBit(devChan);
                    }
                    catch (Exception e) {
                        checkUsbException(e);
                        log.error("Error reading DIO line: "+e);
                        device.setOnline(false);
                    }
                }
                else {
                    try {
                        // Applies the linear calibration; for example, offset 1 and scale 2 turn a
                        // raw 3.0 into 7.0.
                        value = offset + scale*mcc.adcIn(devChan, 0);
                    }
                    catch (Exception e) {
                        checkUsbException(e);
                        log.error("Error reading ADC: "+e);
                        device.setOnline(false);
                    }
                }
            }
        }

        /**
         * Needs both source channels read first, which readSensors ensures by running every
         * readSensor before any calcDerived. For example, subtype 0x30007 gives value(3) -
         * value(7).
         */
        void calcDerived() {
            if (type != TYPE_DIFF)  return;
            value = refg.getChannel(subtype>>16).value - refg.getChannel(subtype&0xFFFF).value;
        }
    }

    /**
     * Drives one DIO bit on an MCC module and, optionally, a second bit that always receives the
     * inverse value.
     */
    public static class OutputLine {
        private static final int TYPE_UNKNOWN = -1;
        private static final int TYPE_MAIN_POWER = 0;
        private static final int TYPE_LOAD_POWER = 1;
        private static final int TYPE_ALARM = 2;

        String typeS;
        int chan;
        int chanC;
        int type;
        MccDevc device;
        int devChan;
        MccDevc deviceC;
        int devChanC;
        private static final Map<String,Integer> typeMap = new HashMap<>();
        static {
            typeMap.put("MAIN", TYPE_MAIN_POWER);
            typeMap.put("LOAD", TYPE_LOAD_POWER);
            typeMap.put("ALARM", TYPE_ALARM);
        }

        public OutputLine(String type, int chan, int chanC) {
            typeS = type;
            this.chan = chan;
            this.chanC = chanC;
        }

        void configure(RefrigTestHdw refg, int id) {
            // Unlike channel types, the line type is not upper-cased before the lookup.
            Integer iType = typeMap.get(typeS);
            if (iType == null) {
                log.error("Invalid output line type: "+typeS);
                type = TYPE_UNKNOWN;
                return;
            }
            type = iType;

            // A negative channel means no primary line; chanC works the same way for the
            // complementary line.
            if (chan >= 0) {
                device = (MccDevc) refg.getDevice(MccDevc.TYPE_MCC, chan);
                devChan = refg.getDevChan(MccDevc.TYPE_MCC, chan);
                if (device != null) device.addLine(id);
                else log.error("Invalid output line channel: "+chan);
            }
            if (chanC >= 0) {
                deviceC = (MccDevc) refg.getDevice(MccDevc.TYPE_MCC, chanC);
                devChanC = refg.getDevChan(MccDevc.TYPE_MCC, chanC);
                if (deviceC != null) deviceC.addLine(id);
                else log.error("Invalid output line channel: "+chanC);
            }
        }

        void set(boolean on) {
            int val = (on ? 1 : 0);
            if (device != null && device.online) {
                try {
                    device.mcc.dioOutBit(devChan, val);
                }
                catch (Exception e) {
                    checkUsbException(e);
                    log.error("Error setting DIO line: "+e);
                    device.setOnline(false);
                }
            }
            if (deviceC != null && deviceC.online) {
                try {
                    // val^1 inverts the value, so switching on writes 0 to the complementary bit.
                    deviceC.mcc.dioOutBit(devChanC, val^1);
                }
                catch (Exception e) {
                    checkUsbException(e);
                    log.error("Error setting DIO line: "+e);
                    deviceC.setOnline(false);
                }
            }
        }

        /**
         * Reads only the primary bit. It returns false when there is no device, the device is
         * offline or the read fails.
         */
        boolean isSet() {
            int val = 0;
            if (device != null && device.online) {
                try {
                    val = device.mcc.dioInBit(devChan);
                }
                catch (Exception e) {
                    checkUsbException(e);
                    log.error("Error reading DIO line: "+e);
                    device.setOnline(false);
                }
            }
            return (val != 0 ? true : false);
        }
    }

    private static final long CHECK_PERIOD = 10000;           // Device online check period
    /**
     * Holds every device, MCC modules first and then meters; the initialization and the watchdog
     * walk this list.
     */
    private List<Device> devcData = new ArrayList<>();
    private List<MccDevc> mccData = new ArrayList<>();
    private List<WuDevc> wuData = new ArrayList<>();
    private ChannelHdw[] chanDataHdw;
    private OutputLine mainPowerLine;
    private OutputLine loadPowerLine;
    private List<OutputLine> alarmLine = new ArrayList<>();

    public RefrigTestHdw(String name, int tickMillis, String configName) {
        super(name, tickMillis, configName);
    }

    @Override
    void initConfiguration() {
        // Get all device components 
        MccDevc mccDev;
        // A module's position in mccData fixes its global channels: the nth module owns channels
        // 8n to 8n+7.
        for (Iterator<MccDevc> it = getChildren(MccDevc.class).values().iterator();  it.hasNext(); ) {
            mccDev = it.next();
            mccData.add(mccDev);
            mccDev.configure(this);
            devcData.add(mccDev);
        }
        WuDevc wuDev;
        for (Iterator<WuDevc> it = getChildren(WuDevc.class).values().iterator();  it.hasNext(); ) {
            wuDev = it.next();
            wuData.add(wuDev);
            wuDev.configure(this);
            devcData.add(wuDev);
        }

        // Configure output/control lines
        int id = 0;
        for (Iterator<OutputLine> it = getChildren(OutputLine.class).values().iterator();  it.hasNext(); ) {
            OutputLine line = it.next();
            line.configure(this, id++);
            // If several MAIN or LOAD lines exist, the last one wins. Alarm lines are numbered in
            // the order they are added here, and channel alarm numbers refer to that order.
            if (line.type == OutputLine.TYPE_MAIN_POWER)  mainPowerLine = line;
            else if (line.type == OutputLine.TYPE_LOAD_POWER)  loadPowerLine = line;
            else if (line.type == OutputLine.TYPE_ALARM)  alarmLine.add(line);
        }

        Map<String,ChannelHdw> chanMap = getChildren(ChannelHdw.class);
        // Creating the inherited array as ChannelHdw[] is what lets the cast on the next line
        // succeed.
        chanData = new ChannelHdw[chanMap.size()];
        this.chanDataHdw = (ChannelHdw[]) chanData;
        id = 0;
        for (Iterator<ChannelHdw> it = chanMap.values().iterator();  it.hasNext(); ) {
            ChannelHdw ch = it.next();
            // Each channel's ID equals its array index, which is also its bit in the online and
            // alarm masks.
            ch.configure(this, id);
            this.chanDataHdw[id++] = ch;
        }

        // Handle derived channels
        // This assumes all derived channels are independent of one other!
        for (ChannelHdw ch : chanDataHdw)  ch.configDerived();
    }

    @Override
    void initSensors() {
        // Initialize devices
        for (Device devc : devcData)  devc.initialize(true);

        // Initialize channels
        for (ChannelHdw ch : chanDataHdw)  ch.initSensor();

        // Set up device watchdog
        new Timer(true).schedule(new CheckDevices(), 0, CHECK_PERIOD);
    }

    @Override
    void readSensors() {
        for (ChannelHdw ch : chanDataHdw)  ch.readSensor();
        for (ChannelHdw ch : chanDataHdw)  ch.calcDerived();
    }

    @Override
    void setMainPower(boolean on) {
        if (mainPowerLine == null)  return;
        mainPowerLine.set(on);
    }

    @Override
    void setLoadPower(boolean on) {
        if (loadPowerLine == null)  return;
        loadPowerLine.set(on);
    }

    @Override
    boolean isMainPowerOn() {
        boolean on = false;
        if (mainPowerLine != null)  on = mainPowerLine.isSet();
        return on;
    }

    @Override
    boolean isLoadPowerOn() {
        boolean on = false;
        if (loadPowerLine != null)  on = loadPowerLine.isSet();
        return on;
    }

    @Override
    void setDisplay(int onlineMask, int alarmMask) {
        for (ChannelHdw ch : chanDataHdw) {
            if (ch.alarm < 0 || (onlineMask & (1<<ch.id)) == 0)  continue;
            alarmLine.get(ch.alarm).set(((alarmMask>>ch.id)&1) == 0);
        }
    }

    /**
     * Out-of-range IDs, including -1, are ignored.
     */
    void setAlarm(int alarmId, boolean on) {
        if (alarmId < 0 || alarmId >= alarmLine.size())  return;
        alarmLine.get(alarmId).set(on);
    }

    /**
     * A negative ID counts as valid and means the channel has no alarm line.
     */
    boolean checkAlarm(int alarmId) {
        if (alarmId < alarmLine.size())  return true;
        return false;
    }

    /**
     * Runs on the timer thread, apart from the thread that calls readSensors.
     */
    private class CheckDevices extends TimerTask {
        @Override
        public void run() {
            for (Device devc : devcData)  devc.checkOnline();
        }
    }

    /**
     * Picks the device by dividing the global channel by the channels per device. For example, MCC
     * channel 17 gives module index 2 when three modules exist, and null when only two do.
     */
    private Device getDevice(int type, int chan) {
        Device devc = null;
        if (type == Device.TYPE_MCC) {
            if (chan >= 0 && chan < (MccDevc.N_DEV_CHANS * mccData.size()))
                devc = mccData.get(chan / MccDevc.N_DEV_CHANS);
        }
        else if (type == Device.TYPE_WATTS) {
            if (chan >= 0 && chan < (WuDevc.N_DEV_CHANS * wuData.size()))
                devc = wuData.get(chan / WuDevc.N_DEV_CHANS);
        }
        return devc;
    }

    /**
     * Returns the channel number within its device; for example, MCC channel 17 gives 1, and
     * WattsUp channel 3 gives 1.
     */
    private int getDevChan(int type, int chan) {
        int devChan = -1;
        if (type == Device.TYPE_MCC) {
            devChan = chan % MccDevc.N_DEV_CHANS;
        }
        else if (type == Device.TYPE_WATTS) {
            devChan = chan % WuDevc.N_DEV_CHANS;
        }
        return devChan;
    }

    /**
     * Swallows the USB-related exceptions listed, so the caller logs the error and marks the
     * device offline. Any other exception is rethrown.
     */
    private static void checkUsbException(Exception e) {
        if (e instanceof UsbException || e instanceof UsbDisconnectedException
         || e instanceof UnsupportedEncodingException
         || e instanceof UsbNotActiveException || e instanceof UsbNotOpenException
         || e instanceof UsbNotClaimedException) {
            // These exception types can (will) happen in the "normal" course of unplugging a device
            ;
        }
        else  throw (RuntimeException) e;
    }
}
