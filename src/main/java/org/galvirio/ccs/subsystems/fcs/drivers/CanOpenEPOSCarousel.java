/*
 * Drives the carousel's EPOS motor controller over CANopen, keeping its state from two PDOs rather
 * than from SDO reads. init derives the two receive COB-IDs from the node ID and registers a
 * hardware-error alert that can always be cleared. doInitializePDOs then asks the TCP proxy for
 * those two IDs, and updateFromPDO decodes each incoming frame into status word, currents,
 * position, following error and velocity before publishing. The cached values feed two status-bus
 * payloads: a full controller snapshot from publishData, and a smaller motion snapshot with the
 * holding-brake flag from publishDataDuringMotion. The recovery counter is created lazily on first
 * request.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByCarouselController;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForCarousel;
import org.galvirio.ccs.subsystems.fcs.common.PersistentCounter;

/**
 * CanOpenEPOSCarousel extends CanOpenEPOS. It is the driver for FCS carousel
 * controller. It gets the position and status from two PDOs.
 * Messages are sending to the CanOpenBus via TCP proxy, all used device are connected to CanOpenBus. 
 * Each device has an unique ID that is used in its messages.
 */
public class CanOpenEPOSCarousel extends CanOpenEPOS implements EPOSControllerForCarousel {

    static final Logger FCSLOG = Logger.getLogger(CanOpenEPOSCarousel.class.getName());

    /**
     * init registers the hardware-error alert through this service.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;
    
    /**
     * Last raw values received on cobid1 and cobid2, before decoding; printValuesUpdatedByPDOs
     * shows them next to the decoded fields.
     */
    private long pdo1 = 0l;
    private long pdo2 = 0l;
    /**
     * Set in init to nodeID + 0x180 and nodeID + 0x280, the CANopen default COB-IDs of the first
     * two transmit PDOs; for node 5 they are 0x185 and 0x285.
     */
    protected int cobid1;
    protected int cobid2;
    
    /**
     * Stored value only: faultReset compares it with 0x08, and the full status payload copies it.
     */
    public int positionSensorType;
    
    /**
     * Cached holding-brake flag, changed by setHoldingBrakes or readHoldingBrake and sent only in
     * the motion payload.
     */
    private boolean holdingBrakes = false;

    private PersistentCounter recoveryCarouselControllerCounter;

    @Override
    public synchronized PersistentCounter getRecoveryCarouselControllerCounter() {
        if (recoveryCarouselControllerCounter == null) {
            recoveryCarouselControllerCounter = PersistentCounter.newCounter(path + "/recoveryCounter", subs, "RECOVERY_CAROUSEL_CONTROLLER");
        }
        return recoveryCarouselControllerCounter;
    }
    
    @Override
    public void setHoldingBrakes(boolean holdingBrakes) {
        this.holdingBrakes = holdingBrakes;
    }

    @Override
    public boolean isHoldingBrakes() {
        return holdingBrakes;
    }
    
    public void setPdo1(long pdo1) {
        this.pdo1 = pdo1;
    }

    public void setPdo2(long pdo2) {
        this.pdo2 = pdo2;
    }

    public long getPdo1() {
        return pdo1;
    }

    public long getPdo2() {
        return pdo2;
    }

    public int getCobid1() {
        return cobid1;
    }

    public int getCobid2() {
        return cobid2;
    }

    @Override
    public int getStatusWord() {
        return statusWord;
    }

    @Override
    public int getPositionSensorType() {
        return positionSensorType;
    }

    @Override
    public void setPositionSensorType(int positionSensorType) {
        this.positionSensorType = positionSensorType;
    }

    
    @Override
    public void build() {
        // Declares the status class published under this component's path, matching the payload
        // that publishData sends.
        dataProviderDictionaryService.registerClass(StatusDataPublishedByCarouselController.class, path);
    }

    @Override
    public void init() {
        // super.init runs first so that nodeID is set before the COB-IDs are computed below.
        super.init();
        
        // Set after super.init, so any value the base init assigns is replaced.
        hasEncoder = true;
        
        // The handler answers CLEAR_ALERT for every alert and state, so the hardware-error alert
        // can be cleared at any time.
        final ClearAlertHandler alwaysClear = new ClearAlertHandler() {
            public ClearAlertHandler.ClearAlertCode canClearAlert(Alert alert, AlertState state) {
                return ClearAlertHandler.ClearAlertCode.CLEAR_ALERT;
            }
        };
        alertService.registerAlert(FcsEnumerations.FcsAlert.HARDWARE_ERROR.getAlert(getName()), alwaysClear);

        // doInitializePDOs registers these IDs and updateFromPDO matches on them, so init must run
        // before either.
        cobid1 = this.nodeID + 0x180;
        cobid2 = this.nodeID + 0x280;
    }

