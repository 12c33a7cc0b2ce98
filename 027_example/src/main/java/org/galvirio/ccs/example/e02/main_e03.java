package org.galvirio.ccs.example.e02;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;

/** 
 * Example e03
 * 
 * voir module ListenInfoStatusBsus.java
 * 
 * Ce module est un listener des PORTS de STATUS du super module
 * Si la valeur recue est negative, l'offset est augmente
 * et envoye par commande via ListenInfoStatusBsus
 */
public class main_e03 extends Module {

    private static final long serialVersionUID = -6106266330213856428L;
    ListenInfoStatusBsus aListenerBus = null;

    /**
     * This is static, so the offset builds up across all instances and is never reset.
     */
    static double offset = 0.0;

    @SuppressWarnings("deprecation")
    public main_e03() {
        aListenerBus = new ListenInfoStatusBsus(this);
    }

    public void processStatusInfo(ValueNotification dt) {
        System.out.println((Object) dt.getData());
        // The data's string form must parse as a double, or this throws NumberFormatException.
        double val = Double.parseDouble(dt.getData().toString());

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
