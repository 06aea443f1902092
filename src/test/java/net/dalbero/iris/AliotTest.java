/*
 * Runs the Aliot transport end to end against a local test server and the host from AppTestBase.
 * It covers connecting and emitting a code, answering RRPC requests, falling back to EMQX when
 * LinkKit cannot start, and reconnecting after the broker drops the session. Each test switches
 * the server to Aliot mode before connecting. Most tests wait with runUntil, which polls a
 * condition for up to ten seconds.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dalbero.iris.cloud.aliot.AliotClient;
import net.dalbero.iris.cloud.emq.EMQClient;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AliotTest extends AppTestBase {

    private final List<String> replies = new CopyOnWriteArrayList<>();

    /** a client of the IoT platform's side that records the device's RRPC replies */
    private MqttClient platform() throws Exception {
        // A separate client named "platform" takes the IoT platform's side and subscribes to both
        // RRPC reply topic families.
        MqttClient platform = new MqttClient("tcp://127.0.0.1:" + server.getMqttPort(), "platform", new MemoryPersistence());
        platform.connect();
        IMqttMessageListener record = (topic, message) -> {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            // Only bodies carrying code 200 are kept. The platform also receives its own requests
            // under the /ext/rrpc prefix, and those must not count as replies.
            if (payload.contains("\"code\":\"200\"")) {
                replies.add(topic + " " + payload);
            }
        };
        platform.subscribe(new String[]{"/ext/rrpc/#", "/sys/+/+/rrpc/response/#"},
                new IMqttMessageListener[]{record, record});
        return platform;
    }

    @Test
    public void connectsOverAliotAndEmits() throws Exception {
        server.setAliot(true);
        String device = connect();
        assertTrue(host.getIrisService().getCloudClient() instanceof AliotClient);
        // The topic is built from the test product key and the device id that connect returned.
        assertEquals("/a1IrisDev/" + device + "/user/iris_app_upstream_dev", host.getIrisService().getUpstreamTopic());

        server.indicate(device, "__emit_code", "{\"keyName\":\"power\",\"keyValue\":\"9000,4500\"}");
        // The emitter records every transmission, so a non-empty list proves that the indication
        // reached IR output.
        assertTrue(host.runUntil(() -> !host.getIrEmitter().transmitted.isEmpty(), 10000));
        assertEquals("power", app.getEmitterCode().getKeyName());
    }

    @Test
    public void rrpcRequestsAreAnswered() throws Exception {
        server.setAliot(true);
        String device = connect();
        MqttClient platform = platform();
        // Three requests are sent: a malformed body, a body with id 7, and a system request whose
        // body has no id. Exactly two replies are expected.
        platform.publish("/ext/rrpc/41//a1IrisDev/" + device + "/user/get", "not json".getBytes(), 0, false);
        platform.publish("/ext/rrpc/42//a1IrisDev/" + device + "/user/get", "{\"id\":\"7\"}".getBytes(), 0, false);
        platform.publish("/sys/a1IrisDev/" + device + "/rrpc/request/99", "{}".getBytes(), 0, false);
        assertTrue(host.runUntil(() -> replies.size() >= 2, 10000));
        // The extra wait after two replies lets a third reply, for instance one to the malformed
        // body, show up in the size check.
        host.run(300);
        platform.disconnect();
        assertTrue(replies.toString(), replies.contains("/ext/rrpc/42//a1IrisDev/" + device
                + "/user/get {\"id\":\"7\", \"code\":\"200\",\"data\":{\"aa\":1} }"));
        assertTrue(replies.toString(), replies.contains("/sys/a1IrisDev/" + device
                + "/rrpc/response/99 {\"id\":\"99\", \"code\":\"200\",\"data\":{} }"));
        assertEquals(replies.toString(), 2, replies.size());
    }

    @Test
    public void failedInitFallsBackToEmqx() throws Exception {
        // Both an unreachable port and an unparsable host must leave the service on EMQClient.
        for (String channelHost : new String[]{"127.0.0.1:1", "not a host:port"}) {
            // a new server per case: the last case's connection must not share the device's id
            // and MQTT files with the new app process
            stopServer();
            startServerAndHost();
            server.setAliot(true);
            // The override is written before connect, because connectToCloud reads it when it
            // connects.
            settings().edit().putString("aliot_channel_host", channelHost).commit();
            connect();
            assertTrue(channelHost, host.getIrisService().getCloudClient() instanceof EMQClient);
        }
    }

    @Test
    public void lostConnectionReconnectsAfterFiveSeconds() throws Exception {
        server.setAliot(true);
        String device = connect();
        // Under MQTT, a second client with the same id makes the broker drop the device's existing
        // session.
        MqttClient sameId = new MqttClient("tcp://127.0.0.1:" + server.getMqttPort(), device, new MemoryPersistence());
        sameId.connect();
        sameId.disconnect();
        host.run(3000);
        server.indicate(device, "__emit_code", "{\"keyName\":\"early\",\"keyValue\":\"100\"}");
        host.run(500);
        // About three and a half seconds after the drop the device must not be back yet, so the
        // indication sent then is lost.
        assertTrue(host.getIrEmitter().transmitted.isEmpty());
        // Keeps resending until one gets through, which shows that the client reconnected on its
        // own.
        assertTrue(host.runUntil(() -> {
            server.indicate(device, "__emit_code", "{\"keyName\":\"late\",\"keyValue\":\"100\"}");
            return !host.getIrEmitter().transmitted.isEmpty();
        }, 10000));
    }
}
