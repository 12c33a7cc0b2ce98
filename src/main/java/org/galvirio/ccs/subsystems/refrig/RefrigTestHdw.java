package org.galvirio.ccs.subsystems.refrig;

import javax.usb.UsbException;

import org.galvirio.ccs.drivers.mcc.MccTc;
import org.galvirio.ccs.drivers.mcc.MccTcAi;
import org.galvirio.ccs.drivers.wattsup.WattsUp;

/**
 * Implements refrigerator long lines test for real hardware.
 */
public class RefrigTestHdw extends RefrigTest implements WattsUp.DataListener {

    // State indicator bit flip mask
    private static final int STATE_FLIP_MASK = 0x7F;
    // LED bits mask
    private static final int STATE_LEDS_MASK = 0x7F;
    // LED update period
    private static final int LED_UPDATE_PERIOD = 1000;
    // Scale factor to map pressures to ADC units
    private static final float PRESSURE_SCALE = 10000.0f;

    /**
     * Continuously updates external LEDs.
     */
    private class UpdateLEDs implements Runnable {

        /**
         * Copies the logical state bits 0-6 to the thermocouple module's DIO once a second.
         * Interrupts are swallowed, so the loop continues. A USB error ends the thread by throwing
         * out of run.
         */
        public void run() {
            while (true) {
                // Read DIO
                int value;
                try {
                    // Flip bits
                    value = (tcai.dioIn() ^ STATE_FLIP_MASK) & STATE_LEDS_MASK;
                } catch (UsbException e) {
                    throw new RefrigException("Error reading DIO lines", e);
                }
                // Write DIO
                try {
                    tc.dioOut(value);
                } catch (UsbException e) {
                    throw new RefrigException("Error writing DIO lines", e);
                }
                try {
                    Thread.sleep(LED_UPDATE_PERIOD);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    // MCC-USB AI module
    private MccTcAi tcai;
    // MCC thermocouple module
    private MccTc tc;
    // Powermeter
    private WattsUp wtu;
    // External LED update thread
    private Thread updateLEDs = new Thread(new UpdateLEDs());
    // Power value
    private float power;

    /**
     * Creates all sensor interfaces.
     */
    @Override
    void initSensors() {
        // MCC-USB AI module
        try {
            tcai = new MccTcAi();
            tcai.open(null, true);
            tcai.blink();
            // Disable all alarms
            for (int j = 0; j < 8; j++) {
                tcai.configAlarm(j, 0, 0, 0, 0);
            }
            // Disable DIO trigger, write zeros into DIO latches
            tcai.dioConfig(0);
            tcai.dioOut(0);
            // Temperature channels
            tcai.setTCType(CDT_HW_CHAN, 2);
            tcai.setTCType(C3T_HW_CHAN, 2);
            tcai.setTCType(C4T_HW_CHAN, 2);
            tcai.setTCType(HLT_HW_CHAN, 2);
            // Pressure channels
            tcai.setGain(CDP_HW_CHAN, 5);
            tcai.setVoltageConnType(CDP_HW_CHAN, 0);
            tcai.setGain(CSP_HW_CHAN, 5);
            tcai.setVoltageConnType(CSP_HW_CHAN, 0);
        } catch (UsbException e) {
            throw new RefrigException("Error initializing USB-TC-AI module", e);
        }
        // MCC-USB thermocouple module
        try {
            tc = new MccTc();
            tc.open(null, true);
            tc.blink();
            // Reset LEDs
            tc.dioOut(0);
        } catch (UsbException e) {
            throw new RefrigException("Error initializing USB_TC module", e);
        }
        // The powermeter
        try {
            wtu = new WattsUp();
            wtu.open();
            // Select logged fields
            wtu.setLoggedFields(1);
            // Set external logging
            wtu.setExternalLogging(1);
            // Data listener
            wtu.addDataListener(this);
        } catch (Exception e) {
            // Power meter failures are not fatal. The power channel then stays at its last value,
            // initially 0.
            log.error("Cannot access WattsUp meter: " + e);
        }
        // Start LED update
        updateLEDs.start();
    }

    /**
     * Read sensor values.
     */
    @Override
    void readSensors() {
        // Create timestamp
        mccTS = System.currentTimeMillis();
        // Get measurements
        for (int j = 0; j < N_CHANS; j++) {
            Channel chan = chanData[j];
            if (chan.type == CHAN_TYPE_MCC) {
                // USB-TC-AI channel
                try {
                    // On a USB error the channel keeps its previous value, yet mccTS has already
                    // advanced.
                    chan.value = tcai.adcIn(chan.hwChan, 0);
                    // Scale pressure values
                    if (!chan.isTemp) {
                        chan.value *= PRESSURE_SCALE;
                    }
                } catch (UsbException e) {
                    log.info(e);
                }
            } else {
                // Power meter channel
                chan.value = power;
            }
            // Round value to a hundredth
            chan.value = Math.signum(chan.value) * (float) (Math.floor(100.0 * Math.abs(chan.value) + 0.5) / 100.0);
        }
    }

    /**
     * Receives new power measurement.
     *
     * @param data power data; the first element is the power
     */
    public void process(float[] data) {
        // Called on the meter's listener thread. Only the first element is used.
        power = data[0];
        powerTS = System.currentTimeMillis();
    }

    /**
     * Configures a single alarm.
     *
     * @param id channel ID
     */
    @Override
    void configAlarm(int id) {
        // Get channel data
        Channel chan = chanData[id];
        // Only USB-TC-AI channels can be handled
        if (chan.type != CHAN_TYPE_MCC) {
            return;
        }
        // Configure alarm parameters
        int inOptn = chan.hwChan;
        int outOptn = 0;
        float value1 = 0.0f, value2 = 0.0f;
        // Low limit?
        if (chan.checkLo) {
            outOptn = 3;
            value1 = chan.limitLo;
            // High limit as well?
            if (chan.checkHi) {
                // Use window
                inOptn |= 0x40;
                value2 = chan.limitHi;
            } else {
                // Low limit only
                inOptn |= 0x20;
            }
        } else if (chan.checkHi) {
            outOptn = 3;
            value1 = chan.limitHi;
        }
        // Scale the limits
        if (!chan.isTemp) {
            // For example, a limit of 150 psi becomes 0.015 in ADC units.
            value1 /= PRESSURE_SCALE;
            value2 /= PRESSURE_SCALE;
        }
        // Configure alarm
        try {
            tcai.configAlarm(chan.stateBitNum, inOptn, outOptn, value1, value2);
            // If alarm is disabled, set bit to zero
            if (outOptn == 0) {
                // A raw 0 reads back through getStateBit as logical 1, the not-in-alarm value.
                tcai.dioOutBit(chan.stateBitNum, 0);
            }
        } catch (UsbException e) {
            throw new RefrigException("Error configuring alarms", e);
        }
    }

    /**
     * Sets state of a single alarm bit.
     *
     * @param bit bit number
     * @param value bit value
     */
    @Override
    void setStateBit(int bit, int value) {
        try {
            // For bit < 7 this writes the inverse of value, and for bit 7 the value itself.
            tcai.dioOutBit(bit, ((STATE_FLIP_MASK >> bit) ^ value) & 1);
        } catch (UsbException e) {
            throw new RefrigException("Error setting DIO line", e);
        }
    }

    /**
     * Get state of a single alarm bit.
     *
     * @param bit bit number
     */
    @Override
    int getStateBit(int bit) {
        try {
            // XOR with the same per-bit mask used when writing, so a written value reads back
            // unchanged.
            return tcai.dioInBit(bit) ^ ((STATE_FLIP_MASK >> bit) & 1);
        } catch (UsbException e) {
            throw new RefrigException("Error setting DIO line", e);
        }
    }

    /**
     * Gets whole alarm state word
     *
     * @return state word
     */
    @Override
    int getStateWord() {
        try {
            return tcai.dioIn() ^ STATE_FLIP_MASK;
        } catch (UsbException e) {
            throw new RefrigException("Error reading DIO lines", e);
        }
    }
}
