package org.galvirio.ccs.drivers.iocard;

/**
 * The implementation wrapper for the Helios card.
 */
public final class Helios extends Iocard {
    /**
     * Calls init immediately; after the no-arg constructor nothing works until init is called.
     */
    public Helios(final int base, final int irq) {
        super();
        super.init(base, N_REGS, irq);
    }

    // Explicit deferred initialization.

    public Helios() {}

    public void init( final int base, final int irq ) {
        super.init(base, N_REGS, irq);
    }

    // Accesible registers.

    public static final int N_REGS            = 16;
    public static final int N_AD_CHANS        = 16;
    public static final int N_DA_CHANS        = 4;

    public static final int CMND_REG          =  0;    // W: writing------
    public static final int CMND_CLEAR_AINT   =  1;
    public static final int CMND_CLEAR_DINT   =  2;
    public static final int CMND_CLEAR_TINT   =  4;
    public static final int CMND_CLEAR_INTS   =  7;
    public static final int CMND_RESET_FIFO   = 16;
    public static final int CMND_RESET_DA     = 32;
    public static final int CMND_RESET_BOARD  = 64;
    public static final int CMND_START_AD     =128;
    public static final int AD_FIFO_REG       =  0;    // R: reading------
    /**
     * Registers 12-15 depend on this page: page 0 exposes the counter, page 2 the A/D and D/A mode
     * registers, the D/A MSB and the update register. Every method that uses them selects the page
     * itself, because the selection persists between calls.
     */
    public static final int PAGE_REG          =  1;    // RW
    public static final int AD_CHAN_REG       =  2;    // RW
    public static final int AD_STAT_REG       =  3;    // RW
    public static final int   AD_GAIN_MASK    =  3;
    public static final int   AD_SCAN_ENAB    =  4;
    public static final int   AD_FIFO_OF      =  8;
    public static final int   DAC_BUSY        = 16;
    public static final int   AD_WAIT         = 32;
    public static final int   AD_SING_END     = 64;
    public static final int   AD_BUSY         =128;
    public static final int INT_CTL_REG       =  4;    // RW
    public static final int   ENAB_AINT       =  1;
    public static final int   ENAB_DINT       =  2;
    public static final int   ENAB_TINT       =  4;
    public static final int   ENAB_INTS       =  7;
    public static final int   AD_EXT_TRIG     = 16;
    public static final int   CNTR0_USE_LOW   = 32;
    public static final int   CNTR1_USE_LOW   = 64;
    public static final int   CNTR1_EXT_CLOCK =128;
    public static final int FIFO_THR_REG      =  5;
    public static final int DA_OUTP_REG       =  6;    // W: writing------
    public static final int FIFO_STS_REG      =  6;    // R: reading------
    public static final int   FIFO_EMPTY      =  1;
    public static final int   FIFO_HALF_FULL  =  2;
    public static final int   FIFO_FULL       =  4;
    public static final int   FIFO_OVERFLOW   =  8;
    public static final int   FIFO_MSB_MASK   =240;
    public static final int INTAD_STS_REG     =  7;    // R: reading------
    public static final int   AD_CHAN_MASK    = 15;
    public static final int   PEND_AINT       = 16;
    public static final int   PEND_DINT       = 32;
    public static final int   PEND_TINT       = 64;
    public static final int   PEND_INTS       =112;
    public static final int PORTA_REG         =  8;    // RW
    public static final int PORTB_REG         =  9;    // RW
    public static final int PORTC_REG         = 10;    // RW
    public static final int DIODA_CTL_REG     = 11;    // RW
    public static final int   DIO_INPUT_CL    =  1;
    public static final int   DIO_INPUT_B     =  2;
    public static final int   DIO_INPUT_CH    =  8;
    public static final int   DIO_INPUT_A     = 16;
    public static final int   DIO_CONF_MASK   = 27;
    public static final int   DA_SIM_UPDATE   = 32;
    public static final int   DA_HIGH_RES     = 64;
    public static final int   DIO_COUNTER     =128;
    public static final int CNTR_VAL_REG      = 12;    // RW [page 0]
    public static final int CNTR_CTL_REG      = 15;    //  W: writing
    public static final int   CNTR_CLEAR      =  1;
    public static final int   CNTR_LOAD       =  2;
    public static final int   CNTR_ENABLE     =  4;
    public static final int   CNTR_DISABLE    =  8;
    public static final int   CNTR_GATE_ENAB  = 16;
    public static final int   CNTR_GATE_DISA  = 32;
    public static final int   CNTR_LATCH      = 64;
    public static final int   CNTR_ONE        =128;
    public static final int FPGA_REV_REG      = 15;    //R: reading
    public static final int EXP_FIFO_REG      = 12;    //R: reading
    public static final int   FIFO_ENHANCED   =  1;
    public static final int AD_MODE_REG      = 13;    // RW
    public static final int   AD_DIFF         =  2;
    public static final int   AD_UNIPOLAR     =  8;
    public static final int DA_MODE_REG      = 14;    // RW
    public static final int   DA_RANGE_MASK   =  3;
    public static final int   DA_BIPOLAR      =  8;
    public static final int   DA_CHAN_MASK    = 48;
    public static final int   DA_UNIQUE_RNG   =128;
    public static final int   DA_HIGH_RES_HW  = 16;
    public static final int DA_MSB_REG       = 15;    // W: writing
    public static final int DA_SIMUPD_REG    = 15;    //R: reading

