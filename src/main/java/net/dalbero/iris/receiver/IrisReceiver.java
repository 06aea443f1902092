/*
 * Forwards an IR send request broadcast to IrisService. It copies the DeviceType, IrCode and Key
 * extras onto a service intent and starts the service. Any other action is only logged.
 */
package net.dalbero.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import net.dalbero.iris.service.IrisService;

public class IrisReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = IrisReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(LOG_TAG, "action : " + action);

        // Only this exact action is handled. Missing extras are forwarded as null.
        if ("net.dalbero.IR_SEND".equals(action)) {
            String deviceType = intent.getStringExtra("DeviceType");
            String irCode = intent.getStringExtra("IrCode");
            String key = intent.getStringExtra("Key");
            Intent service = new Intent(context, IrisService.class);
            service.putExtra("DeviceType", deviceType);
            service.putExtra("IrCode", irCode);
            service.putExtra("Key", key);
            // From API 26 the service is started with startForegroundService, which Android
            // requires for starting a service from the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } else {
            Log.e(LOG_TAG, "unknown action: " + action);
        }

    }
}
