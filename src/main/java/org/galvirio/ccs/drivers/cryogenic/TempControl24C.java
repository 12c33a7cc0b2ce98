/*
 * Drives a cryogenic temperature controller over SCPI. Each call builds a text command, sends it
 * through the one shared Scpi connection and parses the reply. Getters send a query ending in "?"
 * and parse the answer as a number, unit letter or source string. Setters append ";:*OPC?" so the
 * same read returns a completion code, and any value other than 1 becomes a DriverException. A
 * connection must be opened through a constructor with arguments, open or openDefault before any
 * command, and released with close.
 */
package org.galvirio.ccs.drivers.cryogenic;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.scpi.Scpi;
import org.galvirio.ccs.utilities.logging.Logger;

public class TempControl24C {
  Logger log = Logger.getLogger("lsst.drivers.cryogenic");

  private final static int DEFAULT_TYPE = 0;
  private final static int DEFAULT_PORT = 5000;
  private final static String BNL_DEFAULT_IP = "192.168.2.198";

  /**
   * Single connection shared by every command; all reads go through it, so the object is unusable
   * until open succeeds.
   */
  private Scpi scpi = new Scpi();

  /**
   * Leaves the connection unopened; call open or openDefault before any other method.
   */
  public TempControl24C() throws DriverException {
  }

  public TempControl24C(int type, String ident, int param) throws DriverException {
    open(type, ident, param);
  }

  public void open(int type, String ident, int param) throws DriverException {
    scpi.open(type, ident, param);
    log.debug("Opened Cryogenic Temperature Controller");
  }

  /**
   * The address comes from the system property org.galvirio.ccs.cryogenic.address when it is set,
   * otherwise from the built-in default, always with the default type and port.
   */
  public void openDefault() throws DriverException {
    open(DEFAULT_TYPE, System.getProperty("org.galvirio.ccs.cryogenic.address", BNL_DEFAULT_IP), DEFAULT_PORT);
  }

  public void close() throws DriverException {
    scpi.close();
  }

  public String[] getIdentification() throws DriverException {
    return scpi.getIdentification();
  }

  /*********************************
   * Generic Loop Specific Commands
   */
   