    // Misc.

    public static final int CNTR0_LOW_FREQ = 10*100000;
    public static final int CNTR1_LOW_FREQ = 10*10000;
    public static final int CNTR_HIGH_FREQ = 10*1000000;
    public static final int CLK_HIGH_FREQ  = 0;
    public static final int CLK_LOW_FREQ   = 1;
    public static final int CLK_EXTERNAL   = 2;

    // Other constants.

    private static final int AD_MAX_LOOP    = 100; 
    /**
     * Interrupt ids for attachInt/detachInt. Enable and disable must use the same id.
     */
    private static final int CNTR_INT_ID    = 1;
    private static final int DIO_INT_ID     = 2;

    // Messages for exceptions.

    private static String INV_DIO_PORT ="Invalid DIO port number";
    private static String INV_AD_CHAN  ="Invalid A/D channel number";
    private static String INV_AD_GAIN  ="Invalid A/D channel gain";
    private static String   AD_READY_TMO="A/D ready timeout";
    private static String   AD_CONV_TMO ="A/D conversion timeout";
    private static String INV_DA_CHAN  ="Invalid D/A channel number";
    private static String INV_DA_GAIN  ="Invalid D/A channel gain";
    private static String INV_DA_GPOL  ="Invalid D/A channel gain/polarity";
    private static String HI_RES_UNAVL ="16-bit resolution not available";
    private static String DA_GAIN_UNKN ="Gain not set for D/A channel";
    private static String INV_FREQUENCY="Invalid frequency";
    private static String INV_COUNT    ="Invalid counter value";
    private static String INV_CLOCK    ="Invalid clock specifier";


    // Implementation members

    private int[] daGain = { -1, -1, -1, -1 };     // D/A channel gain


    // DIO operations.

    /**
     * Sets DIO ports direction. For each port that must be read, its bit
     * should be set to 1, while a zero bit will cause the port to be
     * configured in write mode.
     * The usable part of this parameter is the four low order bits:
     * bit 0 port A, bit 1 port B, bit 2 port C low nibble and
     * bit 3 port C high nibble.
     *
     * @param value Direction setup value.
     */
    public void dioConfig( int value ) {
        // Maps the public layout onto DIODA_CTL_REG. B (bit 1) and C high (bit 3) keep their
        // places, A moves from bit 0 to bit 4, and C low moves from bit 2 to bit 0. Only
        // DIO_CONF_MASK bits change. Example: 0x5 (A and C low as inputs) writes 0x11.
        updateB(
          DIODA_CTL_REG,
          DIO_CONF_MASK,
          (value&0xF)&0x0A|((value<<4)&0x10)|((value>>2)&0x01));
    }


    /**
     * Queries DIO lines configuration.
     *
     * @return   Direction flags, with the same bit layout as used by
     *           dioConfig.
     * @see      #dioConfig
     */
    public int dioGetConfig() {
        int value = readB(DIODA_CTL_REG);
        // Inverse of the dioConfig mapping; register value 0x11 gives back 0x5.
        return (value&0x0A)|((value>>4)&0x01)|((value<<2)&0x04);
    }


