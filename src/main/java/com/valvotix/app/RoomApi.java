/*
 * Calls the room service over HTTP with JSON bodies. loadConfig fetches the client settings and
 * createRoom opens a room with a check token. Both go through request, which builds the URL from
 * baseUrl and turns any reply outside 2xx into an IllegalStateException. Nothing is cached between
 * calls, so a changed valvotix.server property takes effect on the next request.
 */
package com.valvotix.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The room service's HTTP API. The base URL is the system property valvotix.server, read on each
 * call.
 */
public final class RoomApi {
    /**
     * raw keeps the whole config reply, so callers can read fields beyond the two pulled out here.
     */
    public record Config(String turnstileSiteKey, String turnstileChallengeUrl, JSONObject raw) {}

    public record Room(String roomId, String senderTicket, String receiverTicket, String shareCode, long expiresAt) {}

    private RoomApi() {}

    public static String baseUrl() {
        // This default applies only while the property is unset; the tests point it at their local
        // server before any call.
        return System.getProperty("valvotix.server", "https://signal.example");
    }

    public static Config loadConfig() throws Exception {
        JSONObject raw = request("GET", "/api/config", null);
        // optString yields an empty string for a missing key, so a reply without these fields
        // still builds a Config.
        return new Config(raw.optString("turnstileSiteKey"), raw.optString("turnstileChallengeUrl"), raw);
    }

    public static Room createRoom(String turnstileToken) throws Exception {
        JSONObject room = request("POST", "/api/rooms", new JSONObject().put("turnstileToken", turnstileToken));
        // getString and getLong throw when the room id, either ticket or expiresAt is missing;
        // shareCode alone is optional.
        return new Room(room.getString("roomId"), room.getString("senderTicket"), room.getString("receiverTicket"),
                room.optString("shareCode"), room.getLong("expiresAt"));
    }

    /** A reply outside 2xx throws with the server's message, or with the status code when it gives none. */
    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Each limit is 15 seconds, so a server that accepts the connection but never answers
            // ends the call with a timeout rather than blocking the calling thread for good.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            // A GET passes a null body, so no output stream is opened and the method set above is
            // kept.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // Error replies arrive on getErrorStream, which can be null; read turns that into an
            // empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) return new JSONObject(text);
            String message = "";
            // A body that is not JSON leaves message empty, so an HTML 502 page gives "The server
            // answered 502.".
            try { message = new JSONObject(text).optString("message"); } catch (Exception ignored) {}
            throw new IllegalStateException(message.isBlank() ? "The server answered " + status + "." : message);
        } finally {
            // Runs on success and when the error above is thrown.
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        // try-with-resources closes the stream once it has been read to the end.
        try (InputStream stream = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
