package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;

/**
 * Data published by a subsystem: one named value, or a list of them. The encoded form is the
 * flat list of the values.
 */
public class StatusSubsystemData extends StatusMessage<KeyValueData, KeyValueDataList> {

    private static final long serialVersionUID = 1L;

    public StatusSubsystemData(KeyValueData data) {
        super(KeyValueData.class, data, data.getKey());
    }

    public KeyValueData getSubsystemData() throws EmbeddedObjectDeserializationException {
        return getObject();
    }

    public String getDataKey() {
        return getObject().getKey();
    }

    @Override
    protected KeyValueDataList encodeObject(KeyValueData obj) {
        if (obj instanceof KeyValueDataList) {
            return (KeyValueDataList) obj;
        }
        KeyValueDataList list = new KeyValueDataList(obj.getKey(), obj.getCCSTimeStamp());
        list.addData(obj);
        return list;
    }
}
