/*
 * Drives an eight-channel digital I/O module over CANopen through a proxy looked up as the
 * "tcpProxy" module. It writes one output at a time by SDO, reads the inputs as a hexadecimal
 * string, and writes and checks a mask value. The node ID is stored as a hex string and parsed
 * only when a number is needed. Writing an output is refused unless the proxy reports the hardware
 * ready. Input reads log failures instead of throwing.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.common.PieceOfHardware;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.errors.ShortResponseToSDORequestException;
import org.galvirio.ccs.subsystems.fcs.singlefiltertest.CompactIOModule;

/**
 *
 * driver for CAN-CBX-DIO8
 * 
 */
public class CanOpenDIO extends CompactIOModule implements PieceOfHardware {

    /**
     * Every SDO read and write goes through this proxy. It is set by the two-argument constructor
     * and again by initModule, so the no-argument constructor gets a proxy only once initModule
     * runs.
     */
    CanOpenProxy tcpProxy;
    String serialNB;
    /**
     * Hexadecimal text, passed unchanged to the proxy; for example "1A" is node 26.
     */
    String nodeID;
    /**
     * Becomes true only in initializeAndCheckHardware, which exchanges nothing with the module.
     */
    boolean initialized;
    /**
     * Changed only through setBooted; toString shows it only when a proxy is set.
     */
    boolean booted;
    
    public CanOpenDIO(){

    }
    
    public CanOpenDIO(String nodeID, String serial){
        this.tcpProxy = (CanOpenProxy)this.getModule("tcpProxy");
        this.serialNB=serial;
        this.nodeID=nodeID;
        this.initialized = false;
    }

    public String getSerialNB(){
        return this.serialNB;
    }

    public int getNodeID(){
        // Parses the stored hex string, so "1A" gives 26. A value that is not hex throws
        // NumberFormatException.
        return Integer.parseInt(this.nodeID, 16);
    }

    public void setSerialNB(String serialNB){
        this.serialNB=serialNB;
    }

    public void setNodeID(String nodeID){
        this.nodeID=nodeID;
    }

    public void setBooted(boolean status){
        this.booted=status;
    }

    public boolean isInitialized(){
        return this.initialized;
    }
    
    public boolean isBooted(){
        return this.booted;
    }

    @Override
    public void initModule(){
        // Looks the proxy up by name again so that an instance built with the no-argument
        // constructor is wired too.
        this.tcpProxy = (CanOpenProxy) this.getModule("tcpProxy");
    }

    public String writeDigitalOutput(int outputNB, int value) throws SDORequestException, HardwareNotDetectedException {
        // The readiness check comes before the range check, so with no hardware even a bad output
        // number ends in HardwareNotDetectedException.
        if (!tcpProxy.isHardwareReady()){
            String message = String.format("DAC %s / nodeID=%s is NOT BOOTED",this.getName(),nodeID);
            fcslog.error(message);
            throw new HardwareNotDetectedException("a CanOpenDIO is missing",this.getName(), nodeID,serialNB);
        }
        // Output numbers run from 1 to 8, matching the eight channels; 0 or 9 throws
        // IllegalArgumentException.
        if (outputNB < 1 || outputNB> 8 ) throw new IllegalArgumentException("CAN-CBX-DIO8 : input has to be 1..8");
        // Both numbers are sent as lowercase hex without padding: output 8 becomes "8" and value
        // 255 becomes "ff".
        String valueInHexa = Integer.toHexString(value);
        String outputNBInHexa=Integer.toHexString(outputNB);
        return tcpProxy.writeSDO(nodeID, "6200", outputNBInHexa, "2", valueInHexa);
    }
    
    @Override
    public String readNewHexaValue(){
        // Reads entry "6000"/"1" into the inherited hexaValue.
        try {
            hexaValue=tcpProxy.readSDO(nodeID, "6000", "1");
        }
        catch (SDORequestException ex){
            String mes = name+": ERROR IN READING SENSOR:";
            fcslog.error(mes+ex.getMessage());
        } catch (ShortResponseToSDORequestException ex) {
            String mes = name+": GOT A STRANGE RESPONSE IN READING SENSOR:";
            fcslog.warning(mes+ex.getMessage());
        }
        return hexaValue;
    }

    public String writeMask() throws SDORequestException{
	// Writes "3" to the same "2250"/"1" entry that checkMask reads back.
	return tcpProxy.writeSDO(nodeID, "2250", "1", "1", "3");
    }

    public boolean checkMask() throws SDORequestException, ShortResponseToSDORequestException{
	boolean maskStatus = false;
	String maskValue=tcpProxy.readSDO(nodeID, "2250", "1");
	// Only the exact string "3" counts; any other response, such as "03", gives false.
	if (maskValue.equals("3")){
		maskStatus = true;
	}

	return maskStatus;
    }

    public int readNewValue() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
    @Override
    public void initializeAndCheckHardware() throws FcsHardwareException {
        initialized=true;
    }
    
    @Override
    public String toString(){
        // With name "dio", serial "S1" and nodeID "1A" this builds
        // "dio/S1/NodeID_in_hexa=1A/NodeID_in_decimal=26/".
        StringBuilder sb=new StringBuilder(this.getName());
        sb.append("/");
        sb.append(serialNB);
        sb.append("/");
        sb.append("NodeID_in_hexa=");
        sb.append(nodeID);
        int x = Integer.parseInt(nodeID, 16);
        sb.append("/");
        sb.append("NodeID_in_decimal=");
        sb.append(x);
        sb.append("/");
        // With no proxy the booted state is not reported at all.
        if(tcpProxy==null){
            return sb.toString();
        }
        // Otherwise the text ends with "is booted/" or "ERROR/".
        if(this.isBooted()){
            sb.append("is booted");
        } else sb.append("ERROR");
        sb.append("/");
        return sb.toString();
    }
}
