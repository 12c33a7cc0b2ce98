/*
 * Decodes the two transmit PDOs of a CANopen accelerometer into three angular velocities and three
 * accelerations. It derives gravity, elevation, azimut and airmass from the accelerations and
 * publishes all of them as one status record. init must run before doInitializePDOs, since both
 * COB-IDs come from nodeID. updateFromPDO overwrites the arrays in place, recomputes the derived
 * values only when acceleration data arrives, and publishes once per batch if either PDO was
 * present.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAccelerometer;
import org.galvirio.ccs.subsystems.fcs.common.AcceleroInterface;

public class CanOpenMG550P extends CanOpenDevice implements AcceleroInterface {

    private static final Logger FCSLOG = Logger.getLogger(CanOpenMG550P.class.getName());

    /**
     * COB-IDs of the node's first and second transmit PDOs; they stay 0 until init runs.
     */
    protected int cobid1;
    protected int cobid2;

    private long pdo1 = 0;
    private long pdo2 = 0;
    
    public static final double ANGULARVELOCITY_CF = 0.008; // 1 unit = 0.008 deg/s
    public static final double ACCELERATION_CF = 0.2; // 1 unit = 0.2 mg0

    // data updated with PDOs
    private double[] angularVelocities = new double[3];
    private double[] accelerations = new double[3];

    private double gravity = 1.0; // gravity computed from the 3 accelerations = norm of accelerations
    private double elevation  = 1.0; // elevation computed from the vertical component of the accelerations
    private double azimut = 0.0;
    private double airmass = 1.;

    @Override
    public double getAirmass() {
        return this.airmass;
    }
    /**
     * Returns the live array, not a copy, so callers see each later PDO update as updateFromPDO
     * overwrites its elements.
     */
    public double[] getAngularVelocities() {
        return this.angularVelocities;
    }
    public double[] getAccelerations() {
        return this.accelerations;
    }     
    
    @Override
    public void build() {
        dataProviderDictionaryService.registerClass(StatusDataPublishedByAccelerometer.class, path);
    }

    @Override
    public void init() {
        // These are the CANopen default COB-ID bases for TPDO1 and TPDO2; for node 5 they give
        // 0x185 and 0x285.
        cobid1 = nodeID + 0x180;
        cobid2 = nodeID + 0x280;
    }

    @Override
    public void doInitializePDOs() throws DriverException {
        // Registers both COB-IDs with the proxy so that their frames reach updateFromPDO; without
        // a prior init both would be 0.
        tcpProxy.addReceivedPDO(cobid1);
        tcpProxy.addReceivedPDO(cobid2);
    }

    @Override
    public void updateFromPDO(PDOData pdo) {
        FCSLOG.finer(() -> name + " updatingFromPDO = " + pdo);
        
        boolean updated = false;
        
        // A batch may hold either PDO or both, so each one is decoded only if its COB-ID key is
        // present.
        if (pdo.getPDOs().containsKey(cobid1)) {
            pdo1 = pdo.getPDOs().get(cobid1);
            updated = true;
            FCSLOG.finer(() -> name + " updatingFromPDO1 = " + pdo1+ " binary:"+Long.toBinaryString(pdo1));
            for (int i = 0; i < 3; i++) {
                // Example: a raw field of 1250 gives 1250 * 0.008 = 10.0 deg/s, and a raw 0xFFFF
                // reads as -1, giving -0.008 deg/s.
                angularVelocities[i] = ANGULARVELOCITY_CF*extractValue(pdo1, i); // in deg/s
            }
        }

        if (pdo.getPDOs().containsKey(cobid2)) {
            pdo2 = pdo.getPDOs().get(cobid2);
            updated = true;
            FCSLOG.finer(() -> name + " updatingFromPDO2 = " + pdo2+ " binary:"+Long.toBinaryString(pdo2));
            for (int i = 0; i < 3; i++) {
                // Scaled to mg0 by 0.2 per unit and then divided by 1000 for g0, so a raw 5000
                // gives 1.0 g0.
                accelerations[i] = ACCELERATION_CF*extractValue(pdo2, i)/1000.; // in g0
            }
            // The derived values depend only on the accelerations, so angular velocity updates
            // alone leave them unchanged.
            computeAirmass();
        }
        
        if (updated) {
            publishDataAccelero();
        }
    }

    public double computeGravity() {
        double sq = 0.;
        for( int i = 0; i< 3 ; i++) {
            sq += Math.pow(accelerations[i],2);
        }
        return Math.sqrt(sq);
    }

    /**
     * Maps the horizontal vector (x, y) to 0..360 degrees: atan of |y/x| gives the first-quadrant
     * angle, which is then mirrored by the signs. Example: x = -1, y = 1 gives 45, then 180 - 45 =
     * 135; x = 1, y = -1 gives 360 - 45 = 315. With x = 0 the result is 90, or 270 when y is
     * negative.
     */
    private double computeAzimut(double x, double y) {
        double az;
        if ( x == 0.0) {
            az = 90;
        } 
        else {
            az = Math.toDegrees(Math.atan(Math.abs(y/x)));
        }
        if ( x< 0 ) {
            az = 180.0 - az;
        }
        if ( y < 0 ) {
            az = 360.0 - az;
        }
        return (az);
    }

    public void computeAirmass() {
        this.gravity = computeGravity();
        double x = accelerations[0];
        double y = accelerations[1];
        double z = accelerations[2];
        
        
        // A reading is used only when its norm lies within 0.5..1.5 g0; otherwise fixed defaults
        // replace all four derived values.
        if ((gravity >= .5) &&  (gravity <= 1.5)){
            // Example: z = -0.5 with gravity 1.0 gives asin(0.5) = 30 degrees of elevation and
            // airmass -1.0 / -0.5 = 2.0.
            this.elevation = Math.toDegrees(Math.asin(-z/gravity));
            this.azimut = computeAzimut(x,y);
            // Below 0.1 g0 of vertical component the quotient grows without bound, so airmass is
            // capped at 100.
            if (Math.abs(z) < .1) {
                this.airmass = 100.; // avoid saturation for ex. when accelerometer is close to horizontal.
            }
            else {
                airmass  = -gravity/z;
            }
        }
        else{
            FCSLOG.warning(name + " gravity = " + this.gravity + " => should be between 0.5 and 1.5 default values are taken.");
            this.gravity = 1.0;
            this.elevation = 90.;
            this.azimut = 0.;
            this.airmass = 1.0;        
        }
        
        FCSLOG.finer(() -> name + " gravity = " + this.gravity);
        FCSLOG.finer(() -> name + " elevation = " + this.elevation);
        FCSLOG.finer(() -> name + " azimut = " + this.azimut);
        FCSLOG.finer(() -> name + " airmass = " + this.airmass);

    }
    
    @Override
    public String printSerialNumber() {
        // Object 0x1018 is the CANopen identity object, and its subindex 4 holds the serial
        // number, returned here in hex.
        return Integer.toHexString((int) readSDO(0x1018, 4)); // SDO at index 0x1018 sub 4
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "print values updated by PDOs to debug and test")
    public String printAngularVelocities() {
        StringBuilder sb = new StringBuilder("=> pdo1 value = ");
        sb.append(pdo1);
        sb.append(" / pdo1 = 0x").append(Long.toHexString(pdo1));
        sb.append(" / pdo1 = 0b").append(Long.toBinaryString(pdo1));
        for (int i = 0; i < 3; i++) {
            sb.append("\n angularVelocity axe i=").append(i).append(" => ");
            sb.append(angularVelocities[i]);
        }
        return sb.toString();
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "print acceleration x, y, and z raw and converted values updated by PDOs to debug and test (unit: g0)")
    public String printAccelerations() {
        StringBuilder sb = new StringBuilder("=> pdo2 value = ");
        sb.append(pdo2);
        sb.append(" = 0x").append(Long.toHexString(pdo2));
        sb.append(" = 0b").append(Long.toBinaryString(pdo2));
        for (int i = 0; i < 3; i++) {
            sb.append("\n acceleration axe i=").append(i).append(" => ");
            sb.append(accelerations[i]);
        }
        return sb.toString();
    }

    /**
     * Each axis is a 16-bit field: axis 0 sits in bits 16..31, axis 1 in bits 32..47 and axis 2 in
     * bits 48..63, while bits 0..15 are not read. The short cast makes each field signed, so
     * 0x8000 gives -32768. Any other axe returns 0, and the assertion fails first when assertions
     * are enabled.
     */
    public static short extractValue(long pdo, int axe) {
        switch (axe) {
            case 0:
                return (short) ((pdo >> 16) & 0xFFFF);
            case 1:
                return (short) ((pdo >> 32) & 0xFFFF);
            case 2:
                return (short) ((pdo >> 48) & 0xFFFF);
            default:
                assert (false) : axe;
                return 0;
        }
    }
 
    public void publishDataAccelero() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedByAccelerometer()));
    }
    
    public StatusDataPublishedByAccelerometer createStatusDataPublishedByAccelerometer() {
        StatusDataPublishedByAccelerometer status = new StatusDataPublishedByAccelerometer(isBooted(), isInitialized());
        status.setAccelerationX(this.accelerations[0]);
        status.setAccelerationY(this.accelerations[1]);
        status.setAccelerationZ(this.accelerations[2]);
        status.setAngularVelocityX(this.angularVelocities[0]);
        status.setAngularVelocityY(this.angularVelocities[1]);
        status.setAngularVelocityZ(this.angularVelocities[2]);
        status.setAirmass(this.airmass);
        status.setAzimut(this.azimut);
        status.setElevation(this.elevation);
        status.setGravity(this.gravity);
        return status;
    }

}