    // IoPort bit access.

    /**
     * Input DIO port value. The port should be configured for reading.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @return      Port value (on lower byte bits, upper bits zero)
     * @see         #dioOut
     * @see         #dioConfig
     */
    public int dioInp( int port ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        // Ports A, B and C are consecutive registers starting at PORTA_REG (8).
        return readB(PORTA_REG+port);
    }


    /**
     * Output DIO port value. The port should be configured for writing.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @param value Port value (on lower byte bits)
     * @see         #dioInp
     * @see         #dioConfig
     */
    public void dioOut( int port, int value ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        writeB(PORTA_REG+port,value);
    }


    /**
     * Input DIO port bit value.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @param bit   Bit number (within port)
     * @return      Bit value (0 or 1)
     */
    public int dioInpBit( int port, int bit ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        return (readB(PORTA_REG+port)>>bit)&1;
    }


    /**
     * Output DIO port bit value. This is a read-modify-write operation.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @param bit   Bit number (0-7)
     * @param value Bit value (0 or 1 in bit 0)
     */
    public void dioOutBit( int port, int bit, int value ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        // value should be 0 or 1, because it is shifted to the bit position under a one-bit mask.
        updateB(PORTA_REG+port, 1<<bit, value<<bit);
    }


    /**
     * Set a DIO bit. This is a read-modify-write operation.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @param bit   Bit number (0-7)
     */
    public void dioSetBit( int port, int bit ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        int value = 1<<bit;
        updateB(PORTA_REG+port, value, value);
    }


    /**
     * Clear a DIO bit. This is a read-modify-write operation.
     *
     * @param port  Port number (0-A, 1-B, 2-C)
     * @param bit   Bit number (0-7)
     */
    public void dioClrBit( int port, int bit ) {
        if ( port<0||port>2 ) throw new HeliosException(INV_DIO_PORT);
        updateB(PORTA_REG+port, 1<<bit, 0);
    }


    // A/D: DAS Config.

    /**
     * A/D subsystem configuration.  Programs range and data input format.
     * Input can be unipolar or bipolar.
     * Input can be differential or single ended.
     *
     * @param gain          Gain code (0 to 3).
     * @param unip          Unipolar flag.
     * @param diff          Differential flag.
     */
    public void adConfig( int gain, boolean unip, boolean diff ) {
        if ( gain<0||gain>3 ) throw new HeliosException(INV_AD_GAIN);
        // Only the two gain bits change; scan enable and the other status bits are kept.
        updateB(AD_STAT_REG, AD_GAIN_MASK, gain);
        // Change page.
        writeB(PAGE_REG, 0x02);
        // Change A/D configuration.
        writeB(AD_MODE_REG, (unip?AD_UNIPOLAR:0)|(diff?AD_DIFF:0));
    }


    /**
     * Returns A/D gain code.  A/D gain codes:  0=> ±5V,  1=> ±2.5V,
     * 2=> ±1.25V, 3=> ±0.625V.  
     *
     * @return      Current gain code.
     * @see         #adConfig
     */
    public int adGetGain() {
        return readB(AD_STAT_REG)&AD_GAIN_MASK;
    }


    /**
     * Queries if current A/D configuration is unipolar.
     *
     * @return flag (false for bipolar).
     */
    public boolean adIsUnipolar()       {
        // Page 2 must be selected first, because register 13 means something else on other pages.
        writeB(PAGE_REG,0x2);
        return (readB(AD_MODE_REG)&AD_UNIPOLAR)!=0;
    }

    /**
     * Queries if current A/D configuration is differential.
     *
     * @return flag (false for single ended).
     */
    public boolean adIsDifferential()       {
        writeB(PAGE_REG,0x2);
        return (readB(AD_MODE_REG)&AD_DIFF)!=0;
    }


    /**
     * Set A/D channel scan limits.
     *
     * @param lowChan   Scan list first channel.
     * @param highChan  Scan list last channel.
     */
    public void adSetChans( int lowChan, int highChan ) {
        if ( lowChan<0||lowChan>15||highChan<0||highChan>15 )
            throw new HeliosException(INV_AD_CHAN);
        // Low channel goes in bits 0-3 and high channel in bits 4-7; channels 2 to 5 write 0x52.
        writeB(AD_CHAN_REG, (lowChan)|(highChan<<4));
    }


