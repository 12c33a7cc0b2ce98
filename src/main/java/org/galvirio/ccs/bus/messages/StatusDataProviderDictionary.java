/*
 * Carries an agent's DataProviderDictionary on the status bus under the fixed summary "data
 * dictionary". Listeners get its string form as the encoded data, which BusMessage computes on
 * first request and keeps.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.DataProviderDictionary;

/** Sent when an agent starts: the descriptions of the data it publishes. */
public class StatusDataProviderDictionary extends StatusMessage<DataProviderDictionary, String> {

    private static final long serialVersionUID = 1L;

    public StatusDataProviderDictionary(DataProviderDictionary dictionary) {
        super(DataProviderDictionary.class, dictionary, "data dictionary");
    }

    public DataProviderDictionary getDataProviderDictionary() {
        return getObject();
    }

    @Override
    protected String encodeObject(DataProviderDictionary obj) {
        // A null dictionary encodes as the text "null".
        return String.valueOf(obj);
    }
}
