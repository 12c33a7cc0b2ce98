/*
 * Drives a test bench through an ApcTcpProxy client. tick first waits for the proxy to report the
 * client ready, then runs bootHardware until every expected CAN node has sent a boot line and an
 * info line, then configures the ADC once with initADC. Booting and ADC setup each retry on later
 * ticks after a failure, because their flags turn true only on success and the boot counters keep
 * their values between attempts. Afterwards readADC, getReturnValue and readTemperature turn an
 * ADC reply into a temperature, while the LED methods and sendCanOpen send commands under the same
 * client name.
 */
package org.galvirio.ccs.subsystems.fcs.testbench;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.proxies.HardwareControlNotReady;
import org.galvirio.ccs.subsystems.fcs.drivers.ApcTcpProxy;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenNode;
import org.galvirio.ccs.subsystems.fcs.errors.ErrorInBootingHardwareProcessException;
import org.galvirio.ccs.subsystems.fcs.errors.ProxyTimeoutException;
import org.galvirio.ccs.subsystems.fcs.errors.ReadingADCException;

public class TestBenchMainModule extends Module
{

   private ApcTcpProxy tcpProxy;
   private String myClientName = "APCTestBench";
   /**
    * Number of nodes expected to boot; it sizes the nodes array and is the target that both the
    * boot and info counters must reach.
    */
   private int nodeNB = 2;
   /**
    * Boot lines accepted so far, which is also the index of the next free slot in nodes.
    */
   private int bootednodeNB = 0;
   /**
    * Booted nodes whose info line was stored; infoNodeIDs keeps a repeated info line from counting
    * twice.
    */
   private int infoNB = 0;
   private CanOpenNode[] nodes = new CanOpenNode[nodeNB];
   private Set<String> infoNodeIDs = new HashSet<String>();
   private boolean hardwareBooted = false;
   private boolean adcInitialized = false;
   
   /**
    * Scale from raw ADC counts to volts, used by readTemperature.
    */
   private static double adcVoltsPerBit = 0.3125;
   private static double waterFreezeTemp = 273.15;

   
   
   public ApcTcpProxy getTcpProxy() {
       return tcpProxy;
   }

   public void setTcpProxy(ApcTcpProxy myTcpProxy) {
       this.tcpProxy = myTcpProxy;
   }

   public String getMyClientName() {
       return myClientName;
   }

