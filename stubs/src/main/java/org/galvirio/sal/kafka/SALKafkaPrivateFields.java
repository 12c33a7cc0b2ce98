package org.galvirio.sal.kafka;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for SAL: the private fields every SAL record carries on Kafka. */
public class SALKafkaPrivateFields {

    /** TAI is ahead of UTC by 37 s. */
    private static final double TAI_OFFSET = 37.0;

    public static Map<String, Object> compute(String cscName, int seqNum, String revCode) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("private_revCode", revCode);
        fields.put("private_sndStamp", System.currentTimeMillis() / 1000.0 + TAI_OFFSET);
        fields.put("private_seqNum", seqNum);
        fields.put("private_identity", cscName);
        fields.put("private_origin", (int) ProcessHandle.current().pid());
        return fields;
    }
}
