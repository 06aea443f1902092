/*
 * The start example: runs the app in Robolectric, its host here, doing the Android host's
 * part and no more. It points the app's settings at the Dalbero server stand-in, grants the
 * storage permissions, launches the launcher activity, types the user name and password,
 * opens the screens the app starts, runs the services it starts and binds, plays the WebView
 * engine, and prints the app's log and what each screen shows, for the given seconds.
 *
 * mvn test -Dtest=StartApp -Dstart.user=admin -Dstart.password=iris-admin -Dstart.seconds=30
 *     [-Dstart.server=127.0.0.1:8082] [-Dstart.mqtt=tcp://127.0.0.1:1883]
 */
package net.dalbero.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        IrisApplication app = (IrisApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE).edit()
                .putString("server_address", System.getProperty("start.server", "127.0.0.1:8082"))
                .putString("mqtt_address", System.getProperty("start.mqtt", "tcp://127.0.0.1:1883"))
                .commit();
        app.onCreate();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndroidHost host = new AndroidHost(app);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "30"));

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity splash = screen;
        host.runUntil(() -> splash.findViewById(R.id.panel_login).getVisibility() == View.VISIBLE
                || shadowOf(splash).peekNextStartedActivity() != null, 10000);
        show(screen);
        if (shadowOf(splash).peekNextStartedActivity() == null) {
            ((EditText) splash.findViewById(R.id.et_user)).setText(System.getProperty("start.user", ""));
            ((EditText) splash.findViewById(R.id.et_password)).setText(System.getProperty("start.password", ""));
            splash.findViewById(R.id.btn_signin).performClick();
        }
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            host.run(2000);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            show(screen);
        }
    }

    private static String lastShown;

    /** prints what the screen shows, when it has changed */
    private static void show(Activity screen) {
        StringBuilder shown = new StringBuilder("== " + screen.getClass().getSimpleName() + " shows:");
        describe(screen.getWindow().getDecorView(), shown);
        shown.append("\n   toast: ").append(ShadowToast.getTextOfLatestToast());
        if (!shown.toString().equals(lastShown)) {
            System.out.println(shown);
        }
        lastShown = shown.toString();
    }

    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE && !(view instanceof WebView)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n   ").append(((TextView) view).getText());
        } else if (view instanceof WebView) {
            shown.append("\n   page: ").append(String.join("\n         ", ((ConsoleWebView) Shadow.extract(view)).loaded));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
