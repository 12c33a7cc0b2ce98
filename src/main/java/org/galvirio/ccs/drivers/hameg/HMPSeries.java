package org.galvirio.ccs.drivers.hameg;

import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.PowerSupplyDriver;
import org.galvirio.ccs.drivers.scpi.Scpi;

/**
 * Driver for the HMP series power supply.
 * Does not support all the available functionality of the device (like tracking etc.),
 * but covers most of the common operations.
 */
public class HMPSeries extends Scpi implements PowerSupplyDriver {

    /**
     * Default baud rate.
     */
    public static final int DEFAULT_BAUDRATE = 9600;

    /**
     * Minimum channel number.
     */
    public static final int MIN_CHANNEL = 1;
    
    /**
     * Maximum channel number.
     */
    public static final int MAX_CHANNEL = 4;

    /**
     * Number of available channels
     */
    public static final int NUM_CHANNELS = 4;
    
    /**
     * Marker for maximum (limit) voltage or current.
     */
    public static final double MAX_VALUE = Double.POSITIVE_INFINITY;
    
    /** Timer instance for timed actions */
    private final Timer timer = new Timer("Timer_HMP", true);

    /** Delay time between the ON command and the actual application of the power, per channel */
    private final long[] onDelay = new long[NUM_CHANNELS];
    
    /** Delay time between the OFF command and the actual cutting off of the power, per channel */
    private final long[] offDelay = new long[NUM_CHANNELS];

    /** Queued output task, per channel */
    private final SetOutput[] outTask = new SetOutput[NUM_CHANNELS];
    
    /**
     * Maximum channel number for this model.
     */
    private int maxChannel;

    /**
     * Number of channels for this model.
     */
    private int numChannels;
    
    /**
     * Timed task for turning the power ON or OFF.
     */
    class SetOutput extends TimerTask {
        
        /** Channel number */
        private final int chan;
        
        /** Command to be executed */
        private final String command;
        
        /**
         * Constructor for the task that handles timed ON and OFF power commands.
         * 
         * @param command   Output command, with state (ON or OFF) fixed.
         * @param chan      Affected channel.
         */
        SetOutput(String command, int chan) {
            this.command = command;
            this.chan = chan;
        }
        
        /**
         * Timed action handler for setOutput().
         */
        @Override
        public void run() {
            // This runs on the timer thread, where there is no caller to pass a failure back to.
            try {
                writeChan(command, chan);
            } catch(DriverException ex) {
                ;   // Ignore the exception
            }
            // Frees the slot, unless a later setOutput has already put a new task there.
            synchronized(HMPSeries.this) {
                if(outTask[chan - 1] == this) {
                    outTask[chan - 1] = null;
                }
            }
        }
    }
    
    
    public HMPSeries() {
        this.setOptions(Ascii.Option.NO_NET);
    }
    
    /**
     * Open a connection to the device and read the model details.
     *
     * @param connType  The connection type.
     * @param ident     Port or device identifier.
     * @param baudRate  Baud rate, 0 = default.
     * @param dataChar  Data characteristics (ignored).
     * @throws DriverException
     */
    @Override
    public void open(DriverConstants.ConnType connType, String ident, int baudRate, int dataChar) throws DriverException {
        // A baudRate of 0 selects 9600. The dataChar argument is always replaced by 8 data bits, 1
        // stop bit, no parity and RTS flow control.
        super.open(connType, ident, (baudRate == 0) ? DEFAULT_BAUDRATE : baudRate, makeDataCharacteristics(Ascii.DataBits.EIGHT,
            Ascii.StopBits.ONE, Ascii.Parity.NONE, Ascii.FlowCtrl.RTS));
        try {
            checkIdentification("HAMEG", 0, "HMP", 1);
            // Element 1 of the identification is the model string.
            String model = getIdentification()[1];
            try {
                // The model string's sixth character is taken as the channel count; for example, a
                // digit 3 gives numChannels 3 and channels 1 to 3.
                numChannels = Integer.valueOf(model.substring(5, 6));
            } catch(NumberFormatException ex) {
                throw new DriverException("Unrecognized model: " + model);
            }
            // The per-channel arrays hold NUM_CHANNELS slots and are indexed by chan - 1, so a
            // larger count would let checkChannel pass channels with no slot.
            if(numChannels > NUM_CHANNELS) {
                throw new DriverException("Unsupported model: " + model);
            }
            // With MIN_CHANNEL 1 this equals numChannels; for example, 2 channels give maxChannel
            // 2.
            maxChannel = MIN_CHANNEL + numChannels - 1;
        } catch(DriverException | NumberFormatException ex) {
            // On any failure the connection is closed and both counts are zeroed, so checkChannel
            // rejects every channel until a later open succeeds.
            closeSilent();
            maxChannel = 0;
            numChannels = 0;
            throw ex;
        }
    }
    
