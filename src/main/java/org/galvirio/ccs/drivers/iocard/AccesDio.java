package org.galvirio.ccs.drivers.iocard;

import java.util.Optional;

/**
 * The support implementation for DIO-96 and other cards based on 82C55 chips,
 * from Acces I/O Products, Inc.
 */
public final class AccesDio extends Iocard {

    // Accesible registers.

    public static final int ISA_N_REGS               = 25;
    public static final int PCI_N_REGS               = 16;
    public static final int PORTA_REG                = 0;   //  Port A data
    public static final int PORTB_REG                = 1;   //  Port B data
    public static final int PORTC_REG                = 2;   //  Port C data
    public static final int CONF_REG                 = 3;   //  DIO config. (both cards)
    public static final int SETUP_REG                = 11;  //  PCI setup reg.
    public static final int RESET_REG                = 15;  //  PCI card reset
    public static final int ISA_STATUS_AND_RESET_REG = 24;  //  ISA card staus/reset

    // Board parameters.

    public static final int PCI_VENDOR_ID            = 0x494F;
    public static final int PCI_MIN_IO_ADDR          = 0xC000;

    // Input mask values to DIO conf. method.

    public static final int INPUT_A                  = 0x1;
    public static final int INPUT_B                  = 0x2;
    public static final int INPUT_C_LOW              = 0x4;
    public static final int INPUT_C_HIGH             = 0x8;

    // Interrupt mask values  (to attachInt() setup method).

    public static final int INTERRUPT_A              = 0x1;
    public static final int INTERRUPT_B              = 0x2;
    public static final int INTERRUPT_C              = 0x4;


    /**
     * Null after the deprecated no-arg constructor until init runs; getIrq, getBase, getNregs and
     * attachInt throw NullPointerException until then.
     */
    private CardInfo card;

    /**
     * A negative base requests PCI detection by vendor id, and the irq argument is then ignored in
     * favour of the card's own.
     */
    public AccesDio(final int base, final int irq) {
        this.card=new CardInfo(base, irq);
        super.init(card.base, card.nregs, card.irq);
    }

    // Explicit deferred initialization. To be removed.
    @Deprecated
    public AccesDio() {
        card = null;
    }

    /**
     * Resolved addressing for one card. An explicit base at or above PCI_MIN_IO_ADDR is taken as
     * PCI with 16 registers, any lower base as ISA with 25.
     */
    private static final class CardInfo {
        final int irq;
        final int base;
        final int nregs;
        final boolean isPCI;

        CardInfo(final int base, final int irq) {
            if ( base >= 0 ) {
                this.irq = irq;
                this.base = base;
                this.isPCI = base >= PCI_MIN_IO_ADDR;
                this.nregs = this.isPCI ? PCI_N_REGS : ISA_N_REGS;
            }
            else {
                // No address given: look up the PCI card.
                final Optional<PciCard> card = PciCard.fromVendorId(PCI_VENDOR_ID);
                if ( !card.isPresent() ) {
                    // Detection failure throws instead of leaving fields unset, so every CardInfo
                    // that is built is complete.
                    throw new PciCard.Error("Can't find an Acces PCI card. Provide I/O addr and IRQ", null);
                }
                this.irq = card.get().getIrq();
                // The I/O base comes from the card's third resource (index 2).
                this.base = (int) card.get().getResources().get(2).start();
                this.nregs = PCI_N_REGS;
                this.isPCI = true;
            }
        }
    }

    // Explicit deferred initialization. To be removed.
    @Deprecated
    public void init(final int base, final int irq) {
        // Replaces any earlier CardInfo and calls Iocard.init again with the new values.
        this.card=new CardInfo(base, irq);
        super.init(card.base, card.nregs, card.irq);
    }

    public int getIrq()   { return card.irq; }
    public int getBase()  { return card.base; }
    public int getNregs() { return card.nregs; }


    // DIO line configuration bit codes.
    //
    // DIO port lines must be set either as inputs or as outputs by
    // writing a mode word into the Configuration Register.  This table
    // maps the input line mask to the mode word giving the desired
    // configuration.
    //
    // The input line mask bits are mapped as follows (LSB to MSB):
    //
    //   bit 0:  port A                  (0=>output,            1=>input)
    //   bit 1:  port B                  (0=>output,            1=>input)
    //   bit 2:  port C low nibble       (0=>output,            1=>input)
    //   bit 3:  port C high nibble      (0=>output,            1=>input)

    /**
     * DIO line configuration. Mark the lines that should be configured to
     * detect input.
     *
     * @param inputLineMask DIO line mask.
     */
    public void dioConfig( final int inputLineMask ) {
        // Only the low four bits index the 16-entry table, so higher mask bits are ignored; 0x13
        // selects the same entry as 0x3.
        writeB(CONF_REG, dioConf[inputLineMask&0xF]);
    }

    // Actual lookup table.