  public double getMaxSetPoint(int loop) throws DriverException {    
    // Loops are numbered 1 to 4, so loop 0 or 5 is rejected before anything is sent.
    if(loop<1||loop >4) {
      throw new DriverException("TempControl24C::getMaxSetPoint loop is invalid "+loop);
    }             
    // For loop 2 this builds "LOOP 2:MAXSET?".
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":MAXSET?").toString();
    String resp = scpi.read(cmd);
    return Double.parseDouble(resp);
  }
   
   public void setMaxSetPoint(int loop, double temp) throws DriverException {    
    if(loop<1||loop >4) {
      throw new DriverException("TempControl24C::setMaxSetPoint loop is invalid "+loop);
    }             
    // For loop 2 and 80.0 this builds "LOOP 2:MAXSET 80.0;:*OPC?", so the reply is the completion
    // code, not the new limit.
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":MAXSET ")
                                                        .append(Double.toString(temp)).append(";:*OPC?").toString();
    String resp = scpi.read(cmd); // readback returns opc operation return code
    // A non-numeric reply makes parseInt throw NumberFormatException rather than DriverException.
    int retVal = Integer.parseInt(resp);
    if(retVal !=1) throw new DriverException("TempControl24C::setMaxSetPoint returned error code "+ resp);
  }
  
  public double getSetPoint(int loop) throws DriverException {
    if(loop<1||loop >4) {
      throw new DriverException("TempControl24C::getSetPoint loop is invalid "+loop);
    }     
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":SETPT?").toString();
    String resp = scpi.read(cmd);
    return Double.parseDouble(resp);
  }
  
  public void setSetPoint(int loop, double temp) throws DriverException {    
    if(loop<1||loop >4) {
      throw new DriverException("TempControl24C::setSetPoint loop is invalid "+loop);
    }         
    // Queries the device's current limit first, costing an extra round trip; a value equal to the
    // limit passes, so with a limit of 300.0 a request of 300.0 is sent but 300.5 is refused.
    if(temp > getMaxSetPoint(loop)) {
        throw new DriverException("TempControl24C::setSetPoint requested temp is too high check MAXSET "+temp);   
        
    }
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":SETPT ")
                                                        .append(Double.toString(temp)).append(";:*OPC?").toString();
    String resp = scpi.read(cmd); // returns opc command return code
    int retVal = Integer.parseInt(resp);
    if(retVal !=1) throw new DriverException("TempControl24C::setSetPoint returned error code "+ resp);
  }
   
  public String getSource(int loop) throws DriverException {
    if (loop < 1 || loop > 4) {
      throw new DriverException("TempControl24C::getSource loop is invalid " + loop);
    }
    
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":SOURCE?").toString();
    String resp = scpi.read(cmd);
    // 0x41 to 0x44 are the character codes of 'A' to 'D'; only the first character is checked, and
    // the whole reply is returned.
    if(resp.charAt(0)>= 0x41 && resp.charAt(0) <= 0x44) {
        return resp;
    } else throw new DriverException("TempControl24C::getSource invalid response " + resp);
  }
  
  public void setSource(int loop, char channel) throws DriverException {    
    if(loop<1||loop >4) {
      throw new DriverException("TempControl24C::setSource loop is invalid "+loop);
    }         
    // Unlike getUnit and setUnit, the channel is not upper-cased here, so 'a' is rejected.
    if(channel<'A'||channel >'D') {
        throw new DriverException("TempControl24C::setSource channel is invalid "+channel);   
        
    }
    String cmd = new StringBuilder("LOOP ").append(Integer.toString(loop)).append(":SOURCE ")
                                                        .append(channel).append(";:*OPC?").toString();
    String resp = scpi.read(cmd);
    int retVal = Integer.parseInt(resp);
    if(retVal !=1) throw new DriverException("TempControl24C::setSource returned error code "+ resp);
  }

  
  /*******************************    
   * Input channels A-D
   */
   
   public double getTemp(char channel) throws DriverException {
    // No upper-casing is done here either, so lower-case channels are refused.
    if(channel<'A'||channel >'D') {
      throw new DriverException("Invalid channel request "+channel);
    }       
    String cmd = new StringBuilder("INPUT ").append(channel).append(":TEMP?").toString();
    return scpi.readDouble(cmd);
  }

  public char getUnit(char channel) throws DriverException {
    Character upperCh;
    // Upper-cases first so 'b' is accepted and sent as 'B'.
    upperCh = Character.toUpperCase(channel);
  
    if(upperCh<'A'||upperCh >'D') {
      throw new DriverException("Invalid channel request "+channel);
    }       
    String cmd = new StringBuilder("INPUT ").append(upperCh).append(":UNIT?").toString();
    String resp = scpi.read(cmd);
    // The reply must be exactly one character from the bracketed set; anything longer, including
    // trailing text, fails matches and is reported as invalid.
    if(resp.matches("[K|C|F|S]")) {
        return resp.charAt(0);
      } else throw new DriverException("Invalid response for UNIT?"+ resp);
    }
  
  public void setUnit(char channel, char unit) throws DriverException {
    Character upperCh;
    Character upperUn;
    upperCh = Character.toUpperCase(channel);  
    upperUn = Character.toUpperCase(unit);  
  
    if(upperCh<'A'||upperCh >'D') {
      throw new DriverException("Invalid channel request "+channel);
    }       
   
    // The unit is upper-cased first, so 'k' is accepted and sent as 'K'.
    if(!upperUn.toString().matches("[K|C|F|S]")) {
          throw new DriverException("Invalid Unit request "+unit);
      } 
    
    
    // For channel 'a' and unit 'c' this builds "INPUT A:UNITS C;:*OPC?".
    String cmd = new StringBuilder("INPUT ").append(upperCh).append(":UNITS ")
                                                        .append(upperUn).append(";:*OPC?").toString();
    String resp = scpi.read(cmd);
    int retVal = Integer.parseInt(resp);
    if(retVal !=1) throw new DriverException("Invalid response for UNIT?"+ resp);
    }
  
  }