    /**
     * Return the number of channels of this model.
     *
     * @return  The number of channels.
     */
    public int getNumChannels() {
        return numChannels;
    }
    
    /**
     * Switch the output on or off respectively after the on- or off-time has elapsed.
     *
     * @param onIsTrue  If true, switches the output on, otherwise off.
     * @param chan      The channel to switch on or off.
     * @throws DriverException
     */
    public synchronized void setOutput(boolean onIsTrue, int chan) throws DriverException {
        checkChannel(chan);
        int index = chan - 1;
        long delay = onIsTrue ? onDelay[index] : offDelay[index];
        final String command = "OUTP " + (onIsTrue ? "1" : "0");
        SetOutput task = outTask[index];
        // Only the latest on/off request may take effect: an OFF issued while a delayed ON is
        // pending cancels that ON.
        if(task != null) {  // Cancel pending delayed action
            task.cancel();
            outTask[index] = null;
        }
        // With no delay the write happens on the caller's thread, so a DriverException reaches the
        // caller; delayed writes cannot report failures.
        if(delay == 0) {    // Immediate write
            writeChan(command, chan);
        } else {            // Delayed write
            outTask[index] = new SetOutput(command, chan);
            // The task runs on the timer's single daemon thread, which does not keep the JVM
            // alive. writeChan is synchronized, so the timed select-and-write never interleaves
            // with the caller's own channel commands.
            timer.schedule(outTask[index], delay);
        }
    }
    
    /**
     * Return the state of the output.
     *
     * @param chan  The channel to read the state from.
     * @return  If true, the output is on.
     * @throws DriverException
     */
    public boolean getOutput(int chan) throws DriverException {
        // Any non-zero reply counts as on.
        return readIntegerChan("OUTP?", chan) != 0;
    }
    
    /**
     * Set on delay in seconds.
     *
     * @param onDelay   The delay in seconds.
     * @param chan      The channel to set the delay for.
     * @throws DriverException
     */
    public void setOnDelay(double onDelay, int chan) throws DriverException {
        checkChannel(chan);
        // Seconds become whole milliseconds, truncated: 1.5 gives 1500, while 0.0004 gives 0,
        // which means an immediate switch. A negative value makes the later Timer.schedule call
        // throw IllegalArgumentException.
        this.onDelay[chan - 1] = (long)(onDelay * 1000);
    }
    
    /**
     * Set off delay in seconds.
     *
     * @param offDelay  The delay in seconds.
     * @param chan      The channel to set the delay for.
     * @throws DriverException
     */
    public void setOffDelay(double offDelay, int chan) throws DriverException {
        checkChannel(chan);
        // Same conversion as the on delay: 2.25 s gives 2250 ms.
        this.offDelay[chan - 1] = (long)(offDelay * 1000);
    }
    
    /**
     * Set the nominal voltage.
     *
     * @param voltage   The voltage value to set (V).
     * @param chan      The channel value to set the voltage for.
     * @throws DriverException
     */
    public void setVoltage(double voltage, int chan) throws DriverException {
        // Any non-finite value (MAX_VALUE, NaN or negative infinity) is sent as the device keyword
        // MAX instead of a number. The channel is checked inside writeChan, through writeSelect.
        writeChan("VOLT " + (Double.isFinite(voltage) ? voltage : "MAX"), chan);
    }
    
    /**
     * Return the nominal voltage.
     *
     * @param chan  The channel value to get the voltage from.
     * @return  Nominal voltage (V).
     * @throws DriverException
     */
    public double getVoltage(int chan) throws DriverException {
        return readDoubleChan("VOLT?", chan);
    }
    
    /**
     * Return the maximum available setting for the voltage.
     *
     * @param chan  The channel value to get the voltage from.
     * @return  Maximum voltage (V).
     * @throws DriverException
     */
    public double getMaximumVoltage(int chan) throws DriverException {
        return readDoubleChan("VOLT? MAX", chan);
    }
    
    /**
     * Read the actual voltage.
     *
     * @param chan  The channel value to get the voltage from.
     * @return  Actual voltage (V).
     * @throws DriverException
     */
    public double readVoltage(int chan) throws DriverException {
        return readDoubleChan("MEAS:VOLT?", chan);
    }
    
    /**
     * Set the nominal current.
     *
     * @param current   The current value to set (A).
     * @param chan      The channel value to set the current for.
     * @throws DriverException
     */
    public void setCurrent(double current, int chan) throws DriverException {
        // Non-finite currents are sent as MAX, as for the voltage.
        writeChan("CURR " + (Double.isFinite(current) ? current : "MAX"), chan);
    }
    
