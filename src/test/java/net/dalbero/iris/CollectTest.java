/*
 * Tests the collecting path. An IR_SEND broadcast from another app carries a device type, key and
 * code; the service sends these to the server's collect_code endpoint and, when the code is
 * accepted, appends a line to the day's log file. The tests also cover a refused code, a broadcast
 * before sign-in that gives the sign-in hint toast and sends no request, and a SECURE_EVENT
 * broadcast shown as a toast.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.dalbero.iris.service.IrisService;
import net.dalbero.iris.utils.VeDate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class CollectTest extends AppTestBase {

    /**
     * The file name uses the first 10 characters of VeDate's current date string. The file is
     * deleted after each test so that a line written by one test is not seen by the next.
     */
    private final File log = new File("/data/dalbero/collect/collect_log_"
            + VeDate.getStringDate().substring(0, 10) + ".txt");

    @After
    public void removeLog() {
        log.delete();
    }

    private void sendCode(String code) {
        app.sendBroadcast(new Intent("net.dalbero.IR_SEND").putExtra("DeviceType", "TV")
                .putExtra("IrCode", code).putExtra("Key", "power"));
    }

    private String logText() throws Exception {
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void codeFromAnotherAppIsCollectedAndLogged() throws Exception {
        connect();
        sendCode("9000,4500,560");
        assertTrue(host.runUntil(() -> !server.collectedCodes.isEmpty(), 10000));
        assertEquals("9000,4500,560", server.collectedCodes.get(0).get("code").getAsString());
        assertTrue(host.runUntil(() -> log.exists(), 10000));
        // Exactly one line is expected: a bracketed timestamp, then type, key and code separated
        // by ", ", ended by CRLF.
        assertTrue(logText(), logText().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] TV, power, 9000,4500,560\r\n"));
    }

    @Test
    public void refusedCodeWritesNoLine() throws Exception {
        connect();
        sendCode("");
        assertTrue(host.runUntil(() -> server.requests.contains("/dalbero-collect/collect/collect_code"), 10000));
        // Once the request has been seen, a further 300 ms lets a late reply be handled before the
        // test checks that nothing was stored or logged.
        host.run(300);
        assertTrue(server.collectedCodes.isEmpty());
        assertFalse(log.exists());
    }

    @Test
    public void withoutSignInTheServiceAsksForIt() throws Exception {
        app.startForegroundService(new Intent(app, IrisService.class));
        assertTrue(host.runUntil(() -> server.requests.contains("/dalbero-collect/auth/app_login"), 10000));
        // The service's own app_login happens first. The toast is reset after it so that only a
        // toast caused by the broadcast counts.
        ShadowToast.reset();
        sendCode("9000,4500,560");
        assertTrue(host.runUntil(() -> app.getString(R.string.signin_hint)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The request list still holds only the app_login call, so the code never reached
        // collect_code.
        assertEquals(List.of("/dalbero-collect/auth/app_login"), server.requests);
    }

    @Test
    public void securityEventIsShown() throws Exception {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("net.dalbero.SECURE_EVENT").setPackage(app.getPackageName())
                .putExtra("SECURE_EVENT", "screen lock removed"));
        assertTrue(host.runUntil(() -> "screen lock removed".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
