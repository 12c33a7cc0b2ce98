package org.galvirio.ccs.subsystems.shutter.driver;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.drivers.iocard.AccesDio;
import org.galvirio.ccs.drivers.iocard.Helios;
import org.galvirio.ccs.drivers.parker.AcrComm;
import org.galvirio.ccs.subsystems.shutter.common.BladePositionImpl;
import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;
import org.galvirio.ccs.subsystems.shutter.common.MovementHistoryImpl;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladePosition;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSet;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallSensorListener;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistoryListener;

/**
 * Low level driver for a shutter blade set, using an ACR motion controller,
 * an Acces DIO card for the Hall sensors and a Helios A/D for temperature.
 * <p>
 * Move profiles are parametrized using the parameter mvFract, which defines
 * the flat fraction of the S-curve or the plateau fraction of the trapezoid.
 * Values outside of the 0 to 0.9 interval are clipped to the nearest legal
 * value.
 * <p>
 * Velocity (vel) and acceleration (acc) are computed from the move length
 * (dist) and move duration (time) as: vel = 2 * dist / (time * (1 + mvFract)),
 * acc = 4 * dist / (time * time * (1 - mvFract * mvFract)). For S-curve moves
 * acc is doubled and the jerk is jrk = acc * acc / vel; for trapezoidal moves
 * the jerk is 0.
 */
public class BladeSetDrvr implements BladeSet {

    /**
     * Public constants for specifying movement types in calls to moveD()
     * and moveH(). MOV_TYP_SCURVE: use (approximately) S-curve mvFract defines
     * flat fraction of S-curve (0 to 0.9). MOV_TYP_TRAP: use trapezoid mvFract
     * defines plateau fraction of trapezoid (0 to 0.9).
     */
    public static final int MOV_TYP_SCURVE = 0;
    public static final int MOV_TYP_TRAP = 1;

    /**
     * Constants specifying options for home(). HOM_OPT_NDIRN - if bit is 0,
     * home in + direction, else home in negative direction. HOM_OPT_PFINAL -
     * selects the final positioning mode of the homing move.
     */
    public static final int HOM_OPT_NDIRN = 1;
    public static final int HOM_OPT_PFINAL = 2;

    /**
     * Constant to which motor torque can be compared to determine if motor has
     * bottomed.
     */
    public static final float TORQUE_LIM = 10.0f;

    /**
     * Inner and composite classes for manipulating data obtained during moves.
     */
    public static class HallItem {

        public long time;	// time of Hall sensor transition in nanoseconds
        public int sensor;	// Hall sensor ID
        public boolean open;	// true if sensor position went from closed to open
    }

    public static class Hall {

        /**
         * Microseconds to add to HallItem.time / 1000 to get wall-clock microseconds.
         */
        public long startTime;	// offset in microseconds converting nanoTime values to System.currentTimeMillis() based time, set in runMove
        public int count;		// number of Hall sensor transitions occurring during move
        public int state;
        public HallItem[] data;

        public Hall() {
            this(100);
        }

        /**
         * Fixed capacity. Transitions past maxItem are counted but not stored.
         */
        public Hall(int maxItem) {
            data = new HallItem[maxItem];
            for (int j = 0; j < maxItem; j++) {
                data[j] = new HallItem();
            }
        }
    }

    public static class Sample {

        public int time;		// time sample was taken, relative to start
        public int[] iVals;	// array of parameter values taken at time, ordered as in moveD call
        public float[] fVals; // array of parameter values taken at time, ordered as in moveD call
    }

    public static class SampData {

        public int status;		// move status (see moveStatus() method comments), 0: normal
        public long startTime;	// move start time (ms)
        public float startPosn;	// position at start of move (m)
        public long endTime;	// move end time (ms)
        public float endPosn;	// position at end of move (m)
        public ArrayList<Sample> sList;

        public SampData() {
            sList = new ArrayList<Sample>();
        }
    }

    // * BladeSet parameters and objects *
    private BladeSetConfigurationDrvr config;
    private BladeSetCalibration calData;		// results of most recent calibration
    private ArrayList<HallSensorListener> hsListeners;
    private ArrayList<MovementHistoryListener> mhListeners;

    // block number in list of blade sets from setup file
    private int bladeIndex;

    // DIO port and line numbers giving Hall sensor input, and debug output
    // I/O
    private int dioHPort;			// Hall sensor port
    private int dioIPort;			// Hall sensor IRQ port
    private int dioILine;			// Hall sensor IRQ line
    private int dioOPort;			// debug output port
    private int dioOLine;			// debug output line

    // variables holding state of drive
    private boolean driveOn;	// true if drive is on
    private AccesDio acd;
    private Helios hel;
    private AcrComm acr;

    // * Initialization Methods *
    /**
     * Constructor.
     */
    public BladeSetDrvr() {

        driveOn = false;
        config = new BladeSetConfigurationDrvr();
        hsListeners = new ArrayList<HallSensorListener>();
        mhListeners = new ArrayList<MovementHistoryListener>();
    }

    /**
     * Should be called immediately after the constructor; makes hardware
     * initialization function calls and sets member variables.
     * @param index
     */
    @Override
    public void setIndex(int index) {

        // Must come first: acr, acd and hel are null until this method has run, and the DIO and
        // controller settings depend on the index.
        config.setIndex(index);
        bladeIndex = index;
        dioHPort = config.getDioHPort();
        dioIPort = config.getDioIPort();
        dioILine = config.getDioILine();
        dioOPort = config.getDioOPort();
        dioOLine = config.getDioOLine();

        // acr150 init
        acr = new AcrComm(config.getNode(), true);
        acrInitialize();

        // acces_dio init
        acd = new AccesDio();
        acd.init(config.getDioAddr(), config.getDioLevel());
        acd.dioConfig(config.getDioConf());

        // helios init
        hel = new Helios();
        hel.init(config.getAdAddr(), config.getAdLevel());
        hel.adConfig(3, true, false);
        hel.adSetChan(config.getAdTempChn());
    }

