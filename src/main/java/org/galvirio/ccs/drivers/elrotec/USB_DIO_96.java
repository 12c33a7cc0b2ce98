/*
 * Drives a digital I/O card through the native library, using one shared DIOBuf as the image of
 * its lines. connect must run first: it initialises the library, lists devices, creates the
 * all-zero buffer and logs device 0's name. Until then buffer is null and every other method
 * fails. The simulate methods set named loader signals in the buffer and push the whole buffer to
 * device 0 after each one. readAllDIO refreshes the buffer from the device, and toString prints
 * it.
 */
package org.galvirio.ccs.drivers.elrotec;

import static org.galvirio.ccs.drivers.elrotec.USB_DIO_96_Utils.FCSLOG;
import static org.galvirio.ccs.drivers.elrotec.USB_DIO_96_Utils.OUTPUT_MASK;

import ELROTEC.AIODeviceInfo;
import ELROTEC.ELROTEC_2;
import ELROTEC.ELROTEC_BOOL_VAL;
import ELROTEC.DIOBuf;
import ELROTEC.ResultCode;

import java.util.EnumSet;
import java.util.Set;

import org.galvirio.ccs.drivers.elrotec.USB_DIO_96_Utils.Loader_Signal;
import org.galvirio.ccs.drivers.commons.DriverException;

public class USB_DIO_96 implements USB_DIO_96_Interface {

    /**
     * Null until connect succeeds; read, write, simulate and toString all work on this single
     * buffer.
     */
    DIOBuf buffer;

