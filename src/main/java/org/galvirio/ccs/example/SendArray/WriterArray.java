package org.galvirio.ccs.example.SendArray;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.common.UnaryOpModule;

/** WriterArray Module
 * 
 * Stocke les signaux dans un ArraySignal
 * A chaque signal recu, on le stocke dans l'ArraySignal
 * l'ArraySignal contient jusqu'a 10 signaux
 * 
 * Quand il contient 10 signaux, il est envoye sur le bus
 * et le conteneur (ArraySignal) est ensuite remis a zero
 */
public class WriterArray extends UnaryOpModule {

    private static final long serialVersionUID = 626649409328703333L;

    ArraySignal TmpArray = new ArraySignal();

    public Object processInput(String input, String output, Object val, long timeStamp) {

        // val must be a Double here, or this cast throws ClassCastException.
        Module.log.info("WriterArray signal= " + (Double) val);

        // The list is cleared after every tenth signal, so ids always run from foo0 to foo9.
        String Id = "foo" + TmpArray.aArray.size();
        double tpd = Double.parseDouble(val.toString());

        TmpArray.add(Id, 2, tpd, System.currentTimeMillis());

        // The tenth signal triggers publishing, and then the same ArraySignal instance is emptied
        // for reuse.
        if (TmpArray.aArray.size() >= 10) {
            publishData("ArraySignal", TmpArray);
            TmpArray.aArray.clear();
        }

        return null;
    }

}
