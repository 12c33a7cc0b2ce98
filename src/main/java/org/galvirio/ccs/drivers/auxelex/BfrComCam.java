package org.galvirio.ccs.drivers.auxelex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Class representing the ComCam Bench Fault Response driver
 */
public class BfrComCam extends Srp{
    /** ComCam relay number - Heater zone 01 */
    public static final int RELAY_PTH_CMC_SCR_00 = 0;

    /** ComCam relay number - Heater zone 01B */
    public static final int RELAY_PTH_CMC_SCR_00b = 1;

    /** ComCam relay number - VAT valve */
    public static final int RELAY_AUX_CMC_DPP_01 = 2;

    /** ComCam relay number -  Heater zone 03 */
    public static final int RELAY_PTH_CMC_SCR_01 = 3;
    
    /** ComCam relay number -  Shutter */
    public static final int RELAY_SHT_SHT_PSW_00  = 4;
    
    /** ComCam relay number -  TS Cryoturbo */
    public static final int RELAY_VCR_CMC_PCT_00 = 5;
    
    /** ComCam relay number -  Scroll pump 01 */
    public static final int RELAY_DPP_01 = 6;

    /** ComCam X-port relay number - 48 V */
    public static final int RELAY_PWS_2 = 7;

    /** ComCam X-port relay number - 24 V */
    public static final int RELAY_PWS_3 = 8;

    /** ComCam X-port relay number - Shutter */
    public static final int RELAY_PWS_4 = 4;

    /** ComCam X-port relay number - Spare power supply */
    public static final int RELAY_PWS_16 = 9;

    /** ComCam Y-port relay number - +6,5,12V dtb1 */
    public static final int RELAY_PWS_17 = 6;

    /** ComCam Y-port relay number - +6,5 V dtb2 */
    public static final int RELAY_PWS_18 = 7;

    /** ComCam Y-port relay number - +12.2 V SPO */
    public static final int RELAY_PWS_19 = 8;

    /** ComCam Y-port relay number - Sp24 V isoBox */
    public static final int RELAY_PWS_25 = 9;

    /** ComCam Z-port relay number - 24 V */
    public static final int RELAY_PWS_20 = 10;

    /** ComCam Z-port relay number - 5 V isoBox */
    public static final int RELAY_PWS_21 = 11;
    
    /** Total number of relays on the board */
    public static final int NUM_RELAYS = 18;


    /** ComCam sensor number - All heaters */
    public static final int SENSOR_HTRS = 0;

    /** ComCam sensor number - 48 V */
    public static final int SENSOR_PWS_1 = 1;

    /** ComCam sensor number - 24 V */
    public static final int SENSOR_PWS_3 = 2;

    /** ComCam sensor number - 28 V */
    public static final int SENSOR_PWS_4 = 3;

    /** ComCam sensor number - Spare power supply */
    public static final int SENSOR_PWS_16 = 4;

    /** ComCam sensor number - +6,5,12V dtb1 */
    public static final int SENSOR_PWS_17 = 5;

    /** ComCam sensor number - +6,5 V dtb2 */
    public static final int SENSOR_PWS_18 = 6;

    /** ComCam sensor number - +12.2 V SPO */
    public static final int SENSOR_PWS_19 = 7;

    /** ComCam sensor number - Sp24 V isoBox */
    public static final int SENSOR_PWS_25 = 8;

    /** ComCam sensor number - 24V and 5V isoBox */
    public static final int SENSOR_PWS_20_21 = 9;

    /** ComCam sensor number - GUI/Protection board */
    public static final int SENSOR_PROT = 10;
    
    /** Total number of sensors available. */
    public static final int NUM_SENSORS = 11;


    /** Available types of current measurement */
    public enum CurrentType {
        /** AC RMS current */ RMS,
        /** AC peak current */ AC,
        /** DC current */ DC
    };