    public void connect() throws DriverException {

        boolean success = false;
        // Initiate the library

        FCSLOG.info("Loading ELROTEC64");
        // A result of 0 means the library initialised; any other value throws before device
        // listing is tried.
        long load_result = ELROTEC_2.ELROTEC_Init();
        if (load_result == 0) {
            FCSLOG.info("==> Library ELROTEC64 loaded with success");
        } else {
            throw new DriverException("==> Could not load library ELROTEC64");
        }

        // check how many devices are present
        FCSLOG.info("Checking ELROTEC devices");
        // The listing result is compared against the codes in ResultCode.
        long check_result = ELROTEC_2.ELROTEC_ListDevices();
        FCSLOG.info("Result code is " + check_result);

        // Only success and file-not-found are told apart. Any other code throws with the raw
        // result code.
        if (check_result == ResultCode.ELROTEC_SUCCESS.swigValue()) {
            FCSLOG.info(ResultCode.ELROTEC_SUCCESS);
            success = true;
        } else if (check_result == ResultCode.ELROTEC_ERROR_FILE_NOT_FOUND.swigValue()) {
            throw new DriverException(ResultCode.ELROTEC_ERROR_FILE_NOT_FOUND.name());
        } else {
            throw new DriverException("==> ELROTEC device listing failed, result code " + check_result);
        }

        if (success) {

            // Every line starts at 0, so all signals read low until a simulate method sets them.
            buffer = new DIOBuf("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
            AIODeviceInfo deviceInfo = ELROTEC_2.AIODeviceInfoGet(0);
            FCSLOG.info("device name : " + deviceInfo.getName());
        }
    }

    public long readAllDIO() {
        // Fills the buffer with the current line states of device 0 and returns the native result
        // code.
        return ELROTEC_2.DIO_ReadAllToDIOBuf(0, buffer);
    }

    public void write2AllDIO() {
        // Sends the entire buffer to device 0 with OUTPUT_MASK as the per-port direction mask,
        // whichever signal just changed.
        ELROTEC_2.DIO_ConfigureWithDIOBuf(0
                /*
                 * Idx of device to set. Currently all cards are set to layer
                 * zero.
                 */,
                (short) ELROTEC_BOOL_VAL.ELROTEC_FALSE.swigValue()
                /*
                 * !Leave as FALSE
                 */,
                OUTPUT_MASK
                /*
                 * Byte mask defining whether each port is
                 * 0x00->input or 0xFF->output
                 */,
                buffer
        );
    }

    public void simulateAutochangerEmpty() {
        FCSLOG.info("==>simulateAutochangerEmpty");
        // Signals come in complementary pairs such as AF0 and AF0b. The low side is written first,
        // so during the switch both members of a pair can briefly read low.
        Loader_Signal[] signalList0 = {Loader_Signal.AP2b, Loader_Signal.AF0b, Loader_Signal.LOCKOUT, Loader_Signal.AF1, Loader_Signal.AF3, Loader_Signal.ENG};
        setListOfSignals(signalList0, (short) 0);
        Loader_Signal[] signalList1 = {Loader_Signal.AP2, Loader_Signal.AF0, Loader_Signal.LOCKOUTb, Loader_Signal.AF1b, Loader_Signal.AF3b, Loader_Signal.ENGb};
        setListOfSignals(signalList1, (short) 1);
    }

    public void simulateAutochangerHoldFilter() {
        FCSLOG.info("==>simulateAutochangerHoldFilter");
        // Differs from the empty state only in the AF0 and AF3 pairs: here AF0 is low with AF0b
        // high, and AF3 is high with AF3b low.
        Loader_Signal[] signalList0 = {Loader_Signal.AP2b, Loader_Signal.AF0, Loader_Signal.LOCKOUT, Loader_Signal.AF1, Loader_Signal.AF3b, Loader_Signal.ENG};
        setListOfSignals(signalList0, (short) 0);
        Loader_Signal[] signalList1 = {Loader_Signal.AP2, Loader_Signal.AF0b, Loader_Signal.LOCKOUTb, Loader_Signal.AF1b, Loader_Signal.AF3, Loader_Signal.ENGb};
        setListOfSignals(signalList1, (short) 1);
    }

    public void simulateLockout() {
        FCSLOG.info("==>simulateLockout");
        // LOCKOUT goes high before LOCKOUTb goes low, so between the two writes both lines are
        // high.
        Loader_Signal[] signalList1 = {Loader_Signal.LOCKOUT};
        setListOfSignals(signalList1, (short) 1);
        Loader_Signal[] signalList0 = {Loader_Signal.LOCKOUTb};
        setListOfSignals(signalList0, (short) 0);
    }

    public void simulateNoLockout() {
        FCSLOG.info("==>simulateNoLockout");
        // The reverse of simulateLockout; LOCKOUTb is raised first, so both lines are briefly high
        // here as well.
        Loader_Signal[] signalList1 = {Loader_Signal.LOCKOUTb};
        setListOfSignals(signalList1, (short) 1);
        Loader_Signal[] signalList0 = {Loader_Signal.LOCKOUT};
        setListOfSignals(signalList0, (short) 0);
    }

    private void setListOfSignals(Loader_Signal[] listOfSignals, short valueToSet) {
        for (Loader_Signal signal : listOfSignals) {
            // Every single signal triggers a full write, so a six-signal list sends six writes and
            // the card sees each intermediate state.
            buffer.set(signal.getBuffer_index(), valueToSet);
            write2AllDIO();
        }
    }

    @Override
    public String toString() {
        // EnumSet iterates in declaration order, and i counts from 1, so odd entries end with a
        // space and even entries with a newline, giving two signals per line.
        Set<Loader_Signal> l_sig = EnumSet.allOf(Loader_Signal.class);

        StringBuilder sb = new StringBuilder("Loader Signals read on card USB_DIO_96 :\n");
        int i = 1;
        for (Loader_Signal sig : l_sig) {
            sb.append(sig.name());
            sb.append(" = ");
            // Prints the buffer, which matches the card only after readAllDIO; otherwise it shows
            // the values last written.
            sb.append(buffer.get(sig.getBuffer_index()));
            String sep = (i % 2 == 0) ? "\n" : " ";
            sb.append(sep);
            i++;
        }

        return sb.toString();
    }

}