    /**
     * Return the blade set index.
     * @return index.
     */
    @Override
    public int getIndex() {
        return bladeIndex;
    }

    /**
     * Moves blade to relPosition.
     */
    @Override
    public void moveToPosition(float relPosition, float time) {
        // Moves by the difference between the target and current positions as an S-curve with no
        // flat part. Listeners receive the history whatever its status.
        MovementHistory history = this.moveH(MOV_TYP_SCURVE, config.position(relPosition) - getPosition(), time, 0.0f, config.getNumSamp());
        for (MovementHistoryListener l : new ArrayList<MovementHistoryListener>(mhListeners)) {
            l.movementHistoryFinalized(history);
        }
    }

    /**
     * Return current blade-position.
     * @return
     */
    @Override
    public float getCurrentPosition() {
        return config.relPosition(acr.getIntParm(6144));
    }

    /**
     * Return blade set configuration.
     * @return
     */
    @Override
    public BladeSetConfigurationDrvr getBladeSetConfiguration() {
        return config;
    }

    @Override
    public void addMovementHistoryListener(MovementHistoryListener l) {
        mhListeners.add(l);
    }

    @Override
    public void removeMovementHistoryListener(MovementHistoryListener l) {
        mhListeners.remove(l);
    }

    @Override
    public void addHallSensorListener(HallSensorListener l) {
        hsListeners.add(l);
    }

    @Override
    public void removeHallSensorListener(HallSensorListener l) {
        hsListeners.remove(l);
    }

    // * Command Methods *
    /**
     * Get and return current blade position in meters.
     * @return
     */
    public float getPosition() {
        return config.position(acr.getIntParm(6144));
    }

    /**
     * Turns on motor drive, overriding automatic power-on/off. Drive will stay
     * on until setDriveOff() is called.
     */
    public void setDriveOn() {
        // The drive must be switched on before driveOn is set, because enableDrive does nothing
        // while the override is on.
        enableDrive();
        driveOn = true;
    }

    /**
     * Turns off motor drive disabling override. Drive will turn off
     * automatically at end of next move.
     */
    public void setDriveOff() {
        // The flag must be cleared first, or disableDrive would skip the off command.
        driveOn = false;
        disableDrive();
    }

    /**
     * Enable drive; to be used in conjunction with later call to disableDrive()
     * to override automatic power-on/off.
     */
    public void enableDrive() {
        // While the override is on, both calls are no-ops, so moves leave the drive powered.
        if (!driveOn) {
            acr.sendStr("axis 0 drive on", 0);
        }
    }

    /**
     * Disable drive; should be preceded by call to enableDrive().
     */
    public void disableDrive() {
        if (!driveOn) {
            acr.sendStr("axis 0 drive off", 0);
        }
    }

    /**
     * Moves blade first towards the closed position, then back, recording
     * Hall sensor transitions at every step; moveStatus is called after every
     * step and if nonzero the motion is stopped immediately.
     * @param dist magnitude of distance over which to calibrate
     * @param step step size (absolute value)
     * @param time number of seconds each leg of the trip should take
     * @return calibration data
     */
    public BladeSetCalibration calibrate(float dist, float step, float time) {
        BladeSetCalibration calib = new BladeSetCalibration();

        // The first leg always heads from the open toward the closed position; the second returns.
        dist = Math.copySign(dist, config.getClosed() - config.getOpen());
        calibLeg(dist, step, time, calib);
        calibLeg(-dist, step, time, calib);

        return calib;
    }

