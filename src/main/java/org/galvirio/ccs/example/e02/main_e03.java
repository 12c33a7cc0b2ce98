package org.galvirio.ccs.example.e02;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;

/** 
 * Example e03
 * 
 * voir module ListenInfoStatusBus.java
 * 
 * Ce module est un listener des PORTS de STATUS du super module
 * Si la valeur recue est negative, l'offset est augmente
 * et envoye par commande via ListenInfoStatusBus
 */
public class main_e03 extends Module {

    private static final long serialVersionUID = -6106266330213856428L;
    ListenInfoStatusBus aListenerBus = null;

    /**
     * The offset of this module, never reset.
     */
    double offset = 0.0;

    @SuppressWarnings("deprecation")
    public main_e03() {
        aListenerBus = new ListenInfoStatusBus(this);
    }

    public void processStatusInfo(ValueNotification dt) {
        System.out.println(dt.getData());
        // A value whose string form is no number is skipped.
        double val;
        try { val = Double.parseDouble(dt.getData().toString()); }
        catch (NumberFormatException e) { return; }

        if (val < 0) {
            // Subtracting a negative value raises the offset: an offset of 1.5 and a val of -2
            // give 3.5.
            offset = offset - val;
            String sVal = Double.toString(offset);
            System.out.println("<0");
            System.out.println(offset);
            aListenerBus.commandOffset(sVal);
        }

    }

}