    /**
     * Set A/D scan channel pattern (scanning single chan. only).
     *
     * @param chan   Scan lista channel.
     */
    public void adSetChan( int chan ) {
        adSetChans(chan, chan);
    }


    /**
     * Queries current A/D channel limits.  Channel limit #0 is low and
     * limit #1 is high.
     *
     * @return Channels limits (0-15).
     * @see    #adSetChans
     */
    public int[] adGetChans()    {
        int value = readB(AD_CHAN_REG);
        // Splits the byte written by adSetChans back into low and high channel.
        int[] chans = {value&0x0F,value>>4};
        return  chans;
    }


    /**
     * Queries current A/D channel.
     *
     * @return Channels (0-15)
     * @see    #adSetChans
     */
    public int adGetCurrChan() {
        return readB(INTAD_STS_REG)&AD_CHAN_MASK;
    }


    /**
     * A/D single sampling. Starts conversion and reads its value.
     *
     * @return A/D value (-32768 to 32767).
     * @exception HeliosException on timeout while waiting for
     *            DAS to become ready.
     */
    public short adSample() {
        // Disable scanning and wait for DAS ready to perform conversion.
        int  status=1;
        // Scan enable is cleared so the conversion below yields a single sample.
        updateB(AD_STAT_REG, AD_SCAN_ENAB, 0);
        // status starts non-zero, so the check after the loop fails unless a read actually saw
        // AD_WAIT clear.
        for (int j=0;j<AD_MAX_LOOP;j++) {
            status=readB(AD_STAT_REG)&AD_WAIT;
            if (status==0) break;
        }
        if ( status!=0 ) throw new HeliosException(AD_READY_TMO);
        // Start conversion. Wait for DAS ready.
        writeB(CMND_REG,CMND_RESET_FIFO|CMND_START_AD);
        // The preceding command reset the FIFO and started the conversion in one write. AD_BUSY is
        // polled until the conversion ends.
        for (int j=0;j<AD_MAX_LOOP;j++) {
            status = readB(AD_STAT_REG)&AD_BUSY;
            if (status==0) break;
        }
        // On success the 16-bit FIFO word is cast to short, so it reads as a signed count.
        if ( status!=0 ) {
            throw new HeliosException(AD_CONV_TMO);
        }
        // Returns sample value.
        return  (short)readW(AD_FIFO_REG);
    }


    /**
     * A/D scanning and FIFO reading. Starts conversion and reads their
     * values into the provided buffer. This will overwrite
     * data that arrived earlier on.
     *
     * @param data   Reference to data buffer.
     * @return       Number of samples got.
     * @exception HeliosException on timeout while waiting for
     *            DAS to become ready.
     */
    public int adScan( short[] data ) {
        // Enable scanning and wait for DAS ready to perform conversion.

        int  status=1;
        // Same ready, start and busy sequence as adSample, but with scan enable set so the channel
        // range from adSetChans is converted.
        updateB(AD_STAT_REG,AD_SCAN_ENAB,AD_SCAN_ENAB);
        for (int j=0;j<AD_MAX_LOOP;j++) {
            status=readB(AD_STAT_REG)&AD_WAIT;
            if (status==0) break;
        }
        if ( status!=0 ) throw new HeliosException(AD_READY_TMO);
        // Start conversion. Wait for DAS ready.
        writeB(CMND_REG,CMND_RESET_FIFO|CMND_START_AD);
        for (int j=0;j<AD_MAX_LOOP;j++) {
            status = readB(AD_STAT_REG)&AD_BUSY;
            if (status==0) break;
        }
        if ( status!=0 ) throw new HeliosException(AD_CONV_TMO);
        // Gets FIFO contents.
        int count = 0;
        // Samples are read until FIFO_STS_REG reports the FIFO empty. data must hold them all or
        // an ArrayIndexOutOfBoundsException is thrown.
        while ( (readB(FIFO_STS_REG)&FIFO_EMPTY)==0 ) {
            data[count]  = (short)readW(AD_FIFO_REG);
            count++;
        }
        return count;
    }


