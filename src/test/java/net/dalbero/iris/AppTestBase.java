/*
 * Base for the Robolectric tests. Before each test it starts a DalberoServer, stores the server's
 * HTTP and MQTT addresses in the app's preferences, calls the application's onCreate again and
 * builds an AndroidHost; after each test it stops the server. Subclasses drive the UI through
 * helpers that build on one another: launchToLoginPanel, typeAndSignIn and nextStartedActivity
 * combine into signInToMain, and connect adds storage permission and waits for the emitter
 * connection. Every wait goes through host.runUntil, which pumps the main looper and the started
 * services, so background work only advances while a helper is waiting.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import net.dalbero.host.AndroidHost;
import net.dalbero.host.ConsoleWebView;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.activity.SplashActivity;
import net.dalbero.stub.DalberoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the app in Robolectric against the Dalbero server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleWebView.class)
public abstract class AppTestBase {

    protected DalberoServer server;
    protected IrisApplication app;
    protected AndroidHost host;

    @Before
    public void startServerAndHost() throws Exception {
        server = new DalberoServer(0, 0);
        server.start();
        app = (IrisApplication) RuntimeEnvironment.getApplication();
        // The ports are read from the running server, so this must come after start(). commit()
        // writes synchronously, so the addresses are stored before app.onCreate() runs below.
        settings().edit()
                .putString("server_address", "127.0.0.1:" + server.getHttpPort())
                .putString("mqtt_address", "tcp://127.0.0.1:" + server.getMqttPort())
                .commit();
        app.onCreate();
        // AndroidHost is built last. Its constructor interrupts threads left by an earlier test
        // and clears the app's singletons, then registers the IR emitter and the MqttService
        // binder.
        host = new AndroidHost(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences settings() {
        // This is the preferences file that the tests seed and read for admin_id, admin_token,
        // admin_type and the feature flags.
        return app.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** launches the app at its launcher activity and waits for the login panel */
    protected SplashActivity launchToLoginPanel() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The result of runUntil is ignored, so after 10 s without the panel the splash is
        // returned anyway and the caller's next step fails instead.
        host.runUntil(() -> splash.findViewById(R.id.panel_login).getVisibility() == View.VISIBLE, 10000);
        return splash;
    }

    protected void typeAndSignIn(SplashActivity splash, String user, String password) {
        ((EditText) splash.findViewById(R.id.et_user)).setText(user);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.findViewById(R.id.btn_signin).performClick();
    }

    /** waits for the activity to start the next one, and returns that intent or null */
    protected Intent nextStartedActivity(AppCompatActivity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent it returns, so the intent must be stored the moment it is non-null.
        // The result stays null if nothing starts within 10 s.
        Intent[] next = new Intent[1];
        host.runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** signs in as the stand-in's admin from the app's start and opens the main screen */
    protected MainActivity signInToMain() throws InterruptedException {
        SplashActivity splash = launchToLoginPanel();
        typeAndSignIn(splash, "admin", "iris-admin");
        Intent main = nextStartedActivity(splash);
        // The started intent only names MainActivity and Robolectric does not launch it, so the
        // activity is built here from that intent.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    protected ActivityController<MainActivity> main;

    /** signs in from the app's start, with storage granted, and waits for the IRIS connection */
    protected String connect() throws Exception {
        grantStorage();
        MainActivity activity = signInToMain();
        // A second MainActivity is built from the same intent and kept in main, so tests can
        // pause, resume and read its fragments.
        main = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
        // Waits up to 20 s for emitter socket status 2, which the failure message treats as
        // connected. The device id is then taken from the first of the server's connected devices,
        // so exactly one connected device is expected.
        assertTrue("not connected", host.runUntil(() -> app.getEmitterSocketStatus() == 2, 20000));
        return server.getConnectedDevices().iterator().next();
    }
}