    private static final int[] dioConf = { 0x80, 0x90, 0x82, 0x92,
                                           0x81, 0x91, 0x83, 0x93,
                                           0x88, 0x98, 0x8A, 0x9A,
                                           0x89, 0x99, 0x8B, 0x9B };


    // Programmed i/o read/write methods.

    /**
     * Read eight consecutive DIO lines returning their current value.
     * <p>
     * Port must be configured as an input. Port 0 reads bits 0-7,
     * port 1 bits 8-15 and port 2 bits 16-23.
     *
     * @param port  Port number (0, 1, or 2)
     * @return      Port value
     */
    public int dioInp( final int port ) {
        // The port number is also the register offset, since ports A, B and C are registers 0, 1
        // and 2.
        if ( port<0||port>2 ) throwInvPort();
        return readB(port);
    }


    /**
     * Write eight bits onto selected port.
     * <p>
     * Port must be configured as an output. A value of 1 forces that bit.
     * <br>
     * Port 0 writes bits 0-7, port 1 bits 8-15 and port 2 bits 16-23.
     *
     * @param port   Port number (0, 1, or 2)
     * @param value  Port vlue
     */
    public void dioOut( final int port, final int value ) {
        if ( port<0||port>2 ) throwInvPort();
        writeB(port, value);
    }


    /**
     * Read a single DIO bit.
     *
     * @param port  Port number (0, 1, or 2)
     * @param bit   Port bit number (0 to 7)
     * @return      Port bit value
     */
    public int dioInpBit( final int port, final int bit ) {
        if ( port<0||port>2 ) throwInvPort();
        return (readB(port)>>bit)&1;
    }


    /**
     * Write a single DIO bit value. This is a read-modify-write operation.
     * 
     * @param port  Port number (0, 1, or 2)
     * @param bit   Port bit number (0 to 7)
     * @param value Port bit value
     */
    public void dioOutBit( final int port, int bit, final int value ) {
        if ( port<0||port>2 ) throwInvPort();
        // value should be 0 or 1, because it is shifted to the bit position under a one-bit mask.
        updateB(port, 1<<bit, value<<bit);
    }


    /**
     * Set a DIO bit.
     * <p>
     * Most DIO-96 card hardware does not allow atomic set or reset bit
     * operations. This API does nonetheless, but using a
     * read-modify-write sequence, whch may slow down the execution.
     *
     * @param port  Port number (0, 1, or 2)
     * @param bit   Port bit number (0 to 7)
     */
    public void dioSetBit( int port, int bit ) {
        if ( port<0||port>2 ) throwInvPort();
        final int value = (1<<bit);
        updateB(port, value, value);
    }


    /**
     * Clear a DIO bit.
     * <p>
     * Most DIO-96 card hardware does not allow atomic clear bit
     * operations. This API does nonetheless, but using a
     * read-modify-write sequence, whch may slow down the execution.
     *
     * @param port  Port number (0, 1, or 2)
     * @param bit   Port bit number (0 to 7)
     */
    public void dioClrBit( int port, int bit ) {
        if ( port<0||port>2 ) throwInvPort();
        updateB(port, 1<<bit, 0);
    }


    // Interrupt support.

    /**
     * Request DIO interrupts.
     * <p>
     * Requires the configuration of a callback method for the interrupt
     * handler. The first argument sets up the callback target object, the
     * second is the name of the handler method and the last one is passed
     * to the handler when it is called.
     * <p>
     * Interrupts are enabled automatically as they are requested.
     * Take care of disabling them when no longer needed.
     *
     * @param mask          Interrupt mask (INTERRUPT_A, INTERRUPT_B, INTERRUPT_C)
     * @param cbObj         Target object for callback
     * @param cbMeth        Callback method name
     * @param cbParm        Callback method arg.
     */
    public void attachInt( int mask, Object cbObj, String cbMeth, Object cbParm ) {
        // Both branches register interrupt id 0, the id detachInt releases; only the register
        // layout handed to the native handler differs.
        if ( card.isPCI ) {
            super.attachInt(0, 2, 0x00, 0, 0x0F, 0, 0, cbObj, cbMeth, cbParm);
        } else {
            super.attachInt(0, 1, 0x18, 0x0F, 0x18, 0, 0, cbObj, cbMeth, cbParm);
        }
        // Each requested source clears its bit in the low six setup bits. Example:
        // INTERRUPT_A|INTERRUPT_C (5) writes 0x3F^5 = 0x3A.
        writeB(SETUP_REG, 0x3F^(mask&7));
    }


    /**
     * Cancel all DIO interrupts.
     *
     * @see   #attachInt
     */
    public void detachInt() {
        // The setup bits are set before the handler is detached, so the card stops raising
        // interrupts while the callback is still installed.
        writeB(SETUP_REG, 0x3F);
        super.detachInt(0);
    }

    /**
     * Shared range check (0-2) for every DIO accessor.
     */
    private void throwInvPort() {throw new AccesDioException("Invalid port number");}
}
