// Stand-in for the tracking server and the notifications subscription server, which can't be had
// here: one small HTTP server on loopback. It takes the tracker's multipart POST (et, user_id and
// events as a JSON array) at the tracking path and keeps the events per account key, answering 200,
// 400 for a malformed batch, 410 for a closed account, 403 for a blocked one and 503 while it is
// set unavailable; and it keeps notification subscriptions per account: PUT of
// {clientId, deviceToken, os} at /v1/accounts/{accountKey}/app/subscriptions, DELETE of
// .../{clientId}. It prints what it receives. start() points the tracker at it through the system
// properties com.zalvotor.trackingHost and com.zalvotor.notificationsHost.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern SUBSCRIPTIONS = Pattern.compile("/v1/accounts/([^/]+)/app/subscriptions(?:/([^/]+))?");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]+)\"");
    private static StubServer instance = null;

    private final HttpServer server;
    private final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final List<String> userIds = Collections.synchronizedList(new ArrayList<String>());
    public final Set<String> closedAccounts = ConcurrentHashMap.newKeySet();
    public final Set<String> blockedAccounts = ConcurrentHashMap.newKeySet();
    public volatile boolean available = true;

    /** Starts the server once on a free loopback port and points the tracker at it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
            String host = "http://127.0.0.1:" + instance.server.getAddress().getPort();
            System.setProperty("com.zalvotor.trackingHost", host);
            System.setProperty("com.zalvotor.notificationsHost", host);
            System.out.println("stub server: listening at " + host);
        }
        return instance;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(System.getProperty("com.zalvotor.trackingPath", "/api/v6/tracking/events"), this::tracking);
        server.createContext("/v1/accounts/", this::notifications);
        server.start();
    }

    /** Forgets everything received and every account state. */
    public void clear() {
        events.clear();
        subscriptions.clear();
        userIds.clear();
        closedAccounts.clear();
        blockedAccounts.clear();
        available = true;
    }

    /** The events kept for an account key, in the order received. */
    public List<JSONObject> events(String accountKey) {
        List<JSONObject> list = events.get(accountKey);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /** The user ids of the accepted batches, in the order received. */
    public List<String> userIds() {
        return new ArrayList<>(userIds);
    }

    /** The device token of each subscribed client id of an account key. */
    public Map<String, String> subscriptions(String accountKey) {
        Map<String, String> map = subscriptions.get(accountKey);
        return map == null ? new HashMap<String, String>() : new HashMap<>(map);
    }

    private void tracking(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405);
            return;
        }
        if (!available) {
            answer(exchange, 503);
            return;
        }
        Map<String, String> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String et = parts.get("et");
        String userId = parts.get("user_id");
        if (closedAccounts.contains(et)) {
            answer(exchange, 410);
            return;
        }
        if (blockedAccounts.contains(et)) {
            answer(exchange, 403);
            return;
        }
        List<JSONObject> batch = new ArrayList<>();
        try {
            if (et == null || et.isEmpty() || userId == null || userId.isEmpty() || !parts.containsKey("events")) {
                throw new JSONException("et, user_id and events are required");
            }
            JSONArray array = new JSONArray(parts.get("events"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                if (event.getString("type").isEmpty()) throw new JSONException("event without type");
                event.getJSONObject("data");
                batch.add(event);
            }
        } catch (JSONException e) {
            System.out.println("stub server: malformed batch: " + e.getMessage());
            answer(exchange, 400);
            return;
        }
        events.computeIfAbsent(et, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).addAll(batch);
        userIds.add(userId);
        System.out.println("stub server: " + batch.size() + " events for " + et + " from " + userId);
        for (JSONObject event : batch) System.out.println("  " + event);
        answer(exchange, 200);
    }

    private void notifications(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = SUBSCRIPTIONS.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            answer(exchange, 404);
            return;
        }
        String accountKey = matcher.group(1);
        String clientId = matcher.group(2);
        Map<String, String> clients = subscriptions.computeIfAbsent(accountKey, k -> new ConcurrentHashMap<String, String>());
        if ("PUT".equals(exchange.getRequestMethod()) && clientId == null) {
            try {
                JSONObject subscription = new JSONObject(body);
                String id = subscription.getString("clientId");
                String token = subscription.getString("deviceToken");
                if (id.isEmpty() || token.isEmpty() || subscription.getString("os").isEmpty()) {
                    throw new JSONException("clientId, deviceToken and os are required");
                }
                clients.put(id, token);
                System.out.println("stub server: subscribed " + id + " with token " + token + " for " + accountKey);
                answer(exchange, 200);
            } catch (JSONException e) {
                answer(exchange, 400);
            }
        } else if ("DELETE".equals(exchange.getRequestMethod()) && clientId != null) {
            boolean removed = clients.remove(clientId) != null;
            System.out.println("stub server: unsubscribed " + clientId + " for " + accountKey + (removed ? "" : " (unknown)"));
            answer(exchange, removed ? 200 : 404);
        } else {
            answer(exchange, 405);
        }
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, String> multipart(String contentType, String body) {
        Map<String, String> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return parts;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            Matcher name = PART_NAME.matcher(part.substring(0, headerEnd));
            if (!name.find()) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name.group(1), value);
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