    /**
     * More efficient version of calibrate() which sets up a controller program
     * (prog1) which captures and saves the encoder position at each Hall
     * sensor transition.
     * @param dist magnitude of distance over which to calibrate
     * @param time number of seconds each leg of the trip should take
     * @return calibration data
     */
    public BladeSetCalibration calibNew(float dist, float time) {
        BladeSetCalibration calib = new BladeSetCalibration();

        dist = Math.copySign(dist, config.getClosed() - config.getOpen());

        Hall hall = new Hall();
        hall.state = acd.dioInp(dioHPort);
        int capMode;

        acd.attachInt(1 << dioHPort, this, "readHallC", hall);
        // The starting capture mode and debug line level come from whether all eight Hall inputs
        // read 1.
        if (hall.state == 0xff) {
            acd.dioSetBit(dioOPort, dioOLine);
            capMode = 14;
        } else {
            acd.dioClrBit(dioOPort, dioOLine);
            capMode = 10;
        }

        acr.sendStr("prog1", 0);
        acr.sendStr("program", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(1)", 0);
        // Room for 100 captures, the same as the default Hall capacity.
        acr.sendStr("dim la0(100)", 0);	// capture 100 encoder values
        acr.sendStr("lv0 = 0", 0);		// capture index
        acr.sendStr("lv1 = " + capMode, 0);		// capture mode, toggled after each capture
        acr.sendStr("set 129", 0);		// signal program ready
        acr.sendStr("while (1 = 1)", 0);
        acr.sendStr("intcap axis0 (lv1)", 0);	// enable capture
        acr.sendStr("inh 777", 0);		// wait for capture complete
        acr.sendStr("la0(lv0) = p12292", 0);	// store captured encoder position
        acr.sendStr("lv0 = lv0 + 1", 0);
        // 24 - lv1 swaps 10 and 14, so each capture uses the other mode from the one before it.
        acr.sendStr("lv1 = 24 - lv1", 0);
        acr.sendStr("wend", 0);
        acr.sendStr("endp", 0);
        acr.sendStr("sys", 0);

        calibLegNew(dist, time, hall, calib);
        calibLegNew(-dist, time, hall, calib);

        acd.detachInt();
        acd.dioClrBit(dioOPort, dioOLine);

        return calib;
    }

    /**
     * Set most recent calibration data.
     * @param list
     */
    public void setCalib(BladeSetCalibration list) {
        calData = list;
    }

    /**
     * Return most recent calibration data.
     * @return
     */
    public BladeSetCalibration getCalib() {
        return calData;
    }

    /**
     * Move blade distance dist using an S-curve or trapezoidal velocity profile
     * depending on value of type, completing in nominal time time. Acceleration
     * profile parameter mvFract defines the S-curve flat fraction or trapezoid
     * plateau fraction. Returns blade status code detailed in moveStatus()
     * comments.
     * @param type profile type; see MOV_TYP_ constants above
     * @param dist distance to move (m)
     * @param time nominal time to move (s)
     * @param mvFract defines S-curve flat fraction or trapezoid plateau
     * fraction
     * @return status of move, see moveStatus() comments
     */
    public int move(int type, float dist, float time, float mvFract) {

        // A zero distance returns success without sending anything to the controller.
        if (dist == 0.0f) {
            return 0;
        }
        configMove(type, dist, time, mvFract);
        acr.sendStr("axis0 jog inc " + config.motorDistance(dist), 0);
        acr.sendStr("inh -792", 0);

        // The drive is switched off before the status is read unless the override is on.
        disableDrive();
        return moveStatus();
    }

    /**
     * Move commanded amount along requested profile, collecting the requested
     * controller parameters in a SampData object time history. Returns
     * filled-in object.
     * <p>
     * Notes:
     * <ol>
     * <li>Examine status member of returned SampData object and don't expect any
     * further data if nonzero.</li>
     * <li>If the time parameter (6916) is among the sampled integer parameters,
     * its values are made relative to the start time and also stored in the
     * Sample time field.</li>
     * </ol>
     * @param type profile type code (see constant definitions)
     * @param dist distance to move (m)
     * @param time nominal time to move (s)
     * @param mvFract acceleration profile parameter (0 to 0.9)
     * @param nSamp number of samples desired
     * @param iParms indices of controller integer parameters to save, in order
     * @param fParms indices of controller floating point parameters to save,
     * in order
     * @return time history object
     */
    public SampData moveD(int type, float dist, float time,
            float mvFract, int nSamp, int[] iParms, int[] fParms) {
        int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);

        SampData data = new SampData();
        // save start time and position info
        data.startPosn = getPosition();
        data.startTime = runMove(nsamp <= 0, null);
        data.endTime = System.currentTimeMillis();
        data.endPosn = getPosition();

        if (nsamp <= 0) {
            data.status = -nsamp;
            return data;
        }

        int[][] iVals = new int[iParms.length][nsamp];
        float[][] fVals = new float[fParms.length][nsamp];
        int[] time0 = new int[1];

        // load sampled parameter array values and start time from Acr150
        int tsamp = acr.getVars(0, 0, 1, time0);
        for (int j = 0; j < iParms.length; j++) {
            tsamp += acr.getVars(0, j, 0, nsamp, iVals[j]);
        }
        for (int j = 0; j < fParms.length; j++) {
            tsamp += acr.getVars(0, j, 0, nsamp, fVals[j]);
        }
        // if didn't get everything don't continue
        if (tsamp != nsamp * (iParms.length + fParms.length) + 1) {
            data.status = MovementStatus.STS_MSSG_PGM_VBLES;
            return data;
        }

        data.status = moveStatus();

        // If 6916 is listed more than once, the last occurrence is used as the time column.
        int tIndx = -1;
        for (int j = 0; j < iParms.length; j++) {
            if (iParms[j] == 6916) {
                tIndx = j;
            }
        }

        for (int j = 0; j < nsamp; j++) {
            Sample sItem = new Sample();
            sItem.time = 0;
            // values of the time parameter are stored relative to the start time
            sItem.iVals = new int[iParms.length];
            for (int k = 0; k < iParms.length; k++) {
                sItem.iVals[k] = iVals[k][j];
                if (k == tIndx) {
                    sItem.iVals[k] -= time0[0];
                    // Time offsets are in ms, so Sample.time is in microseconds, the unit used by
                    // moveH.
                    sItem.time = 1000 * sItem.iVals[k];
                }
            }
            sItem.fVals = new float[fParms.length];
            for (int k = 0; k < fParms.length; k++) {
                sItem.fVals[k] = fVals[k][j];
            }
            data.sList.add(sItem);
        }
        return data;
    }

    /**
     * Move commanded amount along requested profile as in moveD, sampling
     * time, position and move status in the controller, and recording Hall
     * sensor transitions via Acces DIO interrupts. Hall transition positions
     * are taken from the calibration data.
     * <p>
     * Notes:
     * <ol>
     * <li>Examine status member of returned MovementHistory object and don't
     * expect any further data if nonzero.</li>
     * <li>Times are in microseconds.</li>
     * </ol>
     * @param type profile type code (see constant definitions)
     * @param dist distance to move (m)
     * @param time nominal time to move (s)
     * @param mvFract acceleration profile parameter (0 to 0.9)
     * @param nSamp number of samples desired
     * @return movement history object
     */
    public MovementHistory moveH(int type, float dist, float time,
            float mvFract, int nSamp) {
        Hall hall = new Hall();

        hall.state = acd.dioInp(dioHPort);
        // The state is read before the interrupt is attached so the first transition is compared
        // with the pre-move state.
        acd.attachInt(1 << dioHPort, this, "readHallM", hall);

        // list of data to be sampled by the controller: time, position and move status
        int[] iParms = {6916, 6144, 4120};
        int[] fParms = new int[0];
        int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);