    /** Mapping of relay names to numbers */
    private static final Map<String, Integer> relayMap = new HashMap<>();
    static {
        // Keys are the exact, case-sensitive names the String overloads accept; each value is the
        // relay's offset from REG_RELAYS.
        relayMap.put("scr1200", RELAY_PTH_CMC_SCR_00);
        relayMap.put("scr1200b", RELAY_PTH_CMC_SCR_00b);
        relayMap.put("vatvalve", RELAY_AUX_CMC_DPP_01);
        relayMap.put("scr400", RELAY_PTH_CMC_SCR_01);
        relayMap.put("shutter", RELAY_SHT_SHT_PSW_00);
        relayMap.put("cryoturbo", RELAY_VCR_CMC_PCT_00);
        relayMap.put("scrollpump", RELAY_DPP_01);
        relayMap.put("pws02-48VD", RELAY_PWS_2);
        relayMap.put("pws03-24VD", RELAY_PWS_3);
        relayMap.put("pws04-shutter", RELAY_PWS_4) ;
        relayMap.put("pws16-ps0-2", RELAY_PWS_16);
        relayMap.put("pws17-ps3-5", RELAY_PWS_17);
        relayMap.put("pws18-ps6-8", RELAY_PWS_18);
        relayMap.put("pws19-ps9-10", RELAY_PWS_19);
        relayMap.put("pws25-psSpre", RELAY_PWS_25);
        relayMap.put("pws20-24VC", RELAY_PWS_20);
        relayMap.put("pws21-5V", RELAY_PWS_21);
    }

    private static final int REG_RELAYS = 0x10000; //Relay registers
    private static final int REG_MBUS_CMND = 0x20000; //ModBus command register
    private static final int REG_MBUS_RESP = 0x20002; //ModBus response register
    private static final int REG_MBUS_RESP_RDY = 0x2001C; //ModBus response ready register

    private static final int MBUS_ADDRESS = 1; //Modbus slave address
    private static final int MBUS_FUNC_READ = 3; //Read multiple registers
    private static final int MBUS_FUNC_WRITE = 6; //Write single register

    /**
     * A sensor register address is base + type offset + sensor number, e.g. the maximum DC current
     * of sensor 3 is 0x800 + 512 + 3 = 0xA03.
     */
    private static final int BASE_ADDR_INST = 0; //Instantaneous current register base
    private static final int BASE_ADDR_MIN = 0x400; //Minimum current register base
    private static final int BASE_ADDR_MAX = 0x800; //Maximum current register base
    private static final int BASE_ADDR_HOLD = 0xC00; //Held current register base
    private static final int OFF_ADDR_RMS = 0; //AC RMS current register offset
    private static final int OFF_ADDR_AC = 256; //AC peak current register offset
    private static final int OFF_ADDR_DC = 512; //DC current register offset
    private static final int TRIGGER_ADDR = 0x3010; //Min/Max mode trigger register


    //Timeout value for current sensor reads
    private static final int SENSOR_READ_TMO = 170;


    /** Mapping of current types to register offsets */
    private static final Map<CurrentType, Integer> offsetMap = new HashMap<>();
    static {
        offsetMap.put(CurrentType.RMS, OFF_ADDR_RMS);
        offsetMap.put(CurrentType.AC, OFF_ADDR_AC);
        offsetMap.put(CurrentType.DC, OFF_ADDR_DC);
    }


    /** Valid firmware types for this driver */
    private static final List<BoardType> validTypes = new ArrayList<>();
    static {
        validTypes.add(BoardType.BFR);
        validTypes.add(BoardType.SIMULATED);
    }


    /** Constructor. */
    public BfrComCam(){
        // Registers BFR and SIMULATED as the board types this driver works with.
        setValidBoardTypes(validTypes);
    }

    /**
     * Turns on the specified relay.
     * @param relay The relay number
     * @throws DriverException On error
     */
    public void setRelayOn(int relay) throws DriverException{
        // checkRelayNumber returns its argument, so checking and addressing happen in one
        // expression; an out-of-range number throws before anything is written.
        writeReg(REG_RELAYS + checkRelayNumber(relay), 1);
    }

