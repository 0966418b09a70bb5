/*
 * Mesh stand-in: a local replacement for the server side of the device mesh (the pairing desk and the
 * relay between a user's devices; mesh/DeviceMeshManager is its client). JDK-only; state is kept in
 * memory and every answer is worked out from the request and that state. Behind the signed-in user's
 * Bearer token it serves:
 *   - POST /v1/mesh/pair/init {publicKey, deviceName, deviceType} -> {pairingId, pairingSecret, pairingCode};
 *   - GET /v1/mesh/pair/status/{pairingId} (the initiating user only) -> {status: pending|completed,
 *     responderPublicKey, responderDeviceName, responderDeviceType};
 *   - POST /v1/mesh/pair/complete {pairingId, pairingSecret, publicKey, deviceName, deviceType} ->
 *     {success, initiatorDeviceName, initiatorDeviceType}; a wrong secret (403) or a used pairing (409) is refused;
 *   - POST /v1/mesh/register {meshId, deviceId, deviceName, deviceType, ...}: the device joins the mesh
 *     (a mesh belongs to the user who registered in it first);
 *   - POST /v1/mesh/ws-token -> {token, expiresIn}: a single-use token for the relay;
 *   - DELETE /v1/mesh/unpair?meshId=: the mesh and its devices are forgotten;
 *   - the relay: GET /v1/mesh/ws?token&deviceId&meshId upgraded to a WebSocket (RFC 6455) for a device
 *     registered in a mesh of the token's user. Each device is told {event: device_online|device_offline,
 *     deviceId, ts} of the mesh's other devices; each envelope it sends gets "from" and "ts" set and goes,
 *     unread (the app encrypts the payload end to end), to the device named in "to", else to every other
 *     online device of the mesh; the sender gets {ack: seq, delivered}.
 * com.sun's HttpServer cannot hand a connection over to a WebSocket, so a front door listens on the
 * public port: it answers a WebSocket upgrade itself and passes every other request on to the
 * HttpServer (one request per connection, "Connection: close").
 * ServerStandIn attaches it (attach(httpServer, publicPort, tokenToUser)) on its own port, so it starts with
 * that server: bash stubs/start.sh, or ServerStandIn.start(0) in tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class MeshStandIn implements AutoCloseable {
    private static final class Pairing {
        final String user;
        final String secret;
        final Map<String, Object> initiator;
        Map<String, Object> responder;

        Pairing(String user, String secret, Map<String, Object> initiator) {
            this.user = user;
            this.secret = secret;
            this.initiator = initiator;
        }
    }

    private record Mesh(String user, Map<String, Map<String, Object>> devices) {}

    /** An online device: its relay connection. */
    private record Peer(String meshId, String deviceId, Socket socket) {
        void send(int opcode, byte[] data) {
            synchronized (this) {
                try {
                    OutputStream out = socket.getOutputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    head.write(0x80 | opcode);
                    if (data.length < 126) {
                        head.write(data.length);
                    } else if (data.length < 65536) {
                        head.write(126);
                        head.write(data.length >>> 8);
                        head.write(data.length & 0xff);
                    } else {
                        head.write(127);
                        for (int shift = 56; shift >= 0; shift -= 8) head.write((int) ((long) data.length >>> shift) & 0xff);
                    }
                    out.write(head.toByteArray());
                    out.write(data);
                    out.flush();
                } catch (IOException gone) {
                    // The reader of this connection sees it closed and takes the device offline.
                }
            }
        }

        void text(Object json) {
            send(1, LlmStandIn.Json.write(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Function<String, String> userOfToken;
    private final ServerSocket front;
    private final InetSocketAddress backend;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mesh-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Mesh> meshes = new HashMap<>();
    private final Map<String, String> wsTokens = new HashMap<>();
    private final Map<String, Map<String, Peer>> online = new HashMap<>();

    private MeshStandIn(HttpServer http, int publicPort, Function<String, String> userOfToken) throws IOException {
        this.userOfToken = userOfToken;
        http.createContext("/v1/mesh/", this::handle);
        backend = new InetSocketAddress(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
        front = new ServerSocket(publicPort, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket s = front.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /**
     * Adds the mesh routes to [http] and opens the front door on [publicPort], which passes what is not
     * the relay on to [http]; [tokenToUser] names the user of a Bearer token, or null.
     */
    public static MeshStandIn attach(HttpServer http, int publicPort, Function<String, String> tokenToUser) throws IOException {
        return new MeshStandIn(http, publicPort, tokenToUser);
    }

    public int port() {
        return front.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        synchronized (this) {
            online.values().forEach(peers -> peers.values().forEach(p -> closeQuietly(p.socket)));
        }
        pool.shutdownNow();
    }

    // ---- REST ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = userOfToken.apply(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] reply;
            try {
                Map<String, Object> in = body.isBlank() ? Map.of() : (Map<String, Object>) LlmStandIn.Json.parse(body);
                reply = user == null ? error(401, "not signed in")
                    : route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/v1/mesh".length()),
                        query(ex.getRequestURI().getRawQuery()), in, user);
            } catch (RuntimeException e) {
                reply = error(400, "malformed request: " + e.getMessage());
            }
            byte[] out = LlmStandIn.Json.write(reply[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders((Integer) reply[0], out.length);
            ex.getResponseBody().write(out);
        }
    }

    private synchronized Object[] route(String method, String path, Map<String, String> query, Map<String, Object> in, String user) {
        if (method.equals("POST") && path.equals("/pair/init")) {
            if (!(in.get("publicKey") instanceof String)) return error(400, "publicKey is required");
            String id = UUID.randomUUID().toString();
            Pairing p = new Pairing(user, token(), in);
            pairings.put(id, p);
            String code = String.format("%06d", random.nextInt(1_000_000));
            return ok(obj("pairingId", id, "pairingSecret", p.secret, "pairingCode", code, "expiresIn", 600));
        }
        if (method.equals("GET") && path.startsWith("/pair/status/")) {
            Pairing p = pairings.get(path.substring("/pair/status/".length()));
            if (p == null || !p.user.equals(user)) return error(404, "no such pairing");
            if (p.responder == null) return ok(obj("status", "pending"));
            return ok(obj("status", "completed", "responderPublicKey", p.responder.get("publicKey"),
                "responderDeviceName", p.responder.get("deviceName"), "responderDeviceType", p.responder.get("deviceType")));
        }
        if (method.equals("POST") && path.equals("/pair/complete")) {
            Pairing p = pairings.get(String.valueOf(in.get("pairingId")));
            if (p == null) return error(404, "no such pairing");
            if (!p.secret.equals(in.get("pairingSecret"))) return error(403, "wrong pairing secret");
            if (p.responder != null) return error(409, "pairing already completed");
            if (!(in.get("publicKey") instanceof String)) return error(400, "publicKey is required");
            p.responder = in;
            return ok(obj("success", true, "initiatorDeviceName", p.initiator.get("deviceName"),
                "initiatorDeviceType", p.initiator.get("deviceType")));
        }
        if (method.equals("POST") && path.equals("/register")) {
            if (!(in.get("meshId") instanceof String meshId) || !(in.get("deviceId") instanceof String deviceId)) {
                return error(400, "meshId and deviceId are required");
            }
            Mesh mesh = meshes.computeIfAbsent(meshId, k -> new Mesh(user, new LinkedHashMap<>()));
            if (!mesh.user.equals(user)) return error(403, "mesh belongs to another account");
            mesh.devices.put(deviceId, in);
            return ok(obj("success", true, "meshId", meshId, "devices", mesh.devices.size()));
        }
        if (method.equals("POST") && path.equals("/ws-token")) {
            String token = token();
            wsTokens.put(token, user);
            return ok(obj("token", token, "expiresIn", 60));
        }
        if (method.equals("DELETE") && path.equals("/unpair")) {
            Mesh mesh = meshes.get(query.getOrDefault("meshId", ""));
            if (mesh == null || !mesh.user.equals(user)) return error(404, "no such mesh");
            meshes.remove(query.get("meshId"));
            return ok(obj("success", true, "removedDevices", mesh.devices.size()));
        }
        return error(404, "no route " + method + " /v1/mesh" + path);
    }

    // ---- front door ----

    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                relay(client, in, lines[0].split(" ")[1], headers.getOrDefault("sec-websocket-key", ""));
            } else {
                forward(client, in, lines);
            }
        } catch (IOException | RuntimeException dropped) {
            // the connection ends here
        }
    }

    /** One request to the HttpServer and its answer back, both marked "Connection: close". */
    private void forward(Socket client, InputStream in, String[] lines) throws IOException {
        try (Socket back = new Socket(backend.getAddress(), backend.getPort())) {
            back.getOutputStream().write(closing(lines));
            pool.execute(() -> {
                try {
                    in.transferTo(back.getOutputStream());
                    back.shutdownOutput();
                } catch (IOException closed) {
                    // the exchange is over
                }
            });
            InputStream answer = new BufferedInputStream(back.getInputStream());
            String head = readHead(answer);
            if (head == null) return;
            client.getOutputStream().write(closing(head.split("\r\n")));
            answer.transferTo(client.getOutputStream());
        }
    }

    private static byte[] closing(String[] lines) {
        StringBuilder b = new StringBuilder(lines[0]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].regionMatches(true, 0, "connection:", 0, 11)) b.append(lines[i]).append("\r\n");
        }
        return b.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int c = in.read();
            if (c < 0) return null;
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        return text.substring(0, text.length() - 4);
    }

    // ---- relay ----

    private void relay(Socket socket, InputStream in, String target, String key) throws IOException {
        Map<String, String> q = query(URI.create(target).getRawQuery());
        String meshId = q.getOrDefault("meshId", "");
        String deviceId = q.getOrDefault("deviceId", "");
        Peer peer = new Peer(meshId, deviceId, socket);
        synchronized (this) {
            String token = q.getOrDefault("token", "");
            String user = wsTokens.containsKey(token) ? wsTokens.remove(token) : userOfToken.apply(token);
            Mesh mesh = meshes.get(meshId);
            String refusal = user == null ? "401 Unauthorized"
                : mesh == null || !mesh.user.equals(user) || !mesh.devices.containsKey(deviceId) ? "403 Forbidden" : null;
            if (refusal != null) {
                socket.getOutputStream().write(("HTTP/1.1 " + refusal + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String accept;
            try {
                // The handshake here is answered with 101 even when Sec-WebSocket-Key is absent,
                // because the caller passes an empty key, and Sec-WebSocket-Version is never read.
                // RFC 6455 has a server refuse a handshake that lacks a valid key, for example
                // with 400 Bad Request, and answer a version other than 13 with 426.
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Map<String, Peer> peers = online.computeIfAbsent(meshId, k -> new LinkedHashMap<>());
            Peer replaced = peers.put(deviceId, peer);
            if (replaced != null) closeQuietly(replaced.socket);
            for (Peer other : peers.values()) {
                if (other == peer) continue;
                peer.text(event("device_online", other.deviceId));
                other.text(event("device_online", deviceId));
            }
        }
        try {
            readFrames(peer, in);
        } finally {
            synchronized (this) {
                Map<String, Peer> peers = online.getOrDefault(meshId, Map.of());
                if (peers.remove(deviceId, peer)) peers.values().forEach(other -> other.text(event("device_offline", deviceId)));
            }
        }
    }

    private void readFrames(Peer peer, InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = data.readUnsignedByte();
            int b1 = data.readUnsignedByte();
            long length = b1 & 0x7f;
            if (length == 126) length = data.readUnsignedShort();
            else if (length == 127) length = data.readLong();
            // Frames without the mask bit are accepted and read as they come. RFC 6455 requires
            // every client-to-server frame to be masked and has the server close the connection
            // when one is not.
            byte[] mask = (b1 & 0x80) != 0 ? data.readNBytes(4) : null;
            byte[] payload = data.readNBytes((int) length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            }
            switch (b0 & 0x0f) {
                case 8 -> {
                    peer.send(8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
                    return;
                }
                case 9 -> peer.send(10, payload);
                case 10 -> { }
                default -> {
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        envelope(peer, message.toString(StandardCharsets.UTF_8));
                        message.reset();
                    }
                }
            }
        }
    }

    /** Routes one envelope by its "to"; its payload, nonce and tag pass through as they came. */
    private void envelope(Peer from, String text) {
        Map<String, Object> envelope;
        try {
            envelope = (Map<String, Object>) LlmStandIn.Json.parse(text);
        } catch (RuntimeException e) {
            from.text(obj("ack", -1, "delivered", false, "error", "not a JSON envelope"));
            return;
        }
        envelope.put("from", from.deviceId);
        envelope.put("ts", Instant.now().toString());
        Object to = envelope.get("to");
        List<Peer> targets = new ArrayList<>();
        synchronized (this) {
            for (Peer p : online.getOrDefault(from.meshId, Map.of()).values()) {
                if (p != from && (to == null || to.equals(p.deviceId))) targets.add(p);
            }
        }
        targets.forEach(p -> p.text(envelope));
        from.text(obj("ack", envelope.get("seq"), "delivered", !targets.isEmpty()));
    }

    // ---- helpers ----

    private static Map<String, Object> event(String name, String deviceId) {
        return obj("event", name, "deviceId", deviceId, "ts", Instant.now().toString());
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static Object[] ok(Object body) {
        return new Object[] {200, body};
    }

    private static Object[] error(int code, String message) {
        return new Object[] {code, obj("message", message)};
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