   public void setMyClientName(String myClientName) {
       this.myClientName = myClientName;
   }
   
   
   

   
    @Override
    public void initModule()
    {   
       // Allocates nodeNB empty slots, replacing any array built before.
       nodes = new CanOpenNode[nodeNB];            
    }
    
   
    @Override
    public void tick() {
        
        // Boot starts only once the proxy reports this client ready; on a timeout the error is
        // logged and hardwareBooted stays false, so the next tick resumes the loop from the counts
        // already reached.
        if (hardwareBooted == false){
            if (tcpProxy.isReady(myClientName)) {
                try {
                    bootHardware();
                } catch (ErrorInBootingHardwareProcessException ex) {
                    Logger.getLogger(TestBenchMainModule.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        // ADC setup waits for a finished boot; adcInitialized is set only after initADC returns,
        // so a ReadingADCException makes the next tick try again.
        if ((hardwareBooted == true) &&  (adcInitialized == false)){            
            try {
                initADC(1);
                adcInitialized = true;
                log.debug("ADC is initialized");                
            } catch (ReadingADCException ex) {
                Logger.getLogger(TestBenchMainModule.class.getName()).log(Level.SEVERE, null, ex);
            } 
        }
    }

    
    
    /**
     * Picks field inputNB of a comma-separated reply and parses it as hexadecimal. Inputs outside
     * 1 to 8 give IllegalArgumentException, and a reply with too few fields gives
     * ReadingADCException carrying the line. Example: for "x,1F40" and inputNB 1, words[1] is
     * "1F40" and the result is 8000. A field that is not hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getReturnValue(String responseLine, int inputNB) throws ReadingADCException{
        if ((inputNB <1) || (inputNB >8))
            throw new java.lang.IllegalArgumentException();
        
        String[] words = responseLine.split(",");
        // Field 0 is never returned, so at least inputNB + 1 fields are needed.
        if (words.length <= inputNB)
            throw new ReadingADCException(responseLine);
        log.debug("Value in HEXA:" + words[inputNB]);
        int value = Integer.parseInt(words[inputNB],16);
        log.debug("Value in decimal:" + value);
        return value;
    }
   
   public  double readTemperature() throws ReadingADCException{
        
          int value = getReturnValue(readADC(), 1);       
          log.debug("Input Value read on the ADC:");
          double voltage =  value * adcVoltsPerBit;
          log.debug("Voltage = " + voltage + " volts");
          
          // Example: a raw value of 8000 gives 8000 * 0.3125 = 2500 volts, then 2500 / 10 - 273.15
          // = -23.15.
          double temperature = (voltage/10) - waterFreezeTemp;
          return temperature;
   }
   
    /**
     * Sends the "adc," command and returns the reply only when it is a String; null or any other
     * object becomes a ReadingADCException, and an unready client raises HardwareControlNotReady
     * instead.
     */
    public String readADC() throws ReadingADCException{    
      Object response = null;

      log.debug("Nom du client= "+ myClientName);
        if (tcpProxy.isReady(myClientName)) {
         response = getTcpProxy().call(myClientName, "adc,");
        }else{
            throw new HardwareControlNotReady(myClientName);
        }
              
       if (response instanceof String){
          log.debug("Reponse= "+ response);
            return (String)response;            
       } else{
            throw new ReadingADCException(response);      
       }        
   }
   
   
   
    /**
     * Reads one reply for the given client, passing a timeout value of 1000 to the proxy; a
     * ProxyTimeoutException goes straight to the caller.
     */
    public String readFromSocket(String clientName) throws ProxyTimeoutException{    
      String response = null;
      int timeout = 1000;
      response = tcpProxy.readFromSocket(clientName,timeout);

          log.debug("READ Reponse= "+ response);
          return response;            
         
   } 
  
   
    /**
     * Checks readiness before sending a fixed dac command; the proxy reply is neither returned nor
     * checked.
     */
    public void turnOnLED() {
          
        if (!tcpProxy.isReady(myClientName)) {
            throw new HardwareControlNotReady(getMyClientName());
          }
        getTcpProxy().call(getMyClientName(), "dac,3000,0000,0000,0000");
        
  
    }
    
   /**
    * Same readiness check as turnOnLED, with a command that sets every dac field to 0; the reply
    * is ignored.
    */
   public void turnOffLED() {
           
        if (!tcpProxy.isReady(myClientName)) {
            throw new HardwareControlNotReady(getMyClientName());
        }
        getTcpProxy().call(getMyClientName(), "dac,0,0,0,0");
        
     }
   
   
       public void stopAutomaticMode(){
           throw new UnsupportedOperationException("Not supported yet.");
       
   }
       
    @Override
    public void stop()
    {
       // Shuts down the proxy that every command and read in this module goes through.
       getTcpProxy().stop();
    }
      

    // Waits until every node has sent both its "boot" and its "info" line, or a read times out.
    private void bootHardware() throws ErrorInBootingHardwareProcessException {
        
             
        
        // The loop ends only when both counters reach nodeNB; the only other way out is the
        // exception raised on a read timeout.
        while ((bootednodeNB < nodeNB)  || (infoNB < nodeNB) )
        {
            
        try {
            
            int timeout = 1000;
            String bootLine = tcpProxy.readFromSocket(myClientName,timeout);

            String [] words = bootLine.split(",");
            // A line without a node id is logged and skipped, and the loop waits for the next one.
            if (words.length < 2) {
                Logger.getLogger(TestBenchMainModule.class.getName()).log(Level.WARNING, "Ignored line on socket: {0}", bootLine);
                continue;
            }
            String command = words[0];
            String nodeID = words[1];
               
            log.debug("Received on socket command = "+ command + "," + nodeID);           
            
            if (command.equals("boot")) {
                // Boot lines beyond nodeNB are logged and dropped so the array index stays in
                // range; each accepted line takes the next slot in arrival order.
                if (bootednodeNB >= nodes.length) {
                    Logger.getLogger(TestBenchMainModule.class.getName()).log(Level.WARNING, "Ignored boot line on socket: {0}", bootLine);
                    continue;
                }
                nodes[bootednodeNB] = new CanOpenNode(nodeID);
                bootednodeNB++;
                log.debug("Node "+ nodeID + " added");
                log.debug("Hardware booted nb=" + bootednodeNB);
            
            } else if (command.equals("info")){
                // An info line needs seven fields: the command, the node id, then type, vendor,
                // product code, revision and serial number.
                if (words.length < 7) {
                    Logger.getLogger(TestBenchMainModule.class.getName()).log(Level.WARNING, "Ignored info line on socket: {0}", bootLine);
                    continue;
                }
                String type = words[2];
                String vendor = words[3];
                String productCode = words[4];
                String revision = words[5];
                String serialNB = words[6];
                // A node counts only if it has already booted and its id is new to infoNodeIDs.
                // Because && short-circuits, info for a node not yet booted is not recorded, so a
                // later info line for it can still count. Example: with A and B booted, the lines
                // info A, info A, info B bring infoNB to 2, not 3.
                if (addNodeInfo(nodeID,type, vendor, productCode, revision, serialNB) && infoNodeIDs.add(nodeID)) {
                    infoNB++;
                }
                log.debug("Node Info"+ nodeID + " added");
                          
            }
            
        } catch (ProxyTimeoutException ex) {
         // A single read timing out aborts this attempt, while the counters and stored nodes are
         // kept for the next tick.
         throw new ErrorInBootingHardwareProcessException("No boot or info line from the nodes: " + ex.getMessage());
        } 
       }
        
        hardwareBooted = true;
    }   
    
    
    /** Returns whether a booted node has this id. */
    private boolean addNodeInfo(String nodeID, String type, String vendor, String productCode, String revision, String serialNB) throws ErrorInBootingHardwareProcessException {
        // Scans every slot, skipping null slots that no boot line has filled, and stores the info
        // on each node whose id matches, so repeated ids all receive it.
        boolean booted = false;
        for (int i = 0; i < nodes.length; i++) {

           if ((nodes[i] != null) && (nodes[i].getNodeID().equals(nodeID))){

              nodes[i].setNodeInfo(type, vendor, productCode, revision, serialNB);
              booted = true;
           }
        }
        return booted;
    }
    
    
    public String listNodes() {
        // Lists every slot, including empty ones, which String.valueOf prints as "null".
        StringBuilder sb = new StringBuilder("Nodes LIST = ");

        for (int i = 0; i < nodes.length; i++) {
            sb.append("\n");
            sb.append(String.valueOf(nodes[i]));
        }
        log.debug(sb.toString());    
        return sb.toString();
    }
    
    /**
     * Sends two wsdo commands in sequence. The second goes out only when the first reply is a
     * String, and its own reply is only logged, so ReadingADCException comes only from a
     * non-String first reply.
     */
    private void initADC(int syncNB) throws ReadingADCException{

        Object ack = getTcpProxy().call(getMyClientName(), "wsdo,1,1801,2,1,1");            
        if (ack instanceof String){
         
            log.debug("initADC-step1 = " + ack);    
       
            Object ack2 = getTcpProxy().call(getMyClientName(), "wsdo,1,1802,2,1,1");       
            log.debug("initADC-step2 = " + ack2);    
        } else 
            throw new ReadingADCException(ack);         
        
    }
          
    
   /**
    * Passes a raw command string to the proxy under this module's client name and returns its
    * reply unchanged, with no readiness check.
    */
   public Object sendCanOpen(String command) {
        
      return  getTcpProxy().call(getMyClientName(), command);
 }
    
    
   
    
}
