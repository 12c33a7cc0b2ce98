package org.galvirio.ccs.subsystems.shutter.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.subsystems.shutter.driver.BladeSetCalibration.Item;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSetConfiguration;

/**
 * Fixed per-blade-set geometry and I/O settings chosen by setIndex(), plus Hall calibration read
 * from a per-index file.
 */
public class BladeSetConfigurationDrvr implements BladeSetConfiguration {

    /**
     * Soft limits sit 5% of full travel beyond the open and closed ends.
     */
    private static final float POS_SOFT_LIM = 1.05f;
    private static final float NEG_SOFT_LIM = -0.05f;
    int index;
    String node;
    /**
     * ppMm is encoder pulses per millimetre, and its sign gives the motor direction. Positions are
     * in millimetres.
     */
    float ppMm, homePosn, openPosn, clsdPosn;
    int numSamp;
    float moveTime;
    int dioAddr, dioLevel, dioConf;
    int dioHPort, dioOPort, dioOLine, dioIPort, dioILine;
    int adAddr, adLevel, adTempChn;
    BladeSetCalibration calib = new BladeSetCalibration();
    /**
     * Indexed by blade set index, so only 0 and 1 have a file.
     */
    private static final String[] CALIB_FILE = {
        "Calibration_0.dat", "Calibration_1.dat"
    };
    private static final PrintStream out = System.out;

