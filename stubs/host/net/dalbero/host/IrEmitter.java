/*
 * Stand-in for the device's consumer IR service, which Robolectric does not have: it has an
 * emitter and records what it is asked to transmit.
 */
package net.dalbero.host;

import android.hardware.IConsumerIrService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IrEmitter extends IConsumerIrService.Stub {

    /** carrier frequency then pattern, for each transmit */
    public final List<int[][]> transmitted = new CopyOnWriteArrayList<>();

    @Override
    public boolean hasIrEmitter() {
        // Always true here, while the platform service reports whether the device has IR hardware.
        return true;
    }

    @Override
    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
        System.out.println("IR emitter: " + carrierFrequency + " Hz, " + java.util.Arrays.toString(pattern));
        transmitted.add(new int[][]{{carrierFrequency}, pattern});
    }

    @Override
    public int[] getCarrierFrequencies() {
        return new int[]{30000, 60000};
    }
}
