package org.galvirio.ccs.subsystems.fcs.simulation;

import java.math.BigDecimal;
import java.security.SecureRandom;

import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenSensor14bits;

/**
 * Simulation of a CanOpen-CBX-AI814 analog-digital converter.
 * 
 * The values of the analog inputs are sent as simulated PDO data.
 */
public class SimuCanOpenADC extends CanCBXAI814 {
				
	int value1=0;
	int value2=32767;
	private final SecureRandom randomGenerator = new SecureRandom();

	@Override
	public void initializeAndCheckHardware() {
		super.initializeAndCheckHardware();
		for (int i=0;i<8;i++) {
			updateFakePDOData(i,0);
		}
	}

	protected void writeTransmissionTypeToDevice() {
		FCSLOG.info(name+" is initialized.");
	}

	public void updateFakePDOData(int numOfAnalogInput,int value) {
		if (numOfAnalogInput < 8) {
			inputs[numOfAnalogInput]=value;
		} else {
			throw new IllegalArgumentException(numOfAnalogInput+" bad value; should be < 8");
		}
			
		// inputs 0 to 3 are sent in the first PDO, inputs 4 to 7 in the second one.
		int cobid;
		long newPDOValue;
		if (numOfAnalogInput < 4) {
			cobid=cobid1;
			// Each input takes 16 bits. Inputs 2 and 3 are cast to long before shifting, because
			// an int shift by 32 or 48 would wrap. Inputs {1,2,3,4} give 0x0004000300020001.
			newPDOValue = inputs[0]
							+(inputs[1] << 16)
							+((long)inputs[2] << 32)
							+((long)inputs[3] << 48);
		} else {
			cobid=cobid2;
			newPDOValue = inputs[4]
							+(inputs[5] << 16)
							+((long)inputs[6] << 32)
							+((long)inputs[7] << 48);
		}
			
		
		((SimuCanOpenInterface)tcpProxy.getCanInterface()).simulatePDOData(cobid, newPDOValue);
	}

	public void simulateNewValue(int numOfAnalogInput,int minValue,int maxValue) {
		checkValues(minValue,maxValue);
		int value=computeNewValue(minValue,maxValue);
		updateFakePDOData(numOfAnalogInput,value);
	}
	
	void checkValues(int aValue1,int aValue2) {
		// The 32767 cap keeps each value within 15 bits, so inputs[1] << 16 still fits in an int.
		if (aValue2 > 32767) {
			throw new IllegalArgumentException(name+"aValue2="+aValue2+" Can't be >32767");
		}
			
		if (aValue1 < 0) {
			throw new IllegalArgumentException(name+" aValue1="+aValue1+" Can't be <0");
		}

		if (aValue2 < aValue1) {
			throw new IllegalArgumentException(name+" aValue1="+aValue1+" aValue2="+aValue2+"we must have: aValue1<aValue2");
		}
	}
	
	int computeNewValue(int value1,int value2) {
		if (value2 > 0) {
			// nextInt returns 0 to value2-1. Values at or below value1 are mapped strictly above
			// it, since a reading on the lower bound may tell the status of the range below; for
			// value1=100, value2=1000, n=50: 101+50*899/1000=145. The result stays below value2,
			// or equals value1 when both bounds are equal.
			int n=randomGenerator.nextInt(value2);
			if (n>value1) {
				return n;
			} else {
				int low = value1 < value2 ? value1 + 1 : value1;
				BigDecimal bd = new BigDecimal(low+(n*(value2-low)/value2));
				return bd.intValue();
			}
		} else {
			throw new IllegalArgumentException(getName()+": ERROR in readNewValue: value2 should be positive");
		}
	}
	
	public void simulateSensorValue(CanOpenSensor14bits sensor,int minValue,int maxValue) {
		simulateNewValue(sensor.getNumOfAnalogInput(),minValue,maxValue);
		// The PDO is simulated first, so the sensor reads the new value.
		sensor.updateValue();
	}
}