    /**
     * Converts from A/D count to volts.  Needs information about
     * current gain and range configuration.
     *
     * @param count A/D count (-32768 to 32767)
     * @return  Volts
     * @see         #adVoltsToCount
     * @see         #adConfig
     * @see         #adGetGain
     */
    public float adCountToVolts( short count ) {
        // Gain and polarity are read live from the card, with page 2 selected first. The scale is
        // about 10/65536 V per count for unipolar and 10/32768 for bipolar, halved for each gain
        // step. Unipolar adds 32768, so count -32768 maps to 0 V.
        writeB(PAGE_REG, 0x2);
        boolean unip=(readB(AD_MODE_REG)&AD_UNIPOLAR)!=0;
        int gain=readB(AD_STAT_REG)&AD_GAIN_MASK;
        if (unip) {
            return  0.00015258789f/(1<<gain)*(count+32768);
        }
        else {
            return  0.00030517578f/(1<<gain)*count;
        }
    }

    /**
     * Converts volts to A/D count.  Needs information about
     * current gain and range configuration.
     *
     * @param volts  Volts
     * @return       A/D count (-32768 to 32767)
     * @see          #adCountToVolts
     * @see          #adConfig
     * @see          #adGetGain
     */
    public short adVoltsToCount( float volts ) {
        writeB(PAGE_REG,0x2);
        boolean unip=(readB(AD_MODE_REG)&AD_UNIPOLAR)!=0;
        int gain=readB(AD_STAT_REG)&AD_GAIN_MASK;
        int count;
        if (unip) {
             // Inverse of adCountToVolts: 6553.6 and 3276.8 are the reciprocals of its scale
             // factors. Example: unipolar, gain 0, 1 V gives 6553 - 32768 = -26215.
             count =  (int)(6553.6f*(1<<gain)*volts) -32768;
        }
        else {
             count =  (int)(3276.8f*(1<<gain)*volts);
        }
        // Clamp before the short cast; without it, out-of-range volts would wrap to the opposite
        // sign.
        if (count>32767) {
             count = 32767;
        }
        else
        if (count<-32768) {
             count = -32768;
        }
        return  (short)count;
    }


    // D/A: DAS Config.

    /**
     * D/A subsystem configuration.  Programs range and data input format.
     * Gain ranges:  0=> -5V to +5V, 1=> -2.5V to 2.5V, 2=> -1.25V to +1.25V.
     * Output can be unipolar or bipolar; gain 2 requires bipolar output.
     * Card can be comfigured to update all D/A channels simultaneously.
     * High resolution (16 bits) can be selected.
     *
     * @param gain          Gain code (0 to 2).
     * @param uniPol        Unipolar flag.
     * @param simUpd        Simultaneous update flag.
     * @param hiRes         High resolution flag.
     */
    public void daConfig(int gain, boolean uniPol, boolean simUpd, boolean hiRes) {
        // Both checks come before any write, so a rejected call leaves the card unchanged.
        if ( gain<0||gain>2 ) throw new HeliosException(INV_DA_GAIN);
        if ( uniPol && gain==2 ) throw new HeliosException(INV_DA_GPOL); 
        writeB(PAGE_REG,0x2);
        // Writing the whole register also clears DA_UNIQUE_RNG, which puts every channel back on
        // the common gain; the loop below mirrors that.
        writeB(DA_MODE_REG, gain|(uniPol?0:DA_BIPOLAR));
        // Only the simultaneous-update and high-resolution bits change; the DIO direction bits in
        // the same register are kept.
        updateB(DIODA_CTL_REG,DA_HIGH_RES|DA_SIM_UPDATE,(simUpd?DA_SIM_UPDATE:0)|(hiRes?DA_HIGH_RES:0));
        for (int j=0;j<N_DA_CHANS;j++) {
            daGain[j]=gain;
        }
    }


