package org.galvirio.ccs.bus.messages;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.command.Dictionary;

/** Sent when an agent starts: the commands of each of its components, keyed by path. */
public class StatusCommandDictionary extends StatusMessage<LinkedHashMap<String, Dictionary>, String> {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public StatusCommandDictionary(Map<String, Dictionary> dictionary) {
        super((Class) LinkedHashMap.class, new LinkedHashMap<>(dictionary), "commands");
    }

    public Map<String, Dictionary> getDictionary() {
        return getObject();
    }

    @Override
    protected String encodeObject(LinkedHashMap<String, Dictionary> obj) {
        return String.valueOf(obj.keySet());
    }
}
