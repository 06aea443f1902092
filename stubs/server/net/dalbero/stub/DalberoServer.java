/*
 * Stand-in for the Dalbero server, which can't be had here. One program: the HTTP API that
 * the app's WebApi calls, the console pages (/apps/*.html), an MQTT broker (moquette) that
 * serves as EMQX and as the Aliyun IoT platform, and the IRIS side of the MQTT topics.
 * Its admins, app key and credentials come from dalbero-server.json beside it.
 *
 * Start: DalberoServer [httpPort [mqttPort]] [--aliot]   (defaults 8082 and 1883, on 127.0.0.1;
 * --aliot hands out device tokens, so that the app connects through LinkKit)
 */
package net.dalbero.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DalberoServer {

    private final JsonObject data;
    private final int httpPort;
    private final int mqttPort;
    private volatile boolean aliot;

    private final Map<Integer, String> adminTokens = new ConcurrentHashMap<>();
    private final Map<Integer, String> appTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** downstream topic of each connected device, by device name */
    private final Map<String, String> connected = new ConcurrentHashMap<>();
    /** the paths of the API requests, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** the names of the devices' upstream MQTT messages, in order */
    public final List<String> upstream = new CopyOnWriteArrayList<>();
    /** the IR codes collected, as the requests sent them */
    public final List<JsonObject> collectedCodes = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(100);

    private HttpServer http;
    private Server broker;
    private MqttAsyncClient iris;

    /** port 0 picks a free port */
    public DalberoServer(int httpPort, int mqttPort) throws IOException {
        this.httpPort = httpPort == 0 ? freePort() : httpPort;
        this.mqttPort = mqttPort == 0 ? freePort() : mqttPort;
        try (InputStream in = DalberoServer.class.getResourceAsStream("/dalbero-server.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8082;
        int mqtt = args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : 1883;
        DalberoServer server = new DalberoServer(http, mqtt);
        server.setAliot(List.of(args).contains("--aliot"));
        server.start();
        System.out.println("Dalbero server stand-in: http://127.0.0.1:" + http + ", tcp://127.0.0.1:" + mqtt);
        Thread.currentThread().join();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public void setAliot(boolean aliot) {
        this.aliot = aliot;
    }

    public void start() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(mqttPort));
        // No password file is set, so moquette accepts any client and checks no device
        // credentials, while the Aliyun IoT platform authenticates each device.
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));

        iris = new MqttAsyncClient("tcp://127.0.0.1:" + mqttPort, "iris-server-" + mqttPort,
                new MemoryPersistence());
        iris.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onUpstream(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        iris.connect().waitForCompletion(10000);
        iris.subscribe("/+/+/user/+", 0).waitForCompletion(10000);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        try {
            iris.disconnectForcibly(1000);
            iris.close(true);
        } catch (Exception e) {
            System.out.println("IRIS side: " + e);
        }
        broker.stopServer();
    }

    /** the IRIS side: answers connect and heartbeat messages on the device's downstream topic */
    private void onUpstream(String topic, String payload) {
        if (!topic.contains("upstream")) {
            return;
        }
        System.out.println("MQTT " + topic + " " + payload);
        String downstream = topic.replace("upstream", "downstream");
        JsonObject message = JsonParser.parseString(payload).getAsJsonObject();
        String name = message.get("messageName").getAsString();
        upstream.add(name);
        if (name.equals("__connect")) {
            JsonObject app = message.getAsJsonObject("data");
            String token = appTokens.get(app.get("id").getAsInt());
            boolean valid = token != null && app.has("token") && token.equals(app.get("token").getAsString());
            if (valid) {
                connected.put(message.get("deviceName").getAsString(), downstream);
            }
            publish(downstream, "__connected", valid ? "1" : "0");
        } else if (name.equals("__heart_beat")) {
            publish(downstream, "__hb_response", message.get("appId").getAsString());
        }
    }

    private void publish(String topic, String eventName, String content) {
        JsonObject indication = new JsonObject();
        indication.addProperty("eventName", eventName);
        indication.addProperty("content", content);
        try {
            iris.publish(topic, indication.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (Exception e) {
            System.out.println("IRIS side: " + e);
        }
    }

    public Set<String> getConnectedDevices() {
        return connected.keySet();
    }

    /** sends an IRIS event to a connected device; false when the device is not connected */
    public boolean indicate(String deviceName, String eventName, String content) {
        String topic = connected.get(deviceName);
        if (topic == null) {
            return false;
        }
        publish(topic, eventName, content);
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.matches("/apps/(dashboard|collected|emitter)\\.html")) {
            try (InputStream in = DalberoServer.class.getResourceAsStream("/console.html")) {
                body = in.readAllBytes();
            }
            type = "text/html; charset=utf-8";
        } else {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("HTTP " + path + " " + text);
            requests.add(path);
            JsonObject request = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            body = answer(path, request).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        switch (path) {
            case "/dalbero-collect/auth/admin_sign_in":
                for (JsonElement element : data.getAsJsonArray("admins")) {
                    JsonObject admin = element.getAsJsonObject();
                    if (admin.get("userName").equals(request.get("userName"))
                            && admin.get("password").equals(request.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        adminTokens.put(admin.get("id").getAsInt(), token);
                        return reply(0, signedIn(admin, token));
                    }
                }
                return reply(2, null);
            case "/dalbero-collect/auth/admin_validate_sign_in": {
                JsonObject admin = signedInAdmin(request);
                return admin == null ? reply(2, null) : reply(0, signedIn(admin, text(request, "token")));
            }
            case "/dalbero-collect/auth/app_login": {
                if (!data.get("appKey").equals(request.get("appKey"))
                        || !data.get("appSecret").equals(request.get("appSecret"))) {
                    return reply(2, null);
                }
                int id = nextId.incrementAndGet();
                String token = UUID.randomUUID().toString();
                appTokens.put(id, token);
                JsonObject app = new JsonObject();
                app.addProperty("id", id);
                app.addProperty("token", token);
                return reply(0, app);
            }
            case "/dalbero-collect/credentials/get_credential": {
                JsonObject credential = data.getAsJsonObject("credentials")
                        .getAsJsonObject(text(request, "credentialKey"));
                if (!validApp(request.get("appId"), text(request, "appToken")) || credential == null) {
                    return reply(2, null);
                }
                JsonObject entity = new JsonObject();
                entity.addProperty("credentialValue", credential.toString());
                return reply(0, entity);
            }
            case "/dalbero-collect/credentials/register_iris_app": {
                if (!appTokens.containsKey(request.get("appID").getAsInt()) || admin(request.get("adminID")) == null) {
                    return reply(2, null);
                }
                String deviceName = text(request, "deviceName");
                String productKey = text(request, "productKey");
                JsonObject account = accounts.computeIfAbsent(deviceName, name -> {
                    JsonObject created = new JsonObject();
                    created.addProperty("id", nextId.incrementAndGet());
                    created.addProperty("productKey", productKey);
                    created.addProperty("deviceName", name);
                    created.addProperty("deviceSecret", UUID.randomUUID().toString());
                    created.addProperty("clientId", name);
                    created.addProperty("deviceId", name + "&" + productKey);
                    return created;
                });
                if (aliot) {
                    account.addProperty("deviceToken", UUID.randomUUID().toString());
                } else {
                    account.remove("deviceToken");
                }
                return reply(0, account);
            }
            case "/dalbero-collect/collect/collect_code": {
                if (signedInAdmin(request) == null || text(request, "code") == null || text(request, "code").isEmpty()) {
                    return reply(2, null);
                }
                collectedCodes.add(request);
                return reply(0, null);
            }
            case "/stub/indicate":
                return reply(indicate(text(request, "deviceName"), text(request, "eventName"),
                        text(request, "content")) ? 0 : 3, null);
            default:
                return reply(404, null);
        }
    }

    private static String text(JsonObject request, String name) {
        JsonElement element = request.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** the admin of that id who has signed in, or null */
    private JsonObject admin(JsonElement id) {
        for (JsonElement element : data.getAsJsonArray("admins")) {
            JsonObject admin = element.getAsJsonObject();
            if (admin.get("id").equals(id) && adminTokens.containsKey(admin.get("id").getAsInt())) {
                return admin;
            }
        }
        return null;
    }

    /** the admin whose id and token the request carries, or null */
    private JsonObject signedInAdmin(JsonObject request) {
        JsonObject admin = admin(request.get("id"));
        return admin != null && adminTokens.get(admin.get("id").getAsInt()).equals(text(request, "token"))
                ? admin : null;
    }

    private boolean validApp(JsonElement id, String token) {
        return id != null && token != null && token.equals(appTokens.get(id.getAsInt()));
    }

    private static JsonObject signedIn(JsonObject admin, String token) {
        JsonObject entity = admin.deepCopy();
        entity.remove("password");
        entity.addProperty("token", token);
        return entity;
    }

    private static JsonObject reply(int code, JsonObject entity) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        JsonObject response = new JsonObject();
        response.add("status", status);
        if (entity != null) {
            response.add("entity", entity);
        }
        return response;
    }
}