    @Override
    public void setIndex(int index) {
        // Any index other than 0 gets the set-1 parameters, but readCalibration() then throws for
        // indices outside 0 and 1.
        this.index = index;
        // Motor parameters
        if (index == 0) {
            node = "192.168.100.1";
            ppMm = -49.3504f;
            homePosn = 0.0f;		// 0 mm from open
            openPosn = 0.0f;		// 0 mm from open
            clsdPosn = 760.0f;		// 760 mm from open
            moveTime = 1.0f;		// 1 s
            numSamp = 100;			// 100 samples
            dioAddr = 0x340;
            dioLevel = 6;
            dioConf = 0x7;
            dioHPort = 0x0;
            dioIPort = 0x2;
            dioILine = 0x0;
            dioOPort = 0x2;
            dioOLine = 0x4;
            adAddr = 0x280;
            adLevel = 5;
            adTempChn = 0;
        } else {
            node = "192.168.100.2";
            // Set 1 mirrors set 0: the pulse sign is opposite and the open and closed ends are
            // swapped.
            ppMm = 49.3504f;
            homePosn = 760.0f;		// 760 mm from open
            openPosn = 760.0f;		// 760 mm from open
            clsdPosn = 0.0f;		// 0 mm from open
            moveTime = 1.0f;		// 1 s
            numSamp = 100;			// 100 samples
            dioAddr = 0x360;
            dioLevel = 7;
            dioConf = 0x7;
            dioHPort = 0x0;
            dioIPort = 0x2;
            dioILine = 0x0;
            dioOPort = 0x2;
            dioOLine = 0x4;
            adAddr = 0x290;
            adLevel = 10;
            adTempChn = 0;
        }
        // This runs on every index change; if the file cannot be opened, the previous calibration
        // stays in place.
        readCalibration();
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setCalibration(BladeSetCalibration calib) {
        this.calib = calib;
    }

    public BladeSetCalibration getCalibration() {
        return calib;
    }

    public String getNode() {
        return node;
    }

    public float getPpMm() {
        return ppMm;
    }

    public float getHome() {
        return homePosn;
    }

    public float getOpen() {
        return openPosn;
    }

    public float getClosed() {
        return clsdPosn;
    }

    public float getMoveTime() {
        return moveTime;
    }

    public int getNumSamp() {
        return numSamp;
    }

    public int getDioAddr() {
        return dioAddr;
    }

    public int getDioLevel() {
        return dioLevel;
    }

    public int getDioConf() {
        return dioConf;
    }

    public int getDioHPort() {
        return dioHPort;
    }

    public int getDioIPort() {
        return dioIPort;
    }

    public int getDioILine() {
        return dioILine;
    }

    public int getDioOPort() {
        return dioOPort;
    }

    public int getDioOLine() {
        return dioOLine;
    }

    public int getAdAddr() {
        return adAddr;
    }

    public int getAdLevel() {
        return adLevel;
    }

    public int getAdTempChn() {
        return adTempChn;
    }

    /**
     * Pulses per millimetre as a magnitude, with the direction dropped.
     */
    public float ppu() {
        return Math.abs(ppMm);
    }

    /**
     * Converts a distance into motor direction; for example, 10 mm gives -10 on set 0 and 10 on
     * set 1.
     */
    public float motorDistance(float dist) {
        return Math.signum(ppMm) * dist;
    }

    /**
     * Converts an encoder count to millimetres: on set 1, 4935 pulses gives 760 + 100 = 860.
     */
    public float position(int encoder) {
        return homePosn + encoder / ppMm;
    }

    /**
     * 0 is open and 1 is closed; set 1 at 0.5 gives 380 mm.
     */
    public float position(float relPosition) {
        return openPosn
                + relPosition * (clsdPosn - openPosn);
    }

    public float relPosition(int encoder) {
        return (encoder / ppMm + homePosn - openPosn)
                / (clsdPosn - openPosn);
    }

    /**
     * Inverse of position(float): set 1 at 380 mm gives 0.5.
     */
    public float relPosition(float position) {
        return (position - openPosn) / (clsdPosn - openPosn);
    }

    public float posSoftLimit() {
        // For both sets reach is -760, giving +38 here and -798 from negSoftLimit(), that is, 5%
        // past each end in motor direction.
        float reach = Math.signum(ppMm) * (clsdPosn - openPosn);
        return (reach > 0 ? POS_SOFT_LIM : NEG_SOFT_LIM) * reach;
    }

    public float negSoftLimit() {
        float reach = Math.signum(ppMm) * (clsdPosn - openPosn);
        return (reach > 0 ? NEG_SOFT_LIM : POS_SOFT_LIM) * reach;
    }

    /**
     * The default calibration file of this blade set, in the configuration directory (bootstrap
     * property org.galvirio.ccs.config.dir, default ~/.ccs/config), which is made when missing.
     */
    private String calibrationFile() {
        File dir = BootstrapResourceUtils.getConfigDirectory();
        dir.mkdirs();
        return new File(dir, CALIB_FILE[index]).getPath();
    }

    /**
     * Read in Hall CalibrationConfiguration data from the default file.
     *
     * @return     The number of data points read (or negative error flag)
     */
    public int readCalibration() {
        return readCalibration(calibrationFile());
    }

    /**
     * Read in Hall CalibrationConfiguration data.
     *
     * @param file Name of file to read
     * @return     The number of data points read (or negative error flag)
     */
    public int readCalibration(String file) {

        // Open the file
        FileInputStream ifl = null;
        try {
            // If the file cannot be opened, -1 is returned and the existing data are left
            // untouched.
            ifl = new FileInputStream(file);
        } catch (IOException e) {
            out.println(e);
            return -1;
        }

        // Process the file
        calib.setStatus(MovementStatus.STS_NORMAL);
        ArrayList<Item> list = calib.getData();
        list.clear();
        Scanner inp = new Scanner(ifl);
        int line = 0;
        int field = 0;
        int sensor = 0;
        int indx = 0;
        float posn = 0.0f;
        boolean open = false;
        boolean reverse = false;
        try {
            // Each line holds a sign (+ or -), sensor, index, O or C, and a position; anything
            // after the position is skipped. field cycles from 0 to 4 and is reset through -1 plus
            // the increment.
            while (inp.hasNext()) {
                switch (field) {
                    case 0:
                        reverse = inp.next("[+-]").equals("-");
                        break;
                    case 1:
                        sensor = inp.nextInt();
                        break;
                    case 2:
                        indx = inp.nextInt();
                        break;
                    case 3:
                        open = inp.next("[OC]").equals("O");
                        break;
                    case 4:
                        posn = inp.nextFloat();
                        list.add(new Item(sensor, indx, posn, open, reverse));
                        field = -1;
                        line++;
                        if (inp.hasNextLine()) inp.nextLine();
                        break;
                    default:
                        break;
                }
                field++;
            }
        } catch (NoSuchElementException e) {
            // Scanner mismatch errors are also NoSuchElementExceptions, so any bad field lands
            // here; the counters are reset so that 0 is returned.
            out.format("Invalid field (%s) in line %s\n", field + 1, line + 1);
            list.clear();
            field = 0;
            line = 0;
        }

        // Check that we ended at the end of a line
        if (field != 0) {
            out.format("File ended unexpectedly in line %s\n", line + 1);
            list.clear();
            line = 0;
        }

        // Close the file
        try {
            ifl.close();
        } catch (IOException e) {
        }
        // Number of complete lines read, or 0 after any error.
        return line;
    }

    /**
     * Store the Hall CalibrationConfiguration record in the default file.
     *
     */
    public void writeCalibration() {
        writeCalibration(calib, calibrationFile());
    }

    /**
     * Store a Hall CalibrationConfiguration record in the default file.
     *
     * @param config Hall CalibrationConfiguration data
     */
    public void writeCalibration(BladeSetCalibration config) {
        writeCalibration(config, calibrationFile());
    }

    /**
     * Store the Hall CalibrationConfiguration record in the named file.
     *
     * @param file Name of file to write
     */
    public void writeCalibration(String file) {
        writeCalibration(calib, file);
    }

    /**
     * Store a Hall CalibrationConfiguration record in the named file.
     *
     * @param config Hall CalibrationConfiguration data
     * @param file   Name of file to write
     */
    public static void writeCalibration(BladeSetCalibration config, String file) {

        // Open the file
        PrintStream ofl;
        try {
            // Overwrites the file. The output uses the reader's format, with positions rounded to
            // two decimals.
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }

        // Process the file
        ArrayList<Item> list = config.getData();
        for (int j = 0; j < list.size(); j++) {
            Item tran = list.get(j);
            ofl.format("%s %s %s %s %8.2f\n",
                    tran.isReverse() ? "-" : "+",
                    tran.getSensor(), tran.getIndex(),
                    tran.isOpen() ? "O" : "C",
                    tran.getPosition());
        }

        // Close the file
        ofl.close();
    }
}
