package org.galvirio.ccs.drivers.canopen;

/**
 * Classe qui décrit les messages de protocole SDO 1.Définit le comportement des
 * messages SDO et le format des messages
 *
 */
public class SDOMessage extends CanOpenMessage {

    public SDOMessage(int cob, int nodeId, boolean rtr, short length, byte[] data) {
        super(cob, nodeId, rtr, length, data);
    }

    //The command code is held in the first byte of the data
    byte getCommandeCode() {
        return data[0];
    }

    void setCommandeCode(byte commandCode) {
        data[0] = commandCode;
    }

    /**
     * Bytes 1 and 2 hold the object index, so the subindex sits at byte 3, and data must hold at
     * least four bytes.
     */
    byte getSubIndex() {
        return data[3];
    }

    void setSubIndex(byte subindex) {
        data[3] = subindex;
    }

}
