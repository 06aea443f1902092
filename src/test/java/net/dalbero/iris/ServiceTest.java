/*
 * Tests IrisService after sign-in. It checks the order of server requests that leads to an EMQX
 * connection, the heartbeat, the handling of __emit_code and __disconnected messages sent down by
 * the server, and the behaviour when the emitter feature is off or the app secret is wrong.
 * Messages are pushed with server.indicate. Results are observed on the server's request and
 * upstream lists, the IR emitter's transmitted list, the emitter page's javascript calls and the
 * IrisService log tag.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import net.dalbero.host.ConsoleWebView;
import net.dalbero.iris.service.IrisService;
import net.dalbero.iris.ui.fragment.EmitterFragment;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class ServiceTest extends AppTestBase {

    /**
     * Reads the recorded calls of the Emitter tab's WebView in the activity that connect() kept in
     * main, so it is valid only after connect().
     */
    private List<String> emitterPage() {
        return ((ConsoleWebView) Shadow.extract(main.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof EmitterFragment).findFirst().get()
                .getView().findViewById(R.id.wv_content))).loaded;
    }

    /** live threads that run the service's code */
    private static long serviceThreads() {
        // The class name is matched by prefix, so frames of IrisService's nested and anonymous
        // classes count as well.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().isAlive()
                && Arrays.stream(thread.getValue()).anyMatch(frame ->
                frame.getClassName().startsWith(IrisService.class.getName()))).count();
    }

    @Test
    public void connectsOverEmqxAndTheEmitterPageShowsIt() throws Exception {
        String device = connect();
        // The four requests must come in exactly this order: admin sign-in, app login, credential
        // fetch, then registration.
        assertEquals(List.of("/dalbero-collect/auth/admin_sign_in", "/dalbero-collect/auth/app_login",
                "/dalbero-collect/credentials/get_credential",
                "/dalbero-collect/credentials/register_iris_app"), server.requests);
        assertTrue(device, device.startsWith("iris_app_"));
        IrisService service = host.getIrisService();
        // The downstream topic contains the device id that the server saw connect.
        assertEquals("/a1IrisDev/" + device + "/user/iris_app_downstream_dev", service.getDownStreamTopic());

        // After a pause and resume, the emitter page must get _appIrisSetConnected with status '2'
        // and the device id twice, the second time in parentheses.
        main.pause().resume();
        assertTrue(host.runUntil(() -> emitterPage().stream().anyMatch(url ->
                url.equals("javascript:_appIrisSetConnected('2', '" + device + " (" + device + ")')")), 10000));
    }

    @Test
    public void heartbeatGoesUpEveryMinuteAndItsAnswerIsNoted() throws Exception {
        connect();
        // After 55 s only __connect has gone up, so no heartbeat is sent before the minute. Within
        // the next 15 s the heartbeat goes up and the client's heartbeat flag becomes 1.
        host.run(55000);
        assertEquals(List.of("__connect"), server.upstream);
        assertTrue(host.runUntil(() -> server.upstream.contains("__heart_beat")
                && host.getIrisService().getCloudClient().getHeartBeatFlag() == 1, 15000));
    }

    @Test
    public void emitCodeIsShownAndTransmitted() throws Exception {
        String device = connect();
        server.indicate(device, "__emit_code",
                "{\"categoryName\":\"TV\",\"brandName\":\"Acme\",\"keyName\":\"power\",\"keyValue\":\"9000,4500,560\"}");
        assertTrue(host.runUntil(() -> !host.getIrEmitter().transmitted.isEmpty(), 10000));
        // Each transmit is recorded as an int[][]: 38000 is expected at [0][0], and the parsed
        // pattern is expected as [1].
        assertEquals(38000, host.getIrEmitter().transmitted.get(0)[0][0]);
        assertArrayEquals(new int[]{9000, 4500, 560}, host.getIrEmitter().transmitted.get(0)[1]);
        assertEquals("power", app.getEmitterCode().getKeyName());
        assertTrue(host.runUntil(() -> emitterPage().stream().anyMatch(url ->
                url.startsWith("javascript:_appIrisUpdateEmit('{\"categoryName\":\"TV\"")), 10000));
    }

    @Test
    public void badPatternsTransmitNothing() throws Exception {
        String device = connect();
        // Each pattern must be refused: one has an empty field, one a negative value and one a
        // zero.
        for (String pattern : new String[]{"9000,,560", "9000,-4500,560", "9000,0"}) {
            server.indicate(device, "__emit_code", "{\"keyName\":\"bad\",\"keyValue\":\"" + pattern + "\"}");
            // Waiting until getEmitterCode holds this pattern shows the message was handled before
            // the next one is sent.
            assertTrue(host.runUntil(() -> app.getEmitterCode() != null
                    && pattern.equals(app.getEmitterCode().getKeyValue()), 10000));
        }
        // Another 200 ms gives a transmit of the last pattern time to happen before the test
        // checks that none did.
        host.run(200);
        assertTrue(host.getIrEmitter().transmitted.isEmpty());
    }

    @Test
    public void disconnectPreparesTheConnectionAgain() throws Exception {
        String device = connect();
        server.indicate(device, "__disconnected", "");
        assertTrue(host.runUntil(() -> app.getEmitterSocketStatus() == 0, 10000));
        // After the disconnect, two more requests follow the four made by connect(), and the
        // second of them is register_iris_app.
        assertTrue(host.runUntil(() -> server.requests.size() == 6, 10000));
        assertEquals("/dalbero-collect/credentials/register_iris_app", server.requests.get(5));

        // The connect thread's log line appears twice in total: once for the first connection and
        // once after the disconnect.
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("IrisService").stream()
                .filter(item -> item.msg.equals("running thread to connecting to EMQX")).count() == 2, 10000));
        host.run(1500);
        // After 1.5 s exactly two service threads are alive, and onDestroy must end both within 5
        // s.
        assertEquals("one reconnect loop and the heartbeat", 2, serviceThreads());
        host.getIrisService().onDestroy();
        assertTrue("threads outlive the service", host.runUntil(() -> serviceThreads() == 0, 5000));
    }

    @Test
    public void emitterOffConnectsNothing() throws Exception {
        grantStorage();
        settings().edit().putBoolean("feature_emitter", false).commit();
        signInToMain();
        // With feature_emitter off, the service shows service_not_start and never fetches
        // credentials, so only the two sign-in requests are made.
        assertTrue(host.runUntil(() -> app.getString(R.string.service_not_start)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        host.run(500);
        assertEquals(List.of("/dalbero-collect/auth/admin_sign_in", "/dalbero-collect/auth/app_login"),
                server.requests);
    }

    @Test
    public void wrongAppSecretIsRefused() throws Exception {
        grantStorage();
        // The bundle is changed and written back into the shadow's package info, so the app reads
        // dalbero_app_secret as "wrong".
        Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), 128).metaData;
        metaData.putString("dalbero_app_secret", "wrong");
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        signInToMain();
        host.run(1000);
        // With the secret refused, no credential request follows the login, the socket status
        // stays 0 and the service logs the failure.
        assertEquals(List.of("/dalbero-collect/auth/admin_sign_in", "/dalbero-collect/auth/app_login"),
                server.requests);
        assertEquals(0, app.getEmitterSocketStatus());
        assertTrue("the refusal is not reported", ShadowLog.getLogsForTag("IrisService").stream()
                .anyMatch(item -> item.msg.equals("Iris APP sign in failed")));
    }
}
