/*
 * Stand-in for the analytics receiver, the server behind main_analytics_domain and
 * reserve_analytics_domain of the app JSON, which can't be had here. It is not the real server: it
 * serves HTTPS on this machine at the events path of both domains (a hosts file and a trust store,
 * made by the build, point the domains at it), answers 200 to a JSON array of event objects that
 * each hold event_name, session_id and device_id and 400 to anything else (or, while a caller has
 * set a failure status, that status to everything), keeps the events that it accepted for a caller
 * in the same JVM, and prints one line an accepted event.
 */
package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReceiver {

    public static final String EVENTS_PATH = "/receiver/api/v2/events";
    private static final String[] REQUIRED = {"event_name", "session_id", "device_id"};

    private final HttpsServer server;
    private final List<JSONObject> accepted = new CopyOnWriteArrayList<>();
    private volatile int failure;

    /**
     * Serves on this machine's loopback at the given port, with the key store that the system
     * properties receiver.keystore and receiver.password name.
     */
    public AnalyticsReceiver(int port) throws Exception {
        char[] password = System.getProperty("receiver.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("receiver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(EVENTS_PATH, this::handle);
        server.start();
    }

    public List<JSONObject> getAccepted() {
        return accepted;
    }

    /**
     * Answers every later request with this status, as a server in trouble does (503, say); 0 ends
     * that.
     */
    public void failWith(int status) {
        failure = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<JSONObject> batch = "POST".equals(exchange.getRequestMethod()) ? parse(readBody(exchange)) : null;
        int status = failure != 0 ? failure : batch != null ? 200 : 400;
        if (status == 200) {
            for (JSONObject event : batch) {
                System.out.println("receiver: " + event.optString("event_name") + " #" + event.optString("sequence_number"));
            }
            accepted.addAll(batch);
        }
        // A body on every answer: Volley cannot read an error answer without one.
        byte[] answer = (status == 200 ? "accepted" : "rejected").getBytes("UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The events of a JSON array of event objects, or null when the body is anything else.
     */
    private static List<JSONObject> parse(String body) {
        try {
            JSONArray array = new JSONArray(body);
            List<JSONObject> events = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                for (String key : REQUIRED) {
                    if (!event.has(key)) {
                        return null;
                    }
                }
                events.add(event);
            }
            return events;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