    /**
     * Turns on the specified relay
     * @param relay The relay name
     * @throws DriverException On error
     */
    public void setRelayOn(String relay) throws DriverException{
        writeReg(REG_RELAYS + getRelayNumber(relay), 1);
    }

    /**
     * Turns on the specified relays.
     * @param relays Vararg list of relay number(s)
     * @throws DriverException On error
     */
    public void setRelayOn(int... relays) throws DriverException{
        // Every number is checked before the first write, so one bad entry leaves all relays
        // untouched. An explicitly empty array writes nothing, while a call with no arguments
        // binds to setRelayOn() and switches every relay on.
        for(int relay : relays){
            checkRelayNumber(relay);
        }
        for(int relay : relays){
            writeReg(REG_RELAYS + relay, 1);
        }
    }

    /**
     * Turns on the specified relays.
     * @param relays Vararg list of relay name(s)
     * @throws DriverException On error
     */
    public void setRelayOn(String... relays) throws DriverException{
        // All names are resolved before any write, so an unknown name throws with no relay
        // changed.
        List<Integer> numbers = new ArrayList<>();
        for(String relay : relays){
            numbers.add(getRelayNumber(relay));
        }
        for(int number : numbers){
            writeReg(REG_RELAYS + number, 1);
        }        
    }

    /**
     * Turns on all of the relays.
     * @throws DriverException On error
     */
    public void setRelayOn() throws DriverException{
        // Covers every number below NUM_RELAYS, including numbers with no name in relayMap. A
        // failed write ends the loop with the lower-numbered relays already on.
        for(int relay = 0; relay < NUM_RELAYS; relay++){
            writeReg(REG_RELAYS + relay, 1);
        }
    }

    /**
     * Turns off the specified relay.
     * @param relay The relay number
     * @throws DriverException On error
     */
    public void setRelayOff(int relay) throws DriverException{
        writeReg(REG_RELAYS + checkRelayNumber(relay), 0);
    }

    /**
     * Turns off the specified relay
     * @param relay The relay name
     * @throws DriverException On error
     */
    public void setRelayOff(String relay) throws DriverException{
        writeReg(REG_RELAYS + getRelayNumber(relay), 0);
    }

    /**
     * Turns off the specified relays.
     * @param relays Vararg list of relay number(s)
     * @throws DriverException On error
     */
    public void setRelayOff(int... relays) throws DriverException{
        for(int relay : relays){
            checkRelayNumber(relay);
        }
        for(int relay : relays){
            writeReg(REG_RELAYS + relay, 0);
        }
    }

    /**
     * Turns off the specified relays.
     * @param relays Vararg list of relay name(s)
     * @throws DriverException On error
     */
    public void setRelayOff(String... relays) throws DriverException{
        List<Integer> numbers = new ArrayList<>();
        for(String relay : relays){
            numbers.add(getRelayNumber(relay));
        }
        for(int number : numbers){
            writeReg(REG_RELAYS + number, 0);
        }
    }

    /**
     * Turns off all of the relays.
     * @throws DriverException On error
     */
    public void setRelayOff() throws DriverException{
        // A failed write ends the loop with the lower-numbered relays already off and the rest
        // unchanged.
        for(int relay = 0; relay < NUM_RELAYS; relay++){
            writeReg(REG_RELAYS + relay, 0);
        }
    }

    /**
     * Returns whether or not the specified relay is turned on
     * @param relay The relay number
     * @return True or false
     * @throws DriverException On error
     */
    public boolean isRelayOn(int relay) throws DriverException{
        // Only bit 0 of a relay register is the state; other bits are ignored.
        return (readReg(REG_RELAYS + checkRelayNumber(relay)) & 1) != 0;
    }

    /**
     * Returns whether or not the specified relay is turned on
     * @param relay The relay name
     * @return True or false
     * @throws DriverException On error
     */
    public boolean isRelayOn(String relay) throws DriverException{
        return (readReg(REG_RELAYS + getRelayNumber(relay)) & 1) != 0;
    }

