package org.galvirio.ccs.drivers.auxelex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Class representing the PathFinder Bench Fault Response driver
 */
public class BfrPathFinder extends Srp{
    /** PathFinder relay number - Heater zone 01 */
    public static final int RELAY_HTR_1 = 0;

    /** PathFinder relay number - Heater zone 01B */
    public static final int RELAY_HTR_1b = 1;

    /** PathFinder relay number - Heater zone 02 */
    public static final int RELAY_HTR_2 = 3;

    /** PathFinder X-port relay number - 48 V */
    public static final int RELAY_PWS_2 = 7;

    /** PathFinder X-port relay number - 24 V */
    public static final int RELAY_PWS_3 = 8;

    /** PathFinder X-port relay number - 28 V */
    public static final int RELAY_PWS_4 = 4;

    /** PathFinder X-port relay number - Spare power supply */
    public static final int RELAY_PWS_16 = 9;

    /** PathFinder Y-port relay number - +6,5,12V dtb1 */
    public static final int RELAY_PWS_17 = 6;

    /** PathFinder Y-port relay number - +6,5 V dtb2 */
    public static final int RELAY_PWS_18 = 7;

    /** PathFinder Y-port relay number - +12.2 V SPO */
    public static final int RELAY_PWS_19 = 8;

    /** PathFinder Y-port relay number - Sp24 V isoBox */
    public static final int RELAY_PWS_25 = 9;

    /** PathFinder Z-port relay number - 24 V */
    public static final int RELAY_PWS_20 = 10;

    /** PathFinder Z-port relay number - 5 V isoBox */
    public static final int RELAY_PWS_21 = 11;
    
    /** Total number of relays on the board */
    public static final int NUM_RELAYS = 13;


    /** PathFinder sensor number - All heaters */
    public static final int SENSOR_HTRS = 0;

    /** PathFinder sensor number - 48 V */
    public static final int SENSOR_PWS_1 = 1;

    /** PathFinder sensor number - 24 V */
    public static final int SENSOR_PWS_3 = 2;

    /** PathFinder sensor number - 28 V */
    public static final int SENSOR_PWS_4 = 3;

    /** PathFinder sensor number - Spare power supply */
    public static final int SENSOR_PWS_16 = 4;

    /** PathFinder sensor number - +6,5,12V dtb1 */
    public static final int SENSOR_PWS_17 = 5;

    /** PathFinder sensor number - +6,5 V dtb2 */
    public static final int SENSOR_PWS_18 = 6;

    /** PathFinder sensor number - +12.2 V SPO */
    public static final int SENSOR_PWS_19 = 7;

    /** PathFinder sensor number - Sp24 V isoBox */
    public static final int SENSOR_PWS_25 = 8;

    /** PathFinder sensor number - 24V and 5V isoBox */
    public static final int SENSOR_PWS_20_21 = 9;

    /** PathFinder sensor number - GUI/Protection board */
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
        // Keys are the exact, case-sensitive names the String overloads accept; values are offsets
        // from REG_RELAYS.
        relayMap.put("heater1", RELAY_HTR_1);
        relayMap.put("heater1b", RELAY_HTR_1b);
        relayMap.put("heater2", RELAY_HTR_2);
        relayMap.put("pws02-48VD", RELAY_PWS_2);
        relayMap.put("pws03-24VD", RELAY_PWS_3);
        relayMap.put("pws04-28V", RELAY_PWS_4) ;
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
     * A sensor register address is base + type offset + sensor, e.g. the held AC current of sensor
     * 5 is 0xC00 + 256 + 5 = 0xD05.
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
    public BfrPathFinder(){
        // Registers BFR and SIMULATED as the board types this driver works with.
        setValidBoardTypes(validTypes);
    }

    /**
     * Turns on the specified relay.
     * @param relay The relay number
     * @throws DriverException On error
     */
    public void setRelayOn(int relay) throws DriverException{
        // checkRelayNumber hands back its argument, so an out-of-range number throws before the
        // write.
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
        // All numbers are validated first, so one bad entry means no relay is switched. An empty
        // array writes nothing; a call with no arguments resolves to setRelayOn(), which switches
        // every relay on.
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
        // Names are all resolved before the first write, so an unknown name changes nothing.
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
        // Writes all 13 registers, including numbers 2, 5 and 12, which have no name. If a write
        // fails, the lower-numbered relays stay on.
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
        // If a write fails, the lower-numbered relays are already off and the rest unchanged.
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
        // The state is bit 0 of the register; higher bits are ignored.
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
        // A single block read of NUM_RELAYS registers; index i is relay i.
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
        // A null type has no entry in offsetMap, so unboxing throws NullPointerException before
        // anything is sent.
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
        // All sensors in one Modbus transaction.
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
        // No trigger is sent here; call triggerHold() beforehand to capture the present extremes.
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
        // Word 0 is (1 << 24) + (6 << 16) + 0x3010 = 0x01063010; word 1 carries the value 1 in its
        // upper 16 bits. Nothing is polled afterwards.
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
        // Same register as resetExtrema; only the written value differs, 0x10 in the upper half.
        writeRegs(REG_MBUS_CMND, cmnd);
    }