        MovementHistoryImpl data = new MovementHistoryImpl();
        data.setBladeSetIndex(bladeIndex);
        data.setStartPosition(getPosition());
        // A start time in ms is scaled to microseconds. Negative nsamp codes are still returned
        // with this start time and the positions.
        long sTime = 1000L * runMove(nsamp <= 0, hall);  // micro second precision
        data.setStartTime(sTime);
        data.setEndTime(1000L * System.currentTimeMillis());
        data.setEndPosition(getPosition());
        // Detached only after the end position is read, so transitions up to the end of the move
        // are counted.
        acd.detachInt();

        if (nsamp <= 0) {
            data.setStatus(-nsamp);
            return data;
        }

        // load sampled parameter array values from Acr150 and store in our data object
        List<BladePosition> pList = data.getMovementProfile();
        int status = getPositionData(sTime, nsamp, pList);
        if (status == MovementStatus.STS_NORMAL) {
            status = moveStatus();
        }
        data.setStatus(status);

        // skip over calibration data belonging to positions that the move never got to
        float posn = pList.isEmpty() ? 0.f : pList.get(0).getPosition();
        boolean reverse = dist < 0.0f;
        ArrayList<BladeSetCalibration.Item> cList = config.getCalibration().getData();
        int cIndex;
        // Calibration items must be in travel order, as calibrate produces them: one leg, then the
        // reverse leg. This finds the first item with the same direction as this move that lies
        // beyond the starting position. If none is found, every transition below gets position 0.
        for (cIndex = 0; cIndex < cList.size(); cIndex++) {
            BladeSetCalibration.Item cItem = cList.get(cIndex);
            // The negated XOR is true only when the item's direction equals this move's direction.
            if (!(cItem.isReverse() ^ reverse)
                    && (reverse && cItem.getPosition() < posn || !reverse && cItem.getPosition() > posn)) {
                break;
            }
        }

        List<HallTransition> hList = data.getHallTransitions();

        // The interrupt handlers keep counting after the array is full, so a count above capacity
        // means transitions were lost. Status 8 is set only if nothing worse was already reported.
        // The count is clamped so the loop stays inside the array.
        if (hall.count > hall.data.length) {
            if (status == MovementStatus.STS_NORMAL) {
                data.setStatus(MovementStatus.STS_EXCESS_HALL_TRAN);
            }
            hall.count = hall.data.length;
        }

        // loop over hall transitions, matching each with the next calibration item for the same sensor and state
        for (int j = 0; j < hall.count; j++) {
            HallTransitionImpl hItem = new HallTransitionImpl();
            HallItem item = hall.data[j];
            posn = 0.f;

            // cIndex only moves forward. Items for other sensors or states are passed over, and a
            // transition with no matching item left gets position 0.
            while (cIndex < cList.size()) {
                BladeSetCalibration.Item cItem = cList.get(cIndex++);
                if (cItem.getSensor() == item.sensor && cItem.isOpen() == item.open) {
                    posn = cItem.getPosition();
                    break;
                }
            }

            hItem.setTransitionTime(item.time / 1000L + hall.startTime);
            hItem.setSensorId(item.sensor);
            hItem.setOpen(item.open);
            hItem.setReverse(dist < 0.0f);
            hItem.setPosition(posn);
            hItem.setRelPosition(config.relPosition(posn));
            hList.add(hItem);
        }

