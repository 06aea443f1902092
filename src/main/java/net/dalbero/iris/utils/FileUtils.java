/*
 * Keeps device ids in a properties file on external storage, keyed by "user@server", so a user
 * gets the same id back for the same server. Every call reloads the whole file and every write
 * rewrites all of it. A missing or unreadable file reads as empty, so getDeviceID returns null
 * instead of failing.
 */
package net.dalbero.iris.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Keeps the device id of each user and server in the shared storage, where it outlives the
 * app's own data
 */
public class FileUtils {

    private static File getDeviceIDFile() {
        return new File(Environment.getExternalStorageDirectory(), "dalbero/device_id.properties");
    }

    private static Properties loadDeviceIDs() {
        Properties ids = new Properties();
        File file = getDeviceIDFile();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ids.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public static String getDeviceID(Context context, String userName, String serverAddress) {
        // Example: user "admin" on server "host:8080" is looked up under the key
        // "admin@host:8080". The context argument is not used.
        return loadDeviceIDs().getProperty(userName + "@" + serverAddress);
    }

    public static boolean setDeviceID(Context context, String deviceId, String userName,
                                      String serverAddress) {
        Properties ids = loadDeviceIDs();
        ids.setProperty(userName + "@" + serverAddress, deviceId);
        File file = getDeviceIDFile();
        File dir = file.getParentFile();
        // The folder is created on the first write; if that fails, false is returned and the file
        // is left untouched.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // Writes every stored entry, not just the new one. An IOException is logged and reported
        // as false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ids.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