    /**
     * Returns the names of the relays
     * @return A table of relay names
     * @throws DriverException On error
     */
    public static String[]getRelayNames() throws DriverException{
        // The shared static array is returned, indexed by relay number.
        return relayNames;
    }
    //Relay name list
    static String[] relayNames = new String[NUM_RELAYS];
    static{
        // Static initializers run in textual order, so relayMap is already filled here. Numbers 2,
        // 5 and 12 have no name and stay null.
        for(String name : relayMap.keySet()){
            relayNames[relayMap.get(name)] = name;
        }
    }


    //Reads a current sensor value (RMS, AC, or DC)
    private double[] readSensor(int addr, int sensor, int count) throws DriverException{
        //Check arguments
        if(sensor < 0 || sensor >= NUM_SENSORS){
            // sensor must be 0 to 10.
            throw new DriverException("Invalid sensor number: " + sensor);
        }
        // sensor + count may not pass NUM_SENSORS: from sensor 10 only count 1 is allowed. The
        // byte count 2 * count is then at most 22.
        if(count <= 0 || (sensor + count) > NUM_SENSORS){
            throw new DriverException("Invalid sensor count: " + count);
        }

        //Write ModBus command, read returned values
        int[] cmnd = {
            (MBUS_ADDRESS << 24) | (MBUS_FUNC_READ << 16) | (addr + sensor),
            count << 16
        };
        // Word 0: slave address, function 3 and start register; word 1: the register count in its
        // upper 16 bits. Example: all 11 instantaneous RMS values give 0x01030000 and 0x000B0000.
        writeRegs(REG_MBUS_CMND, cmnd);
        // The ready flag is polled for up to 1000 ms with 1 ms pauses; an interrupt only shortens
        // one pause.
        long endTime = System.currentTimeMillis() + 1000;
        // Starting at 0 makes an unpolled result count as not ready.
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

        // Either no ready bit or a top status byte equal to SENSOR_READ_TMO counts as a timeout.
        if((resp & 1) == 0 || (resp >>> 24) == SENSOR_READ_TMO){
            throw new DriverException("Current sensor read timed out");
        }

        // The response is 3 header bytes and 2 bytes per sensor, packed big-endian into words; (2
        // * count + 6) / 4 rounds up to whole words. Example: count 4 needs 11 bytes, read as 14 /
        // 4 = 3 words.
        int[] data = readRegs(REG_MBUS_RESP, (2 * count + 6) / 4);
        //Check for ModBus errors
        int func = (data[0] >> 16) & 0xFF;
        int nBytes = (data[0] >> 8) & 0xFF;
        // A set top bit in the function code marks a Modbus exception; the next byte is then the
        // exception code, which the message reports.
        if((func >> 7) != 0){
            throw new DriverException("Modbus read error: " + nBytes);
        }
        // Two bytes per sensor are required for the unpacking below to line up.
        if(nBytes != 2 * count){
            throw new DriverException("Incorrect returned data length: " + nBytes);
        }

        //Extract the signed 16-bit values following the response header, scaled by 0.01
        double[] values = new double[count];
        for(int j = 0; j < count; j++){
            if((j & 1) == 0){
                // Value j begins at byte 3 + 2j: for even j, the sign-extended low byte of word
                // j/2 forms the high byte, and the top byte of word j/2 + 1 forms the low byte.
                values[j] = (((data[j / 2] << 24) >> 16) | (data[j / 2 + 1] >>> 24)) * 0.01;
            }else{
                // For odd j both bytes are bits 23 to 8 of word j/2 + 1; the shift pair keeps the
                // sign. Scaling by 0.01 turns raw 250 into 2.5.
                values[j] = ((data[j / 2 + 1] << 8) >> 16) * 0.01;
            }
        }
        return values;
    }


    //Checks whether or not the specified relay number is valid
    private int checkRelayNumber(int relay) throws DriverException{
        // Valid numbers are 0 to 12, named or not.
        if(relay < 0 || relay >= NUM_RELAYS){
            throw new DriverException("Invalid relay number: " + relay);
        }
        return relay;
    }


    //Gets the relay number corresponding to the specified relay name
    private int getRelayNumber(String relay) throws DriverException{
        // Exact lookup; a null or unknown name raises DriverException.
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
        // A ready bit with a zero status byte lets simulated reads pass at once.
        putSimRegMap(REG_MBUS_RESP_RDY, 1); //Response always ready
    }

    //Simulate ModBus operation
    @Override
    protected void simWriteRegs(int addr, int[] value, int count){
        for(int j = 0; j < count; j++, addr++){
            putSimRegMap(addr, value[j]);
            // The second command word yields a fake response: value >> 7 puts 2 * count in the
            // byte-count field with a zero function code, e.g. count 3 gives 0x600, byte count 6.
            if(addr == REG_MBUS_CMND + 1){
                //Respond to Modbus commands
                putSimRegMap(REG_MBUS_RESP, value[j] >> 7);
            }
        }
    }

}
