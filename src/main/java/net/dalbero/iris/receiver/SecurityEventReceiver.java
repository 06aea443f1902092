/*
 * Shows the SECURE_EVENT string extra of any received broadcast as a long toast, and logs it
 * first.
 */
package net.dalbero.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SecurityEventReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = SecurityEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String event = intent.getStringExtra("SECURE_EVENT");
        Log.d(LOG_TAG, "security event received : " + event);
        Toast.makeText(context, event, Toast.LENGTH_LONG).show();

    }
}
