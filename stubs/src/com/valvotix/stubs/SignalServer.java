// Stand-in for the room service and signalling server (the maker's service, which can't be had):
// the room API, the WebSocket room relay and, when started with a site key, a plain security
// challenge whose one-time tokens room creation checks. One port on 127.0.0.1.
package com.valvotix.stubs;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SignalServer implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final long lifetimeMillis;
    private final String siteKey;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Server server = new Server();
    private String base;

    private static final class Room {
        final String id = random();
        final String senderTicket = random();
        final String receiverTicket = random();
        final Set<String> resumeTickets = new HashSet<>();
        final long expiresAt;
        Peer sender;
        Peer receiver;

        Room(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /** A blank site key serves no challenge and takes any token. */
    public SignalServer(long lifetimeMillis, String siteKey) {
        this.lifetimeMillis = lifetimeMillis;
        this.siteKey = siteKey;
    }

    /** Returns the base URL that the app's valvotix.server setting takes. */
    public String start() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ContextHandler context = new ContextHandler("/");
        WebSocketUpgradeHandler upgrade = WebSocketUpgradeHandler.from(server, context,
                container -> container.addMapping("/signal", (request, response, callback) -> new Peer(this)));
        upgrade.setHandler(new Handler.Abstract() {
            @Override public boolean handle(Request request, Response response, Callback callback) throws Exception {
                return serve(request, response, callback);
            }
        });
        context.setHandler(upgrade);
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
        return base;
    }

    @Override public void close() throws Exception {
        server.stop();
    }

    private boolean serve(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        if ("GET".equals(request.getMethod()) && "/api/config".equals(path)) {
            boolean challenge = !siteKey.isBlank();
            reply(response, callback, 200, new JSONObject()
                    .put("turnstileSiteKey", siteKey)
                    .put("turnstileChallengeUrl", challenge ? base + "/turnstile" : "")
                    .put("iceServers", new JSONArray()));
        } else if ("POST".equals(request.getMethod()) && "/api/rooms".equals(path)) {
            String token = new JSONObject(Content.Source.asString(request, StandardCharsets.UTF_8)).optString("turnstileToken");
            synchronized (this) {
                if (!siteKey.isBlank() && !tokens.remove(token)) {
                    reply(response, callback, 403, new JSONObject().put("message", "The security check was not passed."));
                    return true;
                }
                Room room = new Room(System.currentTimeMillis() + lifetimeMillis);
                rooms.put(room.id, room);
                reply(response, callback, 200, new JSONObject().put("roomId", room.id).put("senderTicket", room.senderTicket)
                        .put("receiverTicket", room.receiverTicket).put("shareCode", "").put("expiresAt", room.expiresAt));
            }
        } else if ("GET".equals(request.getMethod()) && "/turnstile".equals(path) && !siteKey.isBlank()) {
            Fields query = Request.extractQueryParameters(request);
            if (!siteKey.equals(query.getValue("sitekey"))) {
                reply(response, callback, 400, new JSONObject().put("message", "Unknown site key."));
                return true;
            }
            String token = random();
            synchronized (this) {
                tokens.add(token);
            }
            response.getHeaders().put("Content-Type", "text/html; charset=utf-8");
            Content.Sink.write(response, true, "<!doctype html><title>Security check</title>"
                    + "<a href=\"valvotix://turnstile?token=" + token + "\">I am human</a>", callback);
        } else {
            reply(response, callback, 404, new JSONObject().put("message", "Not found."));
        }
        return true;
    }

    private static void reply(Response response, Callback callback, int status, JSONObject body) throws Exception {
        response.setStatus(status);
        response.getHeaders().put("Content-Type", "application/json");
        Content.Sink.write(response, true, body.toString(), callback);
    }

    /** Checks the ticket, answers joined (with a resume ticket for the sender) and pairs the room. */
    synchronized void join(Peer peer, JSONObject message) throws Exception {
        Room room = rooms.get(message.optString("roomId"));
        String role = message.optString("role");
        String ticket = message.optString("ticket");
        boolean sender = "send".equals(role);
        boolean allowed = room != null && (sender
                ? room.senderTicket.equals(ticket) || room.resumeTickets.contains(ticket)
                : "receive".equals(role) && room.receiverTicket.equals(ticket));
        if (!allowed) {
            peer.send(new JSONObject().put("type", "error").put("message", "This link is not valid."));
            peer.session.close();
            return;
        }
        peer.room = room;
        peer.sender = sender;
        JSONObject joined = new JSONObject().put("type", "joined");
        if (sender) {
            room.sender = peer;
            String resume = random();
            room.resumeTickets.add(resume);
            joined.put("resumeTicket", resume).put("resumeExpiresAt", System.currentTimeMillis() + lifetimeMillis);
        } else {
            room.receiver = peer;
        }
        peer.send(joined);
        if (room.sender != null && room.receiver != null) room.sender.send(new JSONObject().put("type", "peer-ready"));
    }

    synchronized void relay(Peer peer, JSONObject message) throws Exception {
        if (peer.room == null) return;
        Peer other = peer.sender ? peer.room.receiver : peer.room.sender;
        if (other != null) other.send(message);
    }

    synchronized void leave(Peer peer) throws Exception {
        Room room = peer.room;
        if (room == null) return;
        if (room.sender == peer) room.sender = null;
        if (room.receiver == peer) room.receiver = null;
        Peer other = peer.sender ? room.receiver : room.sender;
        if (other != null) other.send(new JSONObject().put("type", "peer-left"));
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** One WebSocket of the room relay. */
    public static final class Peer implements Session.Listener.AutoDemanding {
        private final SignalServer server;
        Session session;
        Room room;
        boolean sender;

        Peer(SignalServer server) {
            this.server = server;
        }

        @Override public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override public void onWebSocketText(String text) {
            try {
                JSONObject message = new JSONObject(text);
                switch (message.optString("type")) {
                    case "join" -> server.join(this, message);
                    case "signal" -> server.relay(this, message);
                    default -> {}
                }
            } catch (Exception error) {
                session.close();
            }
        }

        @Override public void onWebSocketClose(int status, String reason) {
            try {
                server.leave(this);
            } catch (Exception ignored) {}
        }

        synchronized void send(JSONObject message) {
            if (session.isOpen()) session.sendText(message.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }
    }
}
