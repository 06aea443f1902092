/*
 * Gson fills eventName and content from the downstream JSON. The constructor never sets eventName,
 * so an Indication built by hand has a null event name.
 */
package net.dalbero.iris.cloud.payload.indication.extensible;

/**
 * An event from the IRIS server on the downstream topic: its name and its content text
 */
public class Indication {

    /**
     * Because the field is transient, Gson neither writes it nor reads it from JSON.
     */
    private transient String sourceTopic;

    private String eventName;

    private String content;

    public Indication(String sourceTopic, String indicationMessage) {
        this.sourceTopic = sourceTopic;
        this.content = indicationMessage;
    }

    public String getEventName() {
        return eventName;
    }

    public String getContent() {
        return content;
    }
}
