package org.galvirio.ccs.drivers.abb;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.modbus.Modbus;

/**
 * Basic access driver for ABB CMS sensor units.
 * 
 * The unit is always reached over a serial line using Modbus, with 8 data bits,
 * 2 stop bits, even parity and no flow control. Address mode is always enabled.
 * 
 * Readings are returned as the raw register value scaled by 0.01.
 */
public class Cms extends Modbus{
	
	public static final int DEFAULT_BAUD_RATE = 19200;
	
	public static final int NUM_SENSORS = 64;
	
	//Register addresses	
	private static final short ADDR_TRIGGER = (short)0x3010;
	private static final short ADDR_SHOW = (short)0x3011;
	
	//Register commands
	private static final short CMD_TRIGGER = (short)0x0010;
	private static final short CMD_RESET = (short)0x0001;
	
	//show/hide command & flag
	private static final short CMD_BLINK = (short)0x1000;
	private static final short ZERO = 0x0000;
	private static final short ONE =  0x0001;
	
	//Sensor reading offset
	private static final int BASE_ADDR_INST = 0x0000;
	private static final int BASE_ADDR_MIN = 0x0400;
	private static final int BASE_ADDR_MAX = 0x0800;
	private static final int BASE_ADDR_HOLD = 0x0C00;
	
	//Register offset types
	private static final int OFF_ADDR_RMS = 0x0000;
	private static final int OFF_ADDR_AC = 0x0100;
	private static final int OFF_ADDR_DC = 0x0200;
	
	
	
	
	public Cms(){
		super();
		// Excludes network connections, since the unit is reached only over a serial line.
		setOptions(Ascii.Option.NO_NET);
		setDefaultBaud(DEFAULT_BAUD_RATE);
	}
	
	/**
	 * Always opens a serial connection with fixed line settings, ignoring the
	 * requested connection type and data characteristics.
	 */
	@Override
	public void open(ConnType type, String ident, int baud, int dchar) throws DriverException{
		super.open(Modbus.ConnType.SERIAL, ident, baud, 
				makeDataCharacteristics(Ascii.DataBits.EIGHT, Ascii.StopBits.TWO, Ascii.Parity.EVEN, Ascii.FlowCtrl.NONE));
		// Calls the parent directly, because this class overrides setAddressMode as a no-op and a
		// plain call would change nothing.
		super.setAddressMode(true);
	}
	
	/**
	 * Opens a serial connection to the unit.
	 */
	public void open(String ident, int baud) throws DriverException{
		openSerial(ident, baud);
	}
	
	/**
	 * Address mode is fixed when opening, so requests to change it are ignored.
	 */
	@Override
	public void setAddressMode(boolean mode){}
	
	/**
	 * Get the instantaneous RMS value on a given sensor (1-64)
	 */
	public double readRMS(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		// Register address is the reading block base plus the type offset plus the zero-based
		// sensor index. Each type offset spans 0x100 registers, which leaves room for all 64
		// sensors.
		return readSensor(bAddr,BASE_ADDR_INST+OFF_ADDR_RMS + sensor - 1);
	}	
	
	/**
	 * Get the instantaneous AC value on a given sensor (1-64)
	 */
	public double readAC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_INST + OFF_ADDR_AC + sensor - 1);
	}	
	
	/**
	 * Get the instantaneous DC value on a given sensor (1-64)
	 */
	public double readDC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_INST + OFF_ADDR_DC + sensor - 1);
	}
	
	
	/**
	 * Get the current peak RMS value on a given sensor (1-64)
	 */
	public double readMaxRMS(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_MAX + OFF_ADDR_RMS + sensor - 1);
	}
	
	/**
	 * Get the current peak AC value on a given sensor (1-64)
	 */
	public double readMaxAC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_MAX + OFF_ADDR_AC + sensor - 1);
	}	
	
	/**
	 * Get the current peak DC value on a given sensor (1-64)
	 */
	public double readMaxDC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		// For example, sensor 5 gives 0x0800 + 0x0200 + 4 = 0x0A04.
		return readSensor(bAddr,BASE_ADDR_MAX + OFF_ADDR_DC + sensor - 1);
	}	
	
	
	/**
	 * Get the current min RMS value on a given sensor (1-64)
	 */
	public double readMinRMS(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_MIN + OFF_ADDR_RMS + sensor - 1);
	}	
	
	/**
	 * Get the current min AC value on a given sensor (1-64)
	 */
	public double readMinAC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_MIN + OFF_ADDR_AC + sensor - 1);
	}	
	
	/**
	 * Get the current min DC value on a given sensor (1-64)
	 */
	public double readMinDC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_MIN + OFF_ADDR_DC + sensor - 1);
	}
	
	
	/**
	 * Get the last hold RMS value on a given sensor (1-64)
	 */
	public double readHeldRMS(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_HOLD + OFF_ADDR_RMS + sensor - 1);
	}	
	
	/**
	 * Get the last hold AC value on a given sensor (1-64)
	 */
	public double readHeldAC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_HOLD + OFF_ADDR_AC + sensor - 1);
	}	
	
	/**
	 * Get the last hold DC value on a given sensor (1-64)
	 */
	public double readHeldDC(int bAddr, int sensor) throws DriverException{
		checkSensor(sensor);
		return readSensor(bAddr,BASE_ADDR_HOLD + OFF_ADDR_DC + sensor - 1);
	}
	
	/**
	 * Reset the min/max unit readbacks.
	 */
	public void resetExtrema(int bAddr) throws DriverException{		
		// Reset and hold share the trigger register and differ only in the command value written.
		writeRegister((short)bAddr, ADDR_TRIGGER, CMD_RESET);		
	}
	
	/**
	 * Trigger an instantaneous copy of the Min/Max readbacks to the 'Hold' readbacks.
	 */
	public void triggerHold(int bAddr) throws DriverException{
		writeRegister((short)bAddr, ADDR_TRIGGER, CMD_TRIGGER);	
	}
	
	/**
	 * Enable/disable blink on a given sensor (1-64)
	 */
	public void showSensor(int bAddr, int sensor, boolean show) throws DriverException{
		checkSensor(sensor);		
		// The sensor number sits in the low bits and the blink flag in bit 12. Sensor 5 gives
		// 0x1005 when shown and 0x0005 when hidden. Since sensors stop at 64, the number never
		// reaches the flag bit.
		writeRegister((short)bAddr, ADDR_SHOW, (short)((show? CMD_BLINK : ZERO)|sensor));		
	}	
	
	/**
	 * Reads one register and scales it by 0.01, so a raw value of 1234 becomes 12.34.
	 */
	private double readSensor(int bAddr, int addr) throws DriverException{		
		return readRegisters((short)bAddr, (short)addr, ONE)[0]*0.01d;
	}
	
	/**
	 * Accepts 1 to 64 inclusive, matching NUM_SENSORS. Zero and negative numbers are rejected
	 * before any address is built.
	 */
	private void checkSensor(int sensor) throws DriverException{
		if(sensor<=0 || sensor>NUM_SENSORS) throw new DriverException("Invalid sensor number");
	}
	
}
