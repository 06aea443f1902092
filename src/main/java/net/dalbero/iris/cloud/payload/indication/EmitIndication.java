/*
 * Turns an indication's message into an EmitCode by parsing it as JSON during construction, while
 * the Indication base keeps the topic and raw message.
 */
package net.dalbero.iris.cloud.payload.indication;

import com.google.gson.Gson;

import net.dalbero.iris.cloud.payload.indication.extensible.Indication;
import net.dalbero.iris.model.EmitCode;

/**
 * Indicate an event to emit IR codes from AMS broker
 */
public class EmitIndication extends Indication {

    private EmitCode emitCode;


    public EmitIndication(String sourceTopic, String indicationMessage) {
        super(sourceTopic, indicationMessage);

        Gson gson = new Gson();
        // Malformed JSON makes Gson throw here, so construction fails; a null or empty message
        // leaves emitCode null.
        emitCode = gson.fromJson(indicationMessage, EmitCode.class);

    }

    public EmitCode getEmitCode() {
        return emitCode;
    }

    public void setEmitCode(EmitCode emitCode) {
        this.emitCode = emitCode;
    }
}