    @Override
    public void doInitializePDOs() throws DriverException {
        
        // the two automatic messages a part of the PDO mode
        tcpProxy.addReceivedPDO(cobid1);
        tcpProxy.addReceivedPDO(cobid2);
    }
   
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read bit holding brake into DigitalOutputFonctionnalityState. For carousel. index:2078 subindex:1 bit:2")
    public boolean readHoldingBrake() {
        // Bit 2 of the digital output state gives the brake: for 0b0100 (4), (4 >> 2) & 1 is 1 and
        // the result is true; for 0b0011 it is 0 and false. The field is updated too, so the next
        // motion payload carries the value read here.
        int digitalOutput = (int) readParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityState);
        holdingBrakes = ((digitalOutput >> 2) & 1) == 1;
        return holdingBrakes;
    }

    @Override
    public void faultReset() {
        super.faultReset();
        // After the base reset, a stored sensor type of 0x08 triggers
        // setPositionSensorTypeEncoderSSI; any other value leaves the sensor setting untouched.
        if (positionSensorType == 0x08) {
            setPositionSensorTypeEncoderSSI();
        }
    }

    /**
     * One PDOData may hold either frame, both, or neither. Each frame present refreshes its own
     * fields, and data is published once only if at least one matched, so an unrelated frame
     * causes no publication.
     */
    @Override
    public void updateFromPDO(PDOData pdo) {
        FCSLOG.fine(() -> name + " updatingFromPDO = " + pdo);
        boolean updated = false;
        if (pdo.getPDOs().containsKey(cobid1)) {
            pdo1 = pdo.getPDOs().get(cobid1);
            updated = true;
            FCSLOG.finer(() -> name + " updatingFromPDO1 = " + pdo1 + " binary:" +Long.toBinaryString(pdo1));
        
            // The status word goes through updateEposState right after decoding, so eposState
            // follows every first-PDO frame.
            this.statusWord = CanOpenEPOSWithPDO.extractStatusWord(pdo1);
            // extractAverageCurrent keeps the low 16 bits of the extracted value, as a signed number.
            this.averageCurrent = CanOpenEPOSWithPDO.extractAverageCurrent(pdo1);
            this.position = CanOpenEPOSWithPDO.extractPosition(pdo1);
            updateEposState(statusWord);
            FCSLOG.finer(() -> name + " position = " + position + " pdo1 =  binary:" + Long.toBinaryString(pdo1));
        }
        if (pdo.getPDOs().containsKey(cobid2)) {
            pdo2 = pdo.getPDOs().get(cobid2);
            updated = true;
            FCSLOG.finer(() -> name + " updatingFromPDO2 = " + pdo2 + " binary:" +Long.toBinaryString(pdo2));

            // The second frame carries current, following error and velocity; the velocity is
            // narrowed to int by the cast.
            this.current = CanOpenEPOSWithPDO.extractCurrent(pdo2);
            this.followingError = CanOpenEPOSWithPDO.extractFollowingError(pdo2);
            this.velocity = (int)CanOpenEPOSWithPDO.extractAverageVelocity(pdo2);
        }
        if (updated) {
            publishData();
        }
    }

    /**
     * getStatusWord returns the value last decoded by updateFromPDO, so this command changes
     * nothing.
     */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Update field statusWorld in reading a SDO (readStatusWord)")
    public void updateStatusWord() {
         // statusWord is updated from the PDOs, nothing to read here
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "print values updated by PDOs to debug and test")
    public String printValuesUpdatedByPDOs() {
        // Shows cached values only, without reading the device. Each value is widened to long for
        // the hex form, so a negative int such as -1 prints as ffffffffffffffff.
        StringBuilder sb = new StringBuilder("Values of the carousel controller (2 PDOs)");
        sb.append("=> pdo1 value = " + pdo1);
        sb.append(" / 0x" + Long.toHexString(pdo1));
        sb.append("\n status word = 0b" + Long.toBinaryString(statusWord));
        sb.append(" / 0x" + Long.toHexString(statusWord));
        sb.append("\n average current = " + averageCurrent);
        sb.append(" / 0x" + Long.toHexString(averageCurrent));
        sb.append("\n position = " + position);
        sb.append(" / 0x" + Long.toHexString(position));
        
        sb.append("\n => pdo2 value = " + pdo2);
        sb.append(" / 0x" + Long.toHexString(pdo2));
        sb.append("\n current = " + current);
        sb.append(" / 0x" + Long.toHexString(current));
        sb.append("\n followingError = " + followingError);
        sb.append(" / 0x" + Long.toHexString(followingError));
        sb.append("\n average velocity = " + velocity);
        sb.append(" / 0x" + Long.toHexString(velocity));

        return sb.toString();
    }
    
    public StatusDataPublishedByCarouselController createStatusDataPublishedByCarouselController(){
        // Error fields come from the base-class getters at call time; the rest are the fields last
        // set by PDO decoding or by the base class.
        StatusDataPublishedByCarouselController status = new StatusDataPublishedByCarouselController(isBooted(), isInitialized(), isInError(), getErrorRegister(), getErrorHistoryNB(), getLastErrorCode(), getLastErrorName());
        status.setMode(mode);
        status.setState(eposState);
        status.setCurrent(current);
        status.setPosition(position);
        status.setPositionSensorType(positionSensorType);
        status.setVelocity(velocity);
        status.setProfileAcceleration(profileAcceleration);
        status.setProfileDeceleration(profileDeceleration);
        status.setProfileVelocity(profileVelocity);
        status.setAverageCurrent(averageCurrent);
        status.setFollowingError(followingError);
        status.setPositionSensorType(positionSensorType);
 
        return status;
    }
    
    /**
     * Create StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake to be published on StatusBus during motion.
     * @return the status data with current, velocity, following error, position and holding brakes
     */
    public StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake createStatusDataPublishedDuringMotionWithEncoderAndHoldingBrake() {
        // Uses getters rather than fields, unlike the full snapshot, and adds the cached
        // holdingBrakes flag, which is not re-read from the device.
        StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake status = new StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake();
        status.setCurrent(getCurrent());
        status.setAverageCurrent(getAverageCurrent());
        status.setVelocity(getVelocity());
        status.setFollowingError(getFollowingError());
        status.setPosition(getPosition());
        status.setHoldingBrakes(holdingBrakes);
        return status;
    }
    
    @Override
    public void publishData() {
        // Both publish methods use the same path as the key; only the payload type differs.
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedByCarouselController()));
    }

    @Override
    public void publishDataDuringMotion() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedDuringMotionWithEncoderAndHoldingBrake()));

    }
}