    /**
     * Returns a table of whether or not each of the relays is turned on
     * @return Table of relay states
     * @throws DriverException On error
     */
    public boolean[] isRelayOn() throws DriverException{
        // One block read of NUM_RELAYS consecutive registers; entry i is relay i.
        int[] regs = readRegs(REG_RELAYS, NUM_RELAYS);
        boolean[] state = new boolean[NUM_RELAYS];
        for(int relay = 0; relay < NUM_RELAYS; relay++){
            state[relay] = (regs[relay] & 1) != 0;
        }
        return state;
    }

    
    /**
     * Returns the specified current reading(s)
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @param count The number of consecutive sensors to return values for
     * @return A table containing the current reading(s)
     * @throws DriverException On error
     */
    public double[] readCurrent(CurrentType type, int sensor, int count) throws DriverException{
        // A null type finds no map entry, and unboxing it throws NullPointerException before any
        // bus traffic.
        return readSensor(BASE_ADDR_INST + offsetMap.get(type), sensor, count);
    }

    /**
     * Returns the specified current reading
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @return A current reading
     * @throws DriverException On error
     */
    public double readCurrent(CurrentType type, int sensor) throws DriverException{
        return readCurrent(type, sensor, 1)[0];
    }

    /**
     * Returns a set of current readings
     * @param type The current type (RMS, AC or DC)
     * @return A table containing the current readings
     * @throws DriverException On error
     */
    public double[] readCurrent(CurrentType type) throws DriverException{
        // Reads all sensors, 0 to NUM_SENSORS - 1, in a single Modbus transaction.
        return readCurrent(type, 0, NUM_SENSORS);
    }


    /**
     * Returns the specified minimum current reading(s)
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @param count The number of consecutive sensors to return values for
     * @return A table containing the current reading(s)
     * @throws DriverException On error
     */
    public double[] readMinCurrent(CurrentType type, int sensor, int count) throws DriverException{
        return readSensor(BASE_ADDR_MIN + offsetMap.get(type), sensor, count);
    }

    /**
     * Returns the specified minimum current reading
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @return A current reading
     * @throws DriverException On error
     */
    public double readMinCurrent(CurrentType type, int sensor) throws DriverException{
        return readMinCurrent(type, sensor, 1)[0];
    }

    /**
     * Returns a set of minimum current readings
     * @param type The current type (RMS, AC or DC)
     * @return A table containing the current readings
     * @throws DriverException On error
     */
    public double[] readMinCurrent(CurrentType type) throws DriverException{
        return readMinCurrent(type, 0, NUM_SENSORS);
    }


    /**
     * Returns the specified maximum current reading(s)
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @param count The number of consecutive sensors to return values for
     * @return A table containing the current reading(s)
     * @throws DriverException On error
     */
    public double[] readMaxCurrent(CurrentType type, int sensor, int count) throws DriverException{
        return readSensor(BASE_ADDR_MAX + offsetMap.get(type), sensor, count);
    }

    /**
     * Returns the specified maximum current reading
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @return A current reading
     * @throws DriverException On error
     */
    public double readMaxCurrent(CurrentType type, int sensor) throws DriverException{
        return readMaxCurrent(type, sensor, 1)[0];
    }

    /**
     * Returns a set of maximum current readings
     * @param type The current type (RMS, AC or DC)
     * @return A table containing the current readings
     * @throws DriverException On error
     */
    public double[] readMaxCurrent(CurrentType type) throws DriverException{
        return readMaxCurrent(type, 0, NUM_SENSORS);
    }

    
    /**
     * Returns the specified held current reading(s).  The "held" current registers contain min/max values valid at the
     * time the most recent trigger command was received.  Extrema can be triggered manually via triggerHold().
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @param count The number of consecutive sensors to return values for
     * @return A table containing the current reading(s)
     * @throws DriverException On error
     */
    public double[] readHeldCurrent(CurrentType type, int sensor, int count) throws DriverException{
        // Reading held values sends no trigger; call triggerHold() first to capture the present
        // extremes.
        return readSensor(BASE_ADDR_HOLD + offsetMap.get(type), sensor, count);
    }

