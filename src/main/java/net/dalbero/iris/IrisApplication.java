/*
 * Serves as the process-wide holder that activities and the service reach through the Application
 * context. On start it points the singleton WebApi at the stored server address, then keeps the
 * signed-in admin and the running IrisService in memory. It derives the MQTT and console addresses
 * from that same stored setting. Every setting lives in one private preferences file, so
 * clearApplicationData wipes the server address together with the feature flags. The service must
 * register through setBackgroundService before the emitter queries return anything but their
 * defaults.
 */
package net.dalbero.iris;

import android.app.Application;
import android.content.SharedPreferences;

import net.dalbero.iris.http.WebApi;
import net.dalbero.iris.model.Admin;
import net.dalbero.iris.model.EmitCode;
import net.dalbero.iris.service.IrisService;

/**
 * The IRIS application: holds the Dalbero server address, the signed in admin and the
 * background service, and reads the app's settings (shared preferences "CODE_COLLECTOR").
 */
public class IrisApplication extends Application {

    /**
     * 1 for the release Dalbero server, 0 for a development one
     */
    public static int runtime = 0;

    public static final boolean BETA = false;

    public WebApi mWebAPI;

    private IrisService mBackgroundService;

    private Admin mAdmin;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service, so every later request already
        // sees the stored address.
        mWebAPI = WebApi.getInstance();
        String serverAddress = getSettings().getString("server_address", null);
        // With no stored address, as on a first run or after logout, the WebApi's address is left
        // untouched.
        if (serverAddress != null) {
            mWebAPI.setAddress(serverAddress);
        }
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences("CODE_COLLECTOR", MODE_PRIVATE);
    }

    private String getServerAddress() {
        return getSettings().getString("server_address", "api.server.example");
    }

    public IrisService getBackgroundService() {
        return mBackgroundService;
    }

    public void setBackgroundService(IrisService backgroundService) {
        mBackgroundService = backgroundService;
    }

    /**
     * the MQTT broker: the "mqtt_address" setting, else port 1883 of the Dalbero server's host
     */
    public String getMQTTAddress() {
        String host = getServerAddress().split(":")[0];
        return getSettings().getString("mqtt_address", "tcp://" + host + ":1883");
    }

    public boolean getFeatureCollector() {
        return getSettings().getBoolean("feature_collector", true);
    }

    public boolean getFeatureEmitter() {
        return getSettings().getBoolean("feature_emitter", true);
    }

    public Admin getAdmin() {
        return mAdmin;
    }

    public void setAdmin(Admin admin) {
        mAdmin = admin;
    }

    /**
     * logout: forgets the signed in admin and every setting
     */
    public void clearApplicationData() {
        // commit() writes synchronously, so the settings are gone from disk before logout
        // continues. The WebApi's in-memory address is not reset here.
        getSettings().edit().clear().commit();
        mAdmin = null;
    }

    public void setWebAPIAddress(String address) {
        mWebAPI.setAddress(address);
    }

    /**
     * keeps the server address that the admin signs in with and points the web API at it
     */
    public void setHttpServer(String address) {
        // apply() persists asynchronously, but the WebApi is updated at once, so the new address
        // is used even while the write is pending.
        getSettings().edit().putString("server_address", address).apply();
        setWebAPIAddress(address);
    }

    public EmitCode getEmitterCode() {
        // Callers get null here, and 0 below, until the service has registered itself.
        return mBackgroundService == null ? null : mBackgroundService.getCurrentEmitCode();
    }

    public int getEmitterSocketStatus() {
        return mBackgroundService == null ? 0 : mBackgroundService.getEmitterSocketStatus();
    }

    /**
     * the console pages (/apps/*.html) are served by the Dalbero server
     */
    public String getConsoleAddress() {
        String address = getServerAddress();
        // Only addresses containing that domain get https. Any other address, including a bare IP,
        // is reached over plain http.
        return (address.contains("dalbero.net") ? "https://" : "http://") + address;
    }
}