        return data;
    }

    /**
     * Move commanded amount along requested profile as in moveH, but without
     * recording Hall sensor transitions.
     * @param type profile type code (see constant definitions)
     * @param dist distance to move (m)
     * @param time nominal time to move (s)
     * @param mvFract acceleration profile parameter (0 to 0.9)
     * @param nSamp number of samples desired
     * @return movement history object
     */
    public MovementHistory moveP(int type, float dist, float time,
            float mvFract, int nSamp) {
        // list of data to be sampled by the controller: time, position and move status
        int[] iParms = {6916, 6144, 4120};
        int[] fParms = new int[0];
        int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);

        MovementHistoryImpl data = new MovementHistoryImpl();
        data.setBladeSetIndex(bladeIndex);
        data.setStartPosition(getPosition());
        long sTime = 1000L * runMove(nsamp <= 0, null);  // micro second precision
        data.setStartTime(sTime);
        data.setEndTime(1000L * System.currentTimeMillis());
        data.setEndPosition(getPosition());

        if (nsamp <= 0) {
            data.setStatus(-nsamp);
            return data;
        }

        int status = getPositionData(sTime, nsamp, data.getMovementProfile());
        if (status == MovementStatus.STS_NORMAL) {
            status = moveStatus();
        }
        data.setStatus(status);

        return data;
    }

    /**
     * Carry out a homing move. The direction and final positioning mode are
     * determined by the options argument. Returns 0 for success, non-zero for
     * failure.
     * @param optns home options (see constant definitions)
     * @param vel speed in m/s
     * @return status
     */
    public int home(int optns, float vel) {
        // Example: vel = 0.05 m/s gives a final homing speed of 0.005 m/s and an acceleration of
        // 0.5 m/s², with jerk 0.
        float fvel = vel / 10.0f;
        float acc = 10.0f * vel;
        float jrk = 0.0f;

        acr.setFloatParm(12375, config.ppu());
        acr.setFloatParm(12348, vel);
        acr.setFloatParm(12349, acc);
        acr.setFloatParm(12350, acc);
        acr.setFloatParm(12351, jrk);

        // set homing final velocity and homing mode bits
        acr.sendStr("axis0 jog homvf " + fvel, 0);
        acr.setBit(16152);
        acr.clearBit(16153);
        // When HOM_OPT_PFINAL is set, bit 16154 is cleared; otherwise it is set.
        if ((optns & HOM_OPT_PFINAL) != 0) {
            acr.clearBit(16154);
        } else {
            acr.setBit(16154);
        }

        enableDrive();
        int status = 0;

        acr.sendStr("axis0 jog home " + ((optns & HOM_OPT_NDIRN) != 0 ? -1 : 1), 0);

        // wait for stop condition and check for errors
        while (true) {
            acr.sendStr("inh -792", 0);
            if (acr.getBit(16134) != 0) {
                break;
            }
            if (acr.getBit(16135) != 0) {
                status = -1;
                break;
            }
        }

        disableDrive();
        return status;
    }

    // * Query methods *
    /**
     * Return blade set configuration object.
     * @return blade set configuration object
     */
    public BladeSetConfigurationDrvr getConfig() {
        return config;
    }

    /**
     * Return AccesDio object reference.
     * @return AccesDio object
     */
    public AccesDio getAcces() {
        return acd;
    }

    /**
     * Return Helios object reference.
     * @return Helios object
     */
    public Helios getHelios() {
        return hel;
    }

    /**
     * Return AcrComm object reference.
     * @return AcrComm object
     */
    public AcrComm getComm() {
        return acr;
    }

    /**
     * Return 0 if everything is OK, otherwise numeric movement status code.
     * <pre>
     * 0:  Move OK
     * 1-6: Move stopped by a controller condition
     * 7:  Didn't get all the parameter data we expected
     * 8:  More hall sensor items returned than had space for
     * 9:  Number of captured positions differs from number of hall transitions
     * 10: Requested sample data too large
     * 11: Couldn't load all sample parameters into user parameter array
     * </pre>
     * @return movement status code
     */
    public int moveStatus() {
        // Bits are tested in a fixed order, so when several conditions are set the earliest test
        // decides the code. When bit 522 is clear, the result is always 0 whatever the other bits
        // say.
        if (acr.getBit(522) == 0) {
            return MovementStatus.STS_NORMAL;		// everything OK
        }
        if (acr.getBit(8479) != 0) {
            return MovementStatus.STS_EXCS_POSN_ERROR;
        }
        if (acr.getBit(16132) != 0) {
            return MovementStatus.STS_POS_EOT_LIMIT;
        }
        if (acr.getBit(16133) != 0) {
            return MovementStatus.STS_NEG_EOT_LIMIT;
        }
        if (acr.getBit(16140) != 0) {
            return MovementStatus.STS_POS_SOFT_LIMIT;
        }
        if (acr.getBit(16141) != 0) {
            return MovementStatus.STS_NEG_SOFT_LIMIT;
        }
        return MovementStatus.STS_UNKN_MOVE_TRUNC;
    }

    /**
     * Read drive temperature in Celsius.
     * @return drive temperature in Celsius
     */
    public float getDriveTemperature() {
        return acr.getFloatParm(28743);
    }

    /**
     * Read ambient temperature in Celsius.
     * @return ambient temperature in Celsius
     */
    public float getAmbientTemperature() {
        // 100 °C per volt. For example, a reading of 0.25 V gives 25 °C.
        return 100.0f * hel.adCountToVolts(hel.adSample());
    }

    private void calibLeg(float dist, float step, float time, BladeSetCalibration calib) {
        // The move is sized for one step, so each jog below takes the nominal time.
        configMove(MOV_TYP_SCURVE, step, time, 0.0f);
        step = Math.copySign(step, dist);
        String stepCmnd = "axis0 jog inc (" + config.motorDistance(step) + ")";
        int oldVal = acd.dioInp(dioHPort);
        int value, chan, sensor;
        int index = 0;
        int oldSensor = -1;
        int status = MovementStatus.STS_NORMAL;
        boolean open, reverse = dist < 0.0f;
        float endPosition, position = getPosition();
        endPosition = position + dist;

        ArrayList<BladeSetCalibration.Item> cList = calib.getData();
        // Relational operators bind tighter than ^. Forward legs step while position <
        // endPosition, and reverse legs while position >= endPosition.
        while (reverse ^ position - endPosition < 0.0f) {
            acr.sendStr(stepCmnd, 0);
            acr.sendStr("inh -792", 0);

            position = getPosition();

            value = acd.dioInp(dioHPort);
            chan = oldVal ^ value;
            if (chan != 0) {
                oldVal = value;
                open = (chan & oldVal) != 0;
                sensor = Integer.numberOfTrailingZeros(chan);
                if (sensor != oldSensor) {
                    index = 0;
                    oldSensor = sensor;
                } else if (!open) {
                    index++;
                }
                cList.add(new BladeSetCalibration.Item(sensor, index, position, open, reverse));
            }

            if ((status = moveStatus()) != MovementStatus.STS_NORMAL) {
                break;
            }
        }
        disableDrive();
        // Only the first nonzero status is kept, so the second leg cannot hide a failure in the
        // first.
        if (calib.getStatus() == MovementStatus.STS_NORMAL) {
            calib.setStatus(status);
        }
    }

    private void calibLegNew(float dist, float time, Hall hall, BladeSetCalibration calib) {
        hall.count = 0;    // dispose of any readings from before start of this sweep

        configMove(MOV_TYP_SCURVE, dist, time, 0.0f);
        // Cleared so that "inh 129" waits for PROGRAM1 of this sweep to signal ready before the
        // move is issued.
        acr.clearBit(129);

        acr.sendStr("run prog1", 0);
        acr.sendStr("inh 129", 0);

        acr.sendStr("axis0 jog inc " + config.motorDistance(dist), 0);
        acr.sendStr("inh -792", 0);
        int status = moveStatus();
        disableDrive();

        acr.sendStr("halt prog1", 0);
        acr.sendStr("intcap axis0 off", 0);	// disable capture
        int[] count = new int[1];
        acr.getVars(1, 0, 1, count);
        int[] posns = new int[count[0]];
        int nsamp = acr.getVars(1, 0, 0, count[0], posns);
        // A short read replaces any earlier calibration status with 7 and adds no items for this
        // leg.
        if (nsamp != count[0]) {
            calib.setStatus(MovementStatus.STS_MSSG_PGM_VBLES);
            return;
        }

        if (hall.count > hall.data.length) {
            if (status == MovementStatus.STS_NORMAL) {
                status = MovementStatus.STS_EXCESS_HALL_TRAN;
            }
            hall.count = hall.data.length;
        }

        // Captured positions are paired with Hall transitions by order, so the count is cut to the
        // shorter list to keep posns[j] in range. Extra captures are ignored.
        if (nsamp != hall.count) {
            if (status == MovementStatus.STS_NORMAL) {
                status = MovementStatus.STS_UNEQL_HALL_TRAN;
            }
            if (nsamp < hall.count) {
                hall.count = nsamp;
            }
        }

        int index = 0, oldSensor = -1;
        boolean reverse = dist < 0.0f;
        ArrayList<BladeSetCalibration.Item> cList = calib.getData();

        for (int j = 0; j < hall.count; j++) {
            HallItem item = hall.data[j];
            // index counts closings per sensor run. For example, sensor 3 going open, closed, open
            // gives indices 0, 1, 1. A new sensor restarts at 0.
            if (item.sensor != oldSensor) {
                index = 0;
                oldSensor = item.sensor;
            } else if (!item.open) {
                index++;
            }
            cList.add(new BladeSetCalibration.Item(item.sensor, index, config.position(posns[j]), item.open, reverse));
        }

        if (calib.getStatus() == MovementStatus.STS_NORMAL) {
            calib.setStatus(status);
        }
    }

    private int getPositionData(long sTime, int nsamp, List<BladePosition> pList) {
        // returns status 7 without adding any positions if not all sampled data could be read
        int[] times = new int[nsamp];
        int[] posns = new int[nsamp];
        int[] flags = new int[nsamp];
        int[] time0 = new int[1];

        // load sampled parameter array values and start time from Acr150
        int tsamp = acr.getVars(0, 0, 1, time0);
        tsamp += acr.getVars(0, 0, 0, nsamp, times);
        tsamp += acr.getVars(0, 1, 0, nsamp, posns);
        tsamp += acr.getVars(0, 2, 0, nsamp, flags);

        // One start time plus three arrays of nsamp values. For nsamp = 105 that is 316.
        if (tsamp != 3 * nsamp + 1) {
            return MovementStatus.STS_MSSG_PGM_VBLES;
        }

        for (int j = 0; j < nsamp; j++) {
            BladePositionImpl pItem = new BladePositionImpl();
            // Controller times are in ms, so the difference is scaled by 1000 to add to the
            // microsecond start time.
            pItem.setTime(sTime + 1000 * (times[j] - time0[0]));
            float posn = config.position(posns[j]);
            pItem.setPosition(posn);
            pItem.setRelPosition(config.relPosition(posn));
            pList.add(pItem);
            // stop after the first sample taken once the move has ended
            if ((flags[j] & 0x1000000) == 0) {
                break;
            }
        }

        return MovementStatus.STS_NORMAL;
    }

    private void readHallC(int value, Object parm) {
        Hall hall = (Hall) parm;
        int sensor;
        int state = acd.dioInp(dioHPort);
        sensor = state ^ hall.state;
        if (sensor == 0) {
            return;
        }
        hall.state = state;

        // Same rule as readHallM. The debug output line also follows the open state of each
        // recorded transition.
        if (hall.count < hall.data.length) {
            HallItem item = hall.data[hall.count];
            boolean open = (sensor & state) != 0;
            if (open) {
                acd.dioSetBit(dioOPort, dioOLine);
            } else {
                acd.dioClrBit(dioOPort, dioOLine);
            }
            item.time = System.nanoTime();
            item.sensor = Integer.numberOfTrailingZeros(sensor);
            item.open = open;
        }
        hall.count++;
    }

    private void readHallM(int value, Object parm) {
        Hall hall = (Hall) parm;
        int sensor;
        int state = acd.dioInp(dioHPort);
        // The XOR of the new and previous port states has a bit set for each sensor that changed.
        // Zero means the interrupt brought no change and nothing is recorded.
        sensor = state ^ hall.state;
        if (sensor == 0) {
            return;
        }
        hall.state = state;

        if (hall.count < hall.data.length) {
            HallItem item = hall.data[hall.count];
            item.time = System.nanoTime();
            // Only the lowest changed bit is recorded, though hall.state takes all changes. open
            // is true when that bit is now 1.
            item.sensor = Integer.numberOfTrailingZeros(sensor);
            item.open = (sensor & state) != 0;
        }
        hall.count++;
    }

    /**
     * Example with dist = 0.1 m, time = 1 s and mvFract = 0.5: vel = 0.2 / 1.5 = 0.133 m/s and acc
     * = 0.4 / 0.75 = 0.533 m/s². For an S-curve acc becomes 1.067 and jrk = 1.138 / 0.133 = 8.53.
     * dist must be nonzero and time positive.
     */
    private void configMove(int type, float dist, float time, float mvFract) {
        float vel, acc, jrk = 0.0f;

        if (mvFract < 0.0f) {
            mvFract = 0.0f;
        } else if (mvFract > 0.9f) {
            mvFract = 0.9f;
        }

        vel = Math.abs((2.0f * dist) / ((1 + mvFract) * time));
        acc = Math.abs((4.0f * dist) / ((1 - mvFract * mvFract) * time * time));
        if (type == MOV_TYP_SCURVE) {
            acc *= 2.0f;
            jrk = acc * acc / vel;
        }

        acr.setFloatParm(12375, config.ppu());
        // acc is written to both 12349 and 12350.
        acr.setFloatParm(12348, vel);
        acr.setFloatParm(12349, acc);
        acr.setFloatParm(12350, acc);
        acr.setFloatParm(12351, jrk);

        enableDrive();
    }

    /**
     * Loads the move settings and starts PROGRAM0. Returns the sample count, 0 when dist is 0, or
     * -10 or -11 on failure. Callers treat any value <= 0 as "no move ran" and use its negation as
     * the status.
     */
    private int initMove(int type, float dist, float time,
            float mvFract, int nSamp, int[] iParms, int[] fParms) {
        double[] parms = new double[BladeSetDrvr.P_PARMS + iParms.length + fParms.length];
        float vel, acc, jrk = 0.0f;

        // Returning before any division also keeps vel from being 0, which would make jrk = acc *
        // acc / vel undefined.
        if (dist == 0.0f) {
            return 0;
        }
        parms[BladeSetDrvr.P_DRVON] = (driveOn ? 1.0 : 0.0);
        parms[BladeSetDrvr.P_DIST] = config.motorDistance(dist);
        if (mvFract < 0.0f) {
            mvFract = 0.0f;
        } else if (mvFract > 0.9f) {
            mvFract = 0.9f;
        }

        vel = Math.abs((2.0f * dist) / ((1 + mvFract) * time));
        acc = Math.abs((4.0f * dist) / ((1 - mvFract * mvFract) * time * time));
        if (type == MOV_TYP_SCURVE) {
            acc *= 2.0f;
            jrk = acc * acc / vel;
        }

        if (nSamp > 0) {
            // Sample period in ms and count with 5 spare samples. For example time = 1.0 s and
            // nSamp = 100 give a period of 10 ms and a count of floor(100 + 5) = 105.
            parms[BladeSetDrvr.P_SMPTM] = Math.floor(1000.0f * time / nSamp);
            parms[BladeSetDrvr.P_SMPCT] = Math.floor(1.0e3f * time / (parms[P_SMPTM]) + 5);
        } else {
            parms[P_SMPTM] = 1.0;
            parms[P_SMPCT] = 1.0;
        }
        parms[BladeSetDrvr.P_NIPRM] = iParms.length;
        parms[BladeSetDrvr.P_NFPRM] = fParms.length;
        for (int j = 0; j < iParms.length; j++) {
            parms[P_PARMS + j] = iParms[j];
        }
        for (int j = 0; j < fParms.length; j++) {
            parms[P_PARMS + iParms.length + j] = fParms[j];
        }

        // make sure we can put together a data array of the requested size (this is not exact)
        int nWord = 13 + ((int) parms[P_SMPCT] + 2) * (iParms.length + fParms.length);
        // With 105 samples and 3 integer parameters, nWord = 13 + 107 * 3 = 334, within the 1024
        // limit.
        if (nWord > 1024) {
            return -MovementStatus.STS_INSUFF_VBLE_MEM;
        }

        acr.setFloatParm(12375, config.ppu());
        acr.setFloatParm(12348, vel);
        acr.setFloatParm(12349, acc);
        acr.setFloatParm(12350, acc);
        acr.setFloatParm(12351, jrk);

        // load move parameters into the user parameter array, where PROGRAM0 reads them
        int count = acr.setUserParms(0, parms, parms.length);
        // A partial load would leave PROGRAM0 reading stale parameters, so the move is not
        // started.
        if (count < parms.length) {
            return -MovementStatus.STS_INSUFF_USER_PARM;
        }

        // Bit 128 is cleared first so that the wait below sees the ready signal from this run, not
        // one left over from an earlier move.
        acr.clearBit(128);
        acr.sendStr("run prog0", 0);
        acr.sendStr("inh 128", 0);	// wait for PROGRAM0 to be ready
        sleep(0.1f);
        return (int) parms[P_SMPCT];
    }

    /**
     * Returns the wall-clock start time in milliseconds, taken before any waiting. The debug
     * output line is held high for the whole move.
     */
    private long runMove(boolean dummy, Hall hall) {
        long sTime = System.currentTimeMillis();
        if (hall != null) {
            // Offset in microseconds between wall-clock time and System.nanoTime() at move start.
            // Adding it to a HallItem time divided by 1000 gives an epoch time in microseconds,
            // the same scale as the move start time in moveH.
            hall.startTime = 1000L * sTime - (System.nanoTime() / 1000L);
        }
        // When initMove returned 0 or a negative code, PROGRAM0 was never started, so waiting on
        // its bits below would never finish; only the start time is returned.
        if (dummy) {
            return sTime;
        }

        acd.dioSetBit(dioOPort, dioOLine);
        // Waits for bit 792 to be set (motion has begun), then for it to clear (motion over), then
        // for bit 104 to clear, which PROGRAM0 waits on after sampling.
        acr.sendStr("inh 792", 0);
        acr.sendStr("inh -792", 0);

        acr.sendStr("inh -104", 0);
        acd.dioClrBit(dioOPort, dioOLine);

        return sTime;
    }

    private void acrInitialize() {
        // link up axis0, reset Acr150 controller, initializations
        acr.sendStr("prog0", 0);
        acr.sendStr("attach axis0 enc0 dac0 enc0", 0);	// Axis0 links with encoder 0 & DAC 0
        acr.sendStr("attach master0", 0);
        acr.sendStr("attach slave0 axis0 \"x\"", 0);
        acr.sendStr("sys", 0);

        acr.sendStr("halt all", 0);
        acr.sendStr("new all", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim def(10)", 0);

        acr.sendStr("dim p(256)", 0);
        acr.sendStr("dim prog0(32768)", 0);
        acr.sendStr("dim prog1(8192)", 0);
        acr.sendStr("dim prog2(8192)", 0);
        acr.sendStr("dim prog3(8192)", 0);
        acr.sendStr("axis0 drive off", 0);

        acr.setFloatParm(12375, config.ppu());
        acr.sendStr("axis0 hldec 50000", 0);

        // add soft limits
        acr.sendStr("axis0 slm (" + config.posSoftLimit() + "," + config.negSoftLimit() + ")", 0);
        acr.sendStr("axis0 sldec 50000", 0);
        acr.setBit(16148);
        acr.setBit(16149);

        acr.setBit(16150);
        acr.setBit(16151);

        acr.clearBit(16146);
        acr.clearBit(16144);
        acr.clearBit(16145);

        acr.clearBit(522);

        // set default gains
        acr.setFloatParm(12304, (float) 0.04);
        acr.setFloatParm(12305, (float) 0.0003);
        acr.setFloatParm(12308, (float) 0.001);

        acr.sendStr("axis0 on", 0);
        acr.setFloatParm(12328, TORQUE_LIM);	// set torque limits
        acr.setFloatParm(12329, -TORQUE_LIM);

        // move program: sample the parameters listed in the user parameter array during the move
        acr.sendStr("prog0", 0);
        acr.sendStr("program", 0);	// start inputting program 0
        acr.sendStr("clear", 0);	// clear any existing program
        acr.sendStr("samp clear", 0);	// clear any existing sample settings
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(p" + P_NIPRM + ")", 0);
        acr.sendStr("dim sa(p" + P_NFPRM + ")", 0);

        acr.sendStr("for lv0 = 0 to (p" + P_NIPRM + " - 1) step 1", 0);
        acr.sendStr("dim la(lv0)(p" + P_SMPCT + ")", 0);	// one sample array per integer parameter
        acr.sendStr("samp(lv0) base la(lv0)", 0);
        // The literal 6 is the user-parameter index where initMove writes the parameter numbers to
        // sample, and must stay equal to P_PARMS.
        acr.sendStr("samp(lv0) src p(p(lv0 + 6))", 0);
        acr.sendStr("next", 0);

        acr.sendStr("for lv0 = 0 to (p" + P_NFPRM + " - 1) step 1", 0);
        acr.sendStr("dim sa(lv0)(p" + P_SMPCT + ")", 0);	// one sample array per floating parameter
        acr.sendStr("samp(lv0 + p" + P_NIPRM + ") base sa(lv0)", 0);
        // Float channels are numbered after the integer ones, and their parameter numbers sit
        // after the integer ones in the user array, matching the layout built in initMove.
        acr.sendStr("samp(lv0 + p" + P_NIPRM + ") src p(p(lv0 + p" + P_NIPRM + " + 6))", 0);
        acr.sendStr("next", 0);

        acr.sendStr("clr 106", 0);
        acr.sendStr("samp trg 792", 0);	// sampling triggered by axis motion
        acr.sendStr("p6915 = p" + P_SMPTM, 0);	// set sample period
        // The drive is switched by the program only when the driveOn override was off at load
        // time, mirroring enableDrive and disableDrive.
        acr.sendStr("if (p" + P_DRVON + " = 0) then axis0 drive on", 0);
        acr.sendStr("dwl 0.1", 0);
        acr.sendStr("set 128", 0);	// signal program ready
        acr.sendStr("intcap axis0 10", 0);	// enable position capture
        // After signalling ready, PROGRAM0 holds until a position capture fires, then records time
        // and position and issues the move itself.
        acr.sendStr("inh 777", 0);		// wait for capture

        acr.sendStr("lv0 = p6916", 0);	// save time into lv0
        acr.sendStr("lv1 = p6144", 0);	// and encoder position into lv1
        acr.sendStr("set 104", 0);		// begin sampling
        acr.sendStr("axis0 jog inc (p" + P_DIST + ")", 0);
        acr.sendStr("inh -792", 0);  	// wait for move to finish
        acr.sendStr("lv2 = p6144", 0);	// grab encoder position at end of move
        acr.sendStr("inh -104", 0);	// then wait for sampling to finish
        acr.sendStr("if (p" + P_DRVON + " = 0) then axis0 drive off", 0);
        acr.sendStr("endp", 0);   		// end of PROGRAM0
        acr.sendStr("sys", 0);
    }

    // suspend execution to allow controller time to do something
    private void sleep(float secs) {
        long nsecs = (long) (1.0e9f * secs);
        try {
            // Splits nanoseconds into whole ms and a remainder. For example, 0.1 s gives 100 ms
            // and 0 ns. An interrupt ends the wait early and is otherwise ignored.
            Thread.sleep(nsecs / 1000000L, (int) (nsecs % 1000000L));
        } catch (InterruptedException e) {
        }
    }

    // user parameter array indices
    private static final int P_DRVON = 0;
    private static final int P_DIST = 1;
    private static final int P_SMPTM = 2;
    private static final int P_SMPCT = 3;
    private static final int P_NIPRM = 4;
    private static final int P_NFPRM = 5;
    private static final int P_PARMS = 6;

    // controller program numbers
    private static final int MOVE_PROG = 0;
    private static final int CAL_PROG = 1;
    private static final int TEST_PROG = 2;
    private static final int TEMP_PROG = 3;
}