    /**
     * Returns the specified held current reading
     * @param type The current type (RMS, AC or DC)
     * @param sensor The sensor number
     * @return A current reading
     * @throws DriverException On error
     */
    public double readHeldCurrent(CurrentType type, int sensor) throws DriverException{
        return readHeldCurrent(type, sensor, 1)[0];
    }

    /**
     * Returns a set of held current readings
     * @param type The current type (RMS, AC or DC)
     * @return A table containing the current readings
     * @throws DriverException On error
     */
    public double[] readHeldCurrent(CurrentType type) throws DriverException{
        return readHeldCurrent(type, 0, NUM_SENSORS);
    }


    /**
     * Resets all min and max current recordings.
     * @throws DriverException On error
     */
    public void resetExtrema() throws DriverException{
        //Write resetMinMax command to ModBus
        int[] cmnd = {
            (MBUS_ADDRESS << 24) + (MBUS_FUNC_WRITE << 16) + TRIGGER_ADDR,
            0x00010000
        };
        // Word 0 packs slave address, function and register: (1 << 24) + (6 << 16) + 0x3010 =
        // 0x01063010. Word 1 carries the value to write in its upper 16 bits, here 1. No response
        // is polled, so this returns once the command is written.
        writeRegs(REG_MBUS_CMND, cmnd);
    }

    /**
     * Causes the current min and max records to be saved to the respective hold registers.
     * @throws DriverException On error
     */
    public void triggerHold() throws DriverException{
        //Write triggerHold command to ModBus
        int[] cmnd = {
            (MBUS_ADDRESS << 24) + (MBUS_FUNC_WRITE << 16) + TRIGGER_ADDR,
            0x00100000
        };
        // Same register and layout as resetExtrema; only the written value differs, 0x10 in the
        // upper half.
        writeRegs(REG_MBUS_CMND, cmnd);
    }


    /**
     * Returns the names of the relays
     * @return A table of relay names
     * @throws DriverException On error
     */
    public static String[]getRelayNames() throws DriverException{
        // Returns the shared static array, indexed by relay number.
        return relayNames;
    }
    //Relay name list
    static String[] relayNames = new String[NUM_RELAYS];
    static{
        // This runs after the relayMap static block because static initializers run in textual
        // order; placed above it, the loop would find an empty map. Numbers no name maps to (12 to
        // 17 here) stay null.
        for(String name : relayMap.keySet()){
            relayNames[relayMap.get(name)] = name;
        }
    }


