/*
 * Commands one CANopen actuator through the shared carouselProxy module, and every write carries
 * this node and input. It runs in VELOCITY or CURRENT mode. The setters only store setpoints,
 * while the set and stop methods send the setpoint or zero and throw BadCommandException when the
 * mode does not match. on and off pick the call by mode and keep the on state locally.
 * carouselProxy must be resolved before any write.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.drivers.g1.CanOpenProxy;


public abstract class ClampActuatorModule extends Module implements Actuator {
    
    /**
     * Decides which setpoint object the send and stop writes go to; the constructor starts in
     * CURRENT.
     */
    public static enum ActuatorMode {
        VELOCITY,
        CURRENT;
    }
    // dependency on CanOpenProxy
    
    CanOpenProxy carouselProxy = (CanOpenProxy) getModule("carouselProxy");
    
    /**
     * Limits shared by all instances and not final. The constructor copies them into per-instance
     * fields, and the setMaxi methods compare against whatever the static values are at call time.
     */
    static int MAXI_VELOCITY = 0;
    static int MAXI_ACCELERATION = 0;
    static int MAXI_CURRENTLIMIT = 0;
    static int MAXI_SPEED = 0;
    static int MAXI_CONSTANTWINDING = 0;
    
    int nodeID;
    int inputID;
    
    ActuatorMode mode;
    int maxProfileVelocity;
    int maxAcceleration;
    int continuousCurrentLimit;
    int maxSpeedInCurrentMode;
    int thermalTimeConstantWinding;
    
    //current and velocity setpoints of the actuator
    private int currentValue;
    private int velocityValue;
    private boolean isOn;
    
    /**
     * Starts off, in CURRENT mode, with both setpoints at zero, so calling on before a setter
     * sends zero.
     */
    public ClampActuatorModule(int nodeID, int inputID){
        this.nodeID = nodeID;
        this.inputID = inputID;
        mode = ActuatorMode.CURRENT; //by default current mode
        maxProfileVelocity = MAXI_VELOCITY;
        maxAcceleration = MAXI_ACCELERATION;
        continuousCurrentLimit = MAXI_CURRENTLIMIT;
        maxSpeedInCurrentMode = MAXI_SPEED;
        thermalTimeConstantWinding = MAXI_CONSTANTWINDING;
        
        currentValue = 0;
        velocityValue = 0;
        isOn = false;
    }
            
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Only stores the setpoint; nothing reaches the drive until setCurrent or on runs in CURRENT
     * mode.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getVelocityValue() {
        return velocityValue;
    }

    public void setVelocityValue(int velocityValue) {
        this.velocityValue = velocityValue;
    }
    
    public void initModule(){ //TODO find better implementation to initialize carouselProxy
        this.carouselProxy = (CanOpenProxy) getModule("carouselProxy");        
    }
    /**
     * The two values go to object 0x6040 in this order because the drive has to reach its ready
     * state before Enable Operation. If the writes are swapped, the drive stays disabled.
     */
    public void enable(){
        writeDAC(0x6040, 0x00, 0x0006);
        //Enable Operation
        writeDAC(0x6040, 0x00, 0x000F);
    }    
    
    public void setMaxiVelocity(int velocity){
        // The check comes before any change, so a rejected call neither updates maxProfileVelocity
        // nor writes to the drive. A value equal to the limit is accepted.
        if(velocity> MAXI_VELOCITY){
                throw new IllegalArgumentException(getName()+": can't set parameters greater than maxi value");
        }
        maxProfileVelocity = velocity;
        writeDAC(0x607F,0x00,velocity);
    }
    
    public void setMaxiAcceleration(int acceleration){
        if(acceleration>MAXI_ACCELERATION){
            throw new IllegalArgumentException(getName()+": can't set parameters greater than maxi value");
        }
        maxAcceleration = acceleration;
        writeDAC(0x60C5,0x00,acceleration);
    }
    
    public void setVelocity() throws BadCommandException{
        // Sends the stored velocityValue; in CURRENT mode nothing is written and the caller gets
        // BadCommandException.
        if(mode.equals(ActuatorMode.VELOCITY)){
            writeDAC(0x206B,0x00,velocityValue);
        }else{
            throw new BadCommandException(getName()+"is not in VELOCITY mode");
        }
        
    }
    
    public void stopVelocity()throws BadCommandException{
        if(mode.equals(ActuatorMode.VELOCITY)){
            writeDAC(0x206B,0x00,0x0000);
        }else{
            throw new BadCommandException(getName()+"is not in VELOCITY mode");
        }
    }
    
    public void setCurrent() throws BadCommandException{
        if(mode.equals(ActuatorMode.CURRENT)){
            writeDAC(0x2030,0x00,currentValue);
        }else{
            throw new BadCommandException(getName()+"is not in CURRENT mode");
        }
    }
    
    public void stopCurrent() throws BadCommandException{
        if(mode.equals(ActuatorMode.CURRENT)){
            writeDAC(0x2030,0x00,0x0000);
        }else{
            throw new BadCommandException(getName()+"is not in CURRENT mode");
        }
    }
    
    public void quickStop(){//TODO
        if(mode.equals(ActuatorMode.VELOCITY)){
            writeDAC(0x6040,0x00,0x000B);
        }else if(mode.equals(ActuatorMode.CURRENT)){
            writeDAC(0x6040,0x00,0x0002);
        }
    }
    
    @Override
    public String on(){
        // Sends the setpoint for the current mode. Any BadCommandException is logged at SEVERE and
        // not rethrown, and isOn becomes true either way.
        if(mode.equals(ActuatorMode.VELOCITY)){
            try {
                setVelocity();
            } catch (BadCommandException ex) {
                Logger.getLogger(ClampActuatorModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else if(mode.equals(ActuatorMode.CURRENT)){
            try {
                setCurrent();
            } catch (BadCommandException ex) {
                Logger.getLogger(ClampActuatorModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        isOn = true;
        return getName()+"Actuator ON";
    }
    
    @Override
    public String off(){
        // Like on, but writes zero for the current mode, logs any BadCommandException, and clears
        // isOn regardless.
        if(mode.equals(ActuatorMode.VELOCITY)){
            try {
                stopVelocity();
            } catch (BadCommandException ex) {
                Logger.getLogger(ClampActuatorModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else if(mode.equals(ActuatorMode.CURRENT)){
            try {
                stopCurrent();
            } catch (BadCommandException ex) {
                Logger.getLogger(ClampActuatorModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        isOn = false;
        return getName()+"Actuator OFF";
    }
    
    @Override
    public boolean isOn(){
        return isOn;
    }
    
    @Override
    public boolean isOff() {
        return !isOn;
    }
    
    /**
     * Adds this actuator's nodeID and inputID to the address and returns whatever
     * carouselProxy.writeDAC returns; every command in this class goes through here.
     */
    public int writeDAC(int index, int subindex, int newValue ) {
        return carouselProxy.writeDAC(nodeID, inputID, index, subindex, newValue);
    }
    
}