    /**
     * Set gain for a single D/A channel.  All other DAC configuration
     * properties remain unchanged.  Gain ranges:  0=> -5V to +5V,
     * 1=> -2.5V to 2.5V, 2=> -1.25V to +1.25V.  Setting the gain for
     * a single channel programs that channel to be independent.
     *
     * @param chan          Chanell number  (-1 to set all channels).
     * @param gain          Gain code (0 to 2).
     * @see                 #daConfig
     */
    public void daSetGain(int chan, int gain) {
        // chan -1 means all channels.
        if ( chan<-1||chan>=N_DA_CHANS ) throw new HeliosException(INV_DA_CHAN);
        if ( gain<0||gain>2 ) throw new HeliosException(INV_DA_GAIN);
        writeB(PAGE_REG,0x2);
        // Polarity is read back so that the write below preserves it.
        int bipolar = readB(DA_MODE_REG)&DA_BIPOLAR;
        if ( gain==2 && bipolar==0 ) throw new HeliosException(INV_DA_GPOL); 
        // A specific channel sets DA_UNIQUE_RNG and puts the channel in bits 4-5; -1 writes
        // neither. Example: chan 3, gain 1, bipolar gives 1|8|128|48 = 0xB9.
        writeB(DA_MODE_REG, gain|bipolar|(chan>=0?(DA_UNIQUE_RNG|chan<<4):0));
        if ( chan>=0 ) {
            daGain[chan]=gain;
        }
        else {
            for (int j=0;j<N_DA_CHANS;j++) daGain[j]=gain;
        }
    }


    /**
     * Return gain code.
     *
     * @param chan          Chanell number  (-1 for all channels).
     * @return              Gain code (0 to 2), or -1 if unknown or if
     *                      the channels differ.
     * @see                 #daSetGain
     */
    public int daGetGain(int chan) {
        if ( chan<-1||chan>=N_DA_CHANS ) throw new HeliosException(INV_DA_CHAN);
        if ( chan>=0 ) {
            return  daGain[chan];
        }
        else {
            // An all-channels query returns a gain only when every cached value matches; it is
            // still -1 if no gain was ever set.
            int gain = daGain[0];
            for (int j=1;j<N_DA_CHANS;j++) {
                if ( gain!=daGain[j] ) return  -1;
            }
            return  gain;
        }
    }


    /**
     * Queries if current D/A configuration is unipolar.
     *
     * @return flag (false for bipolar).
     */
    public boolean daIsUnipolar()       {
        writeB(PAGE_REG,0x2);
        return (readB(DA_MODE_REG)&DA_BIPOLAR)==0;
    }

    /**
     * Queries whether configured to update D/A channels simultaneously.
     *
     * @return flag.
     */
    public boolean daIsSimUpdate()    {
        return (readB(DIODA_CTL_REG)&DA_SIM_UPDATE)!=0;
    }

    /**
     * Queries whether the high resolution flag is set.
     *
     * @return flag.
     */
    public boolean daIsHighRes()    {
        return (readB(DIODA_CTL_REG)&DA_HIGH_RES)!=0;
    }

    /**
     * Queries whether the hardware supports high resolution
     * (DA_HIGH_RES_HW flag).
     *
     * @return flag.
     */
    public boolean daIsHighResHW()    {
        writeB(PAGE_REG,0x2);
        return (readB(DA_MODE_REG)&DA_HIGH_RES_HW)!=0;
    }

    /**
     * Set specified D/A conversión code on specified channel. If the
     * "simultaneous update" flag is set by the configuration call,
     * remember to issue an update or the conversión won't take place.
     *
     * @param chan          Channel number.
     * @param code          Output code.
     * @see                 #daUpdate
     */
    public void daOutput(int chan, int code) {
        if ( chan<0||chan>=Helios.N_DA_CHANS ) throw new HeliosException(INV_DA_CHAN);
        // Resolution is read from the card on every call. In low resolution the 12-bit code goes
        // in bits 0-11 and the channel in bits 14-15; chan 2 with code 0x800 writes 0x8800.
        if ( (readB(DIODA_CTL_REG)&DA_HIGH_RES)!=0 ) {
            // High resolution.
            writeB(PAGE_REG, 0x2);
            // The MSB register is on page 2, so the page is selected first. The word write then
            // carries the low byte and the channel in bits 14-15.
            writeB(DA_MSB_REG, (code>>8));
            writeW(DA_OUTP_REG, (code&0xFF)|chan<<14);
        }
        else {
            // Low resolution.
            writeW(DA_OUTP_REG, (code&0xFFF)|chan<<14);
        }
    }


    /**
     * Update all D/A channel conversion codes. Needed after a daOutput()
     * only when the "simultaneous update" flag is set.
     *
     * @see                 #daOutput
     */
    public void daUpdate() {
        writeB(PAGE_REG, 0x2);
        // The read itself is the update command; its value is discarded.
        readB(DA_SIMUPD_REG);
    }