    //Reads a current sensor value (RMS, AC, or DC)
    private double[] readSensor(int addr, int sensor, int count) throws DriverException{
        //Check arguments
        if(sensor < 0 || sensor >= NUM_SENSORS){
            // sensor must lie in 0 to NUM_SENSORS - 1, that is 0 to 10.
            throw new DriverException("Invalid sensor number: " + sensor);
        }
        // The range must end within the sensors: sensor 9 allows count 1 or 2, count 3 is
        // rejected. This also caps count at 11, so 2 * count (at most 22) fits the one-byte length
        // field checked below.
        if(count <= 0 || (sensor + count) > NUM_SENSORS){
            throw new DriverException("Invalid sensor count: " + count);
        }

        //Write ModBus command, read returned values
        int[] cmnd = {
            (MBUS_ADDRESS << 24) | (MBUS_FUNC_READ << 16) | (addr + sensor),
            count << 16
        };
        // Word 0 holds slave address 1 in the top byte, function 3 next, and the start register in
        // the low 16 bits; word 1 holds the register count in its upper 16 bits. Example: 3 DC
        // maxima from sensor 3 gives 0x01030A03 and 0x00030000.
        writeRegs(REG_MBUS_CMND, cmnd);
        // Polls the ready flag for at most 1000 ms with 1 ms pauses. An interrupt only cuts a
        // pause short; polling goes on until ready or the deadline.
        long endTime = System.currentTimeMillis() + 1000;
        // Starting at 0 means a loop that never runs counts as not ready.
        int resp = 0;
        while(System.currentTimeMillis() < endTime){
            resp = readReg(REG_MBUS_RESP_RDY);
            if((resp & 1) != 0){
                break;
            }
            try{
                Thread.sleep(1);
            } catch(InterruptedException e){}
        }

        // A set ready bit is not enough: a status of SENSOR_READ_TMO in the top byte of the ready
        // register also means the read timed out.
        if((resp & 1) == 0 || (resp >>> 24) == SENSOR_READ_TMO){
            throw new DriverException("Current sensor read timed out");
        }

        // The response is 3 header bytes (address, function, byte count) and then 2 bytes per
        // sensor, packed big-endian into 32-bit words; (2 * count + 6) / 4 rounds that up to whole
        // words. Example: count 11 needs 25 bytes, read as 28 / 4 = 7 words; count 1 needs 5
        // bytes, read as 2 words.
        int[] data = readRegs(REG_MBUS_RESP, (2 * count + 6) / 4);
        //Check for ModBus errors
        int func = (data[0] >> 16) & 0xFF;
        int nBytes = (data[0] >> 8) & 0xFF;
        // A Modbus exception response sets the top bit of the function code, and the following
        // byte is then the exception code rather than a length; that code is what the message
        // reports.
        if((func >> 7) != 0){
            throw new DriverException("Modbus read error: " + nBytes);
        }
        // Exactly two bytes per requested sensor are required, or the unpacking below would take
        // the wrong bytes.
        if(nBytes != 2 * count){
            throw new DriverException("Incorrect returned data length: " + nBytes);
        }

        //Extract the signed 16-bit values following the response header, scaled by 0.01
        double[] values = new double[count];
        for(int j = 0; j < count; j++){
            if((j & 1) == 0){
                // Value j starts at byte 3 + 2j. For even j that is the low byte of word j/2,
                // shifted up with sign extension to form the high byte, joined with the top byte
                // of word j/2 + 1; for j = 0 these are bytes 3 and 4.
                values[j] = (((data[j / 2] << 24) >> 16) | (data[j / 2 + 1] >>> 24)) * 0.01;
            }else{
                // For odd j both bytes sit in bits 23 to 8 of word j/2 + 1; shifting left 8 then
                // arithmetically right 16 keeps the sign. Raw 1234 gives 12.34, raw 0xFFFE gives
                // -0.02.
                values[j] = ((data[j / 2 + 1] << 8) >> 16) * 0.01;
            }
        }
        return values;
    }


    //Checks whether or not the specified relay number is valid
    private int checkRelayNumber(int relay) throws DriverException{
        // Valid numbers are 0 to NUM_RELAYS - 1 (0 to 17), whether or not a name maps to them.
        if(relay < 0 || relay >= NUM_RELAYS){
            throw new DriverException("Invalid relay number: " + relay);
        }
        return relay;
    }


    //Gets the relay number corresponding to the specified relay name
    private int getRelayNumber(String relay) throws DriverException{
        // Lookup is exact; a null or unknown name finds nothing and raises DriverException.
        Integer number = relayMap.get(relay);
        if(number == null){
            throw new DriverException("Invalid relay name: " + relay);
        }
        return number;
    }


    //Initialize simulated registers
    @Override
    protected void simInitialize(){
        super.simInitialize();
        // Ready bit 1 with a zero status byte lets every simulated read pass the poll and the
        // timeout check at once.
        putSimRegMap(REG_MBUS_RESP_RDY, 1); //Response always ready
    }

    //Simulate ModBus operation
    @Override
    protected void simWriteRegs(int addr, int[] value, int count){
        for(int j = 0; j < count; j++, addr++){
            putSimRegMap(addr, value[j]);
            // Writing the second command word fakes a response: value >> 7 moves a read's register
            // count from bits 31-16 to the byte-count field as 2 * count, with a zero function
            // code. Example count 11: (11 << 16) >> 7 = 0x1600, byte count 0x16 = 22, so the
            // length check passes.
            if(addr == REG_MBUS_CMND + 1){
                //Respond to Modbus commands
                putSimRegMap(REG_MBUS_RESP, value[j] >> 7);
            }
        }
    }

}
