package org.galvirio.ccs.subsystem.ocsbridge;

/** Where a routed bus value goes: a field of a topic. */
class PublicationRoute {

    private final String topicShortName;
    private final String fieldName;

    PublicationRoute(String topicShortName, String fieldName) {
        this.topicShortName = topicShortName;
        this.fieldName = fieldName;
    }

    String getTopicShortName() {
        return topicShortName;
    }

    String getFieldName() {
        return fieldName;
    }
}