    /**
     * Converts from volts to conversion code value.  Needs information about
     * current gain and range configuration.
     *
     * @param chan          Channel number.
     * @param volts         Volts
     * @return              Conversion code.
     * @exception HeliosException on invalid channel number or unknown gain.
     * @see                 #daSetGain
     */
    public int daVoltsToCode(int chan, float volts) {
        if ( chan<0||chan>=N_DA_CHANS ) throw new HeliosException(INV_DA_CHAN);
        // Query gain and resolution.
        final int gain = daGain[chan];
        // Conversion is refused until a gain is known for this channel.
        if ( gain<0 ) throw new HeliosException(DA_GAIN_UNKN);
        // range is 5 / 2^gain and resol is half the code span: 2048 for 12 bits, 32768 for 16
        // bits. Example: gain 0, 12-bit, bipolar, 1.25 V gives 2*2048*1.25/5 = 1024, plus 2048 =
        // 3072.
        final float range = 5.0f/(1<<gain);
        final int   resol = ((readB(DIODA_CTL_REG)&DA_HIGH_RES)!=0)?32768:2048;
        // Convert daVoltsToCode.
        int code = (int)(2*resol*volts/range);
        // Correct values for bipolar representation.
        writeB(PAGE_REG, 0x2);
        // Bipolar codes are offset binary, with 0 V at resol.
        if ( (readB(DA_MODE_REG)&DA_BIPOLAR)!=0 ) code += resol;
        // Clamp to the code span 0 to 2*resol-1, which is 4095 or 65535.
        if ( code>=2*resol ) code = 2*resol-1;
        else if ( code<0 ) code = 0;
        return  code;
    }

    /**
     * Converts from conversion code value to volts.  Needs information about
     * current gain and range configuration.
     *
     * @param chan          Channel number.
     * @param code          Conversion code.
     * @return              Volts
     * @exception HeliosException on invalid channel number or unknown gain.
     * @see                 #daVoltsToCode
     * @see                 #daSetGain
     */
    public float daCodeToVolts(int chan, int code) {
        if ( chan<0||chan>=N_DA_CHANS ) throw new HeliosException(INV_DA_CHAN);
        // Query gain and resolution.
        final int gain = daGain[chan];
        if ( gain<0 ) throw new HeliosException(DA_GAIN_UNKN);
        final float range = 5.0f/(1<<gain);

        final int   resol = ((readB(DIODA_CTL_REG)&DA_HIGH_RES)!=0)?32768:2048;
        // Convert codeToVolts, correcting for bipolar representation.
        writeB(PAGE_REG, 0x2);
        // Remove the bipolar offset before scaling back to volts.
        if ( (readB(DA_MODE_REG)&DA_BIPOLAR)!=0 ) code -= resol;
        return  ((float)code)*range/(2*resol);
    }


    // Counter 1 timer.

    /**
     * Configure counter channel for event generation.
     *
     * @param   freq        Clock frequency.
     * @param   gated       Gating availability flag.
     * @exception HeliosException on frequency out of range.
     */
    public void cntrConfig(float freq, boolean gated) {
        // Determine counter frequency and counter value from freq
        // frequency.
        int  count = (int)(CNTR_HIGH_FREQ/freq);
        // count divides the 10,000,000 high clock. If it does not fit in 16 bits, the 100,000 low
        // clock is tried instead. Example: 1000 gives 10000 on the high clock; 100 gives 100000,
        // so 1000 on the low clock. freq 0 casts to Integer.MAX_VALUE and a negative freq gives a
        // negative count; both end in INV_FREQUENCY.
        int clock = CLK_HIGH_FREQ;
        if (count>=65536) {
           count = (int)(CNTR1_LOW_FREQ/freq);
           clock  = CLK_LOW_FREQ;
        }
        if (count<2||count>=65536) {
           throw new HeliosException(INV_FREQUENCY);
        }
        cntrConfig(count, clock, gated);
    }

