/*
 * Wraps a connection indication as its source topic and raw message, adding no state or behavior
 * beyond the Indication base class.
 */
package net.dalbero.iris.cloud.payload.indication;

import net.dalbero.iris.cloud.payload.indication.extensible.Indication;

/**
 * Indicate a MQTT with iot-auth connected with the gateway
 */
public class ConnectedIndication extends Indication {

    public ConnectedIndication(String sourceTopic, String indicationMessage) {
        super(sourceTopic, indicationMessage);
    }
}