    /**
     * Return the nominal current.
     *
     * @param chan  The channel value to get the current from.
     * @return  Nominal current (A).
     * @throws DriverException
     */
    public double getCurrent(int chan) throws DriverException {
        return readDoubleChan("CURR?", chan);
    }
    
    /**
     * Return the maximum available setting for the current.
     *
     * @param chan  The channel value to get the current from.
     * @return  Maximum current (A).
     * @throws DriverException
     */
    public double getMaximumCurrent(int chan) throws DriverException {
        return readDoubleChan("CURR? MAX", chan);
    }
    
    /**
     * Read the actual current.
     *
     * @param chan  The channel value to get the current from.
     * @return  Actual current (A).
     * @throws DriverException
     */
    public double readCurrent(int chan) throws DriverException {
        return readDoubleChan("MEAS:CURR?", chan);
    }
    
    /**
     * Set the voltage limit (trip value).
     *
     * @param voltage   The voltage limit to set (V).
     * @param chan      The channel value to set the voltage limit for.
     * @throws DriverException
     */
    public void setVoltageLimit(double voltage, int chan) throws DriverException {
        // Non-finite limits are sent as MAX, as for the voltage.
        writeChan("VOLT:PROT " + (Double.isFinite(voltage) ? voltage : "MAX"), chan);
    }
    
    /**
     * Get the voltage limit (trip value).
     *
     * @param chan  The channel to get the voltage limit from.
     * @return  The voltage limit (V).
     * @throws DriverException
     */
    public double getVoltageLimit(int chan) throws DriverException {
        return readDoubleChan("VOLT:PROT?", chan);
    }
    
    /**
     * Check if the over-voltage protection has been triggered and the output has been tripped.
     * @param chan  The channel to check.
     * @return  If true, the output has been tripped.
     * @throws DriverException
     */
    public boolean isVoltageTripped(int chan) throws DriverException {
        // Any non-zero reply counts as tripped.
        return readIntegerChan("VOLT:PROT:TRIP?", chan) != 0;
    }
    
    /**
     * Reset the voltage trip condition once it has been triggered.
     * @param chan  The channel to clear the trip condition for.
     * @throws DriverException
     */
    public void clearVoltageTrip(int chan) throws DriverException {
        writeChan("VOLT:PROT:CLEAR", chan);
    }
    
    /**
     * Lock or unlock the front panel controls.
     *
     * @param lock  Should the controls on the front panel be locked.
     * @throws DriverException
     */
    public void lockPanel(boolean lock) throws DriverException {
        // These commands have no channel selection and apply to the whole instrument.
        writeCommand(lock ? "SYST:RWL" : "SYST:LOC");
    }

    /**
     * Emit a beep.
     * @throws DriverException
     */
    public void beep() throws DriverException {
        writeCommand("SYST:BEEP");
    }
    
    /**
     * Verify if the channel number is valid.
     *
     * @param chan  The channel number.
     * @throws DriverException  If the channel number is unsupported or invalid.
     */
    private void checkChannel(int chan) throws DriverException {
        // Before a successful open, maxChannel is 0, so every channel number fails this check.
        if(chan < MIN_CHANNEL || chan > maxChannel) {
            throw new DriverException("Invalid channel number");
        }
    }
    
    /**
     * Select a channel.
     *
     * @param chan  The channel number.
     * @throws DriverException
     */
    private void writeSelect(int chan) throws DriverException {
        checkChannel(chan);
        writeCommand("INST:NSEL " + chan);
    }
    
    /**
     * Select a channel and send an output command.
     * Used to guarantee atomicity of multi-step operations.
     *
     * @param instr The instruction being sent.
     * @param chan  The channel number.
     * @throws DriverException
     */
    private synchronized void writeChan(String instr, int chan) throws DriverException {
        // The device keeps one selected channel for all following commands, so the selection and
        // the command must be sent as an uninterrupted pair. That is why this method is
        // synchronized.
        writeSelect(chan);
        writeCommand(instr);
    }
    
    /**
     * Select a channel and execute a numeric read command.
     * Used to guarantee atomicity of multi-step operations.
     *
     * @param instr The instruction being sent.
     * @param chan  The channel number.
     * @return  The numeric read result.
     * @throws DriverException
     */
    private synchronized double readDoubleChan(String instr, int chan) throws DriverException {
        // Holding the lock across selection and query keeps another thread from changing the
        // selected channel before the reply is read.
        writeSelect(chan);
        return readDouble(instr);
    }
    
    /**
     * Select a channel and execute an integer read command.
     * Used to guarantee atomicity of multi-step operations.
     *
     * @param instr The instruction being sent.
     * @param chan  The channel number.
     * @return  The integer read result.
     * @throws DriverException
     */
    private synchronized int readIntegerChan(String instr, int chan) throws DriverException {
        writeSelect(chan);
        return readInteger(instr);
    }
}