    /**
     * Configure counter channel for event generation using
     * a user-defined count value and clock frequency source.
     *
     * @param   count       Counter value (2-65535). The event frequency
     *                      is the clock frequency divided by count.
     * @param   clock       Clock frequency selector (0 - high, 1 - low or
     *                      2 - external).
     * @param   gated       Gating availability flag.
     * @exception HeliosException on count out of range or invalid clock.
     * @see     #cntrStart
     */
    public void cntrConfig(int count, int clock, boolean gated) {
         // Count must fit in 16 bits and be at least 2.
         if (count<2||count>=65536) throw new HeliosException(INV_COUNT);
         if ( clock<0 || clock>2 ) throw new HeliosException(INV_CLOCK);

        // Select active clock for counter 1 (bits 6-7).
         int value = 0;
         if (clock==CLK_EXTERNAL) {
            value=CNTR1_EXT_CLOCK;
         }
         else
         if (clock==CLK_LOW_FREQ) {
            value=CNTR1_USE_LOW;
         }
         // Both clock-select bits are written together, so the high clock clears both; other
         // INT_CTL_REG bits are kept.
         updateB(INT_CTL_REG,CNTR1_EXT_CLOCK|CNTR1_USE_LOW,value);

        // Enable the DIO counter lines for external clock or gating.
         if (clock==CLK_EXTERNAL||gated) {
            // DIO_COUNTER is set here and nowhere in this class is it cleared.
            updateB(DIODA_CTL_REG,DIO_COUNTER,DIO_COUNTER);
         }

        // Counter initialization including gate/ungate.
         writeB(PAGE_REG, 0);
         // The value is written on page 0 first, and CNTR_LOAD then makes the counter take it.
         writeW(CNTR_VAL_REG, count);
         writeB(CNTR_CTL_REG, CNTR_ONE|CNTR_LOAD);
         if ( gated ) {
            writeB(CNTR_CTL_REG, CNTR_ONE|CNTR_GATE_ENAB);
         }
         else {
            writeB(CNTR_CTL_REG, CNTR_ONE|CNTR_GATE_DISA);
         }
    }

    /**
     * Start counter (see cntrConfig).
     *
     * @see #cntrConfig
     */
    public void cntrStart() {
        // Each counter command reselects page 0, because the A/D and D/A calls leave page 2
        // selected.
        writeB(PAGE_REG,0);
        writeB(CNTR_CTL_REG,CNTR_ONE|CNTR_ENABLE);
    }

    /**
     * Pause counter (see cntrConfig). Must restart with cntrStart.
     *
     * @see #cntrConfig
     */
    public void cntrStop() {
        writeB(PAGE_REG, 0);
        writeB(CNTR_CTL_REG, CNTR_ONE|CNTR_DISABLE);
    }

    /**
     * Clear counter. Can be issued before cntrStart.
     *
     * @see #cntrConfig
     */
    public void cntrClear() {
        writeB(PAGE_REG, 0);
        writeB(CNTR_CTL_REG, CNTR_CLEAR|CNTR_ONE);
    }

    /**
     * Returns current counter value (a 16-bit word).
     */
    public int cntrRead() {
        writeB(PAGE_REG, 0);
        // The latch comes before the read so the 16-bit value is a single snapshot.
        writeB(CNTR_CTL_REG, CNTR_LATCH|CNTR_ONE);
        return  readW(CNTR_VAL_REG);
    }

    /**
     * Install callback object in order to receive counter interrupts and
     * enable them.
     *
     * @param   cbObj       Target object for callback.
     * @param   cbMeth      Callback method name.
     * @param   cbParm      Callback method arg.
     * @see     #cntrDisable
     */
    public void cntrEnable(Object cbObj, String cbMeth, Object cbParm) {
        // The callback is registered before the card's interrupt is enabled, so the first event
        // already finds a handler.
        super.attachInt(CNTR_INT_ID, 3, 0x07, 0x40, 0x00, 0x04, 0, cbObj, cbMeth, cbParm);
        updateB(INT_CTL_REG, ENAB_TINT, ENAB_TINT);
    }

    /**
     * Cancel counter interrupts and free associated callback resources.
     *
     * @see     #cntrEnable
     */
    public void cntrDisable() {
        // Reverse of cntrEnable: the card stops interrupting before the callback is freed.
        updateB(INT_CTL_REG, ENAB_TINT, 0);
        super.detachInt(CNTR_INT_ID);
    }

}
