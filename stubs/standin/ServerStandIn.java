/*
 * Server stand-in: a local replacement for the app's own server (the backend behind the hosted proxy),
 * so sign-in, the subscription, the proxy chat and the server-side tools can run and be tested without
 * the real host. JDK-only; state is kept in memory and every answer is worked out from the request and
 * that state. It serves, with or without the /v1 prefix (ChatWatchdog, EvolutionEngine and
 * PlanUsageTracker call /chat/... and /subscription/usage on the same base):
 *   - auth: POST /v1/auth/register, /login, /refresh; GET /v1/auth/me; DELETE /v1/auth/account;
 *     GET /v1/auth/google/web?state= is a sign-in page whose form (an email) POSTs back to the same
 *     path and completes the browser step; GET /v1/auth/poll?state= reports it. POST /v1/auth/google
 *     and /v1/auth/google/exchange answer 401: no Google account is known here.
 *   - subscription: GET /v1/subscription/status; GET /usage (the user's proxy chat turns today against
 *     the plan's daily limit); POST /start-trial (refused unless grantTrial(email) was called);
 *     POST /checkout (the URL of a checkout page that takes no payment); POST /google-purchase (only a
 *     purchase token that issuePlayPurchase(productId) handed out, for that product's plan).
 *   - POST /v1/chat/completions behind the user's token: counted as a turn (429 past the daily limit),
 *     then answered by an in-process LlmStandIn; POST /chat/watchdog (completed when a chat turn carried
 *     the user's message); POST /chat/evolve (Ultra only); GET /v1/app/version?platform= (the releases
 *     given to publishRelease); POST /v1/push/register.
 *   - remote CLI: GET /v1/cli/instances, POST /v1/cli/deploy, POST /v1/cli/instances/{id}/action;
 *     instances are kept in memory and no command is run anywhere.
 *   - speech and image models, not rebuilt: POST /v1/chat/stt (a transcript naming the audio's size and
 *     type), POST /v1/chat/tts (a silent WAV, 300 ms a word), GET /v1/chat/tts/voices, POST .../clone,
 *     DELETE .../{id}, POST /v1/chat/edit-image (the images handed back), POST /v1/chat/analyze-media
 *     (a description naming each item's type and size).
 *   - the community store (CommunityStandIn) and the messaging channels (ChannelStandIn), registered
 *     on this server behind its sign-in; the store's MCP items point at the MCP URL given to start.
 *   - the device mesh: MeshStandIn's pairing routes and relay WebSocket, on the same port (its front door
 *     takes the port and passes every other request to this server).
 * Start: bash stubs/start.sh --server-port 8090   (tests: ServerStandIn.start(0)). Other stand-ins add
 * their routes on http().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public final class ServerStandIn implements AutoCloseable {
    private static final Map<String, Integer> DAILY_LIMIT = Map.of("free", 20, "starter", 100, "pro", 500, "ultra", 2000);
    private static final int MESH_PROTOCOL_VERSION = 2;

    private record Turn(LocalDate day, String text) {}

    private record Session(User user, long exp) {}

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String password; // empty for accounts made through the Google web page
        String status = "none";
        String plan;
        String trialEndsAt;
        String currentPeriodEnd;
        boolean trialGranted;
        Map<String, Object> receipt;
        final List<Turn> turns = new ArrayList<>();
        final List<String> pushTokens = new ArrayList<>();
        final Map<String, Map<String, Object>> cli = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> voices = new LinkedHashMap<>();

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final LlmStandIn llm;
    private final CommunityStandIn community;
    private final ChannelStandIn channels;
    private final MeshStandIn mesh;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Google web sign-in states: "" while the browser step is pending, then the chosen email. */
    private final Map<String, String> oauthStates = new HashMap<>();
    /** Play purchase tokens handed out, by token: the product, and who registered it. */
    private final Map<String, String> playPurchases = new HashMap<>();
    private final Map<String, User> playPurchaseOwners = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> releases = new HashMap<>();

    /** Lifetime of the tokens issued from now on. */
    public volatile long tokenTtlSeconds = 30L * 24 * 3600;
    /** Every request as "METHOD /path?query body" (body trimmed away when empty). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ServerStandIn(int port, String mcpUrl) throws IOException {
        llm = LlmStandIn.start(0, null, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        community = CommunityStandIn.register(server, this::userIdOf, mcpUrl);
        channels = ChannelStandIn.register(server, this::userIdOf);
        server.start();
        mesh = MeshStandIn.attach(server, port, this::userIdOf);
    }

    /** Starts a server on [port] (0 picks a free one). */
    public static ServerStandIn start(int port) throws IOException {
        return new ServerStandIn(port, null);
    }

    /** As start(port), the store's MCP items pointing at [mcpUrl] (the MCP stand-in). */
    public static ServerStandIn start(int port, String mcpUrl) throws IOException {
        return new ServerStandIn(port, mcpUrl);
    }

    /** The community store on this server. */
    public CommunityStandIn community() {
        return community;
    }

    /** The messaging channels on this server. */
    public ChannelStandIn channels() {
        return channels;
    }

    public String baseUrl() {
        return mesh.baseUrl();
    }

    /** The HTTP server, for stand-ins that add their own contexts on this port. */
    public HttpServer http() {
        return server;
    }

    @Override
    public void close() {
        mesh.close();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
        llm.close();
    }

    // ---- what a test (or the operator) does on the server's side ----

    /** Lets [email] start one trial (no trial is offered otherwise). */
    public synchronized void grantTrial(String email) {
        users.get(email).trialGranted = true;
    }

    /** What Google Play does when a purchase of [productId] completes: a token the server will accept once. */
    public synchronized String issuePlayPurchase(String productId) {
        String token = "play-" + UUID.randomUUID();
        playPurchases.put(token, productId);
        return token;
    }

    /** The Play receipt last accepted for [email], as JSON, or null. */
    public synchronized String receiptOf(String email) {
        User u = users.get(email);
        return u == null || u.receipt == null ? null : LlmStandIn.Json.write(u.receipt);
    }

    /** Publishes a release for [platform]; a version published again replaces the earlier entry. */
    public synchronized void publishRelease(String platform, String version, String minVersion, String criticality, String storeUrl, String notes) {
        List<Map<String, Object>> list = releases.computeIfAbsent(platform, p -> new ArrayList<>());
        list.removeIf(r -> r.get("version").equals(version));
        list.add(obj("version", version, "minVersion", minVersion, "criticality", criticality, "storeUrl", storeUrl, "notes", notes));
    }

    public synchronized void withdrawReleases(String platform) {
        releases.remove(platform);
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            requests.add((ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body).trim());
            String route = ex.getRequestMethod() + " " + (path.startsWith("/v1/") ? path.substring(3) : path);
            if (route.equals("POST /chat/completions")) {
                proxyChat(ex, raw);
                return;
            }
            Reply reply;
            try {
                Map<String, Object> in = body.trim().startsWith("{") ? (Map<String, Object>) LlmStandIn.Json.parse(body) : form(body);
                synchronized (this) {
                    reply = answer(ex, route, in, form(query));
                }
            } catch (RuntimeException e) {
                reply = error(400, "Malformed request: " + e.getMessage());
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private record Reply(int code, String type, String body) {}

    private Reply answer(HttpExchange ex, String route, Map<String, Object> in, Map<String, Object> q) {
        switch (route) {
            case "POST /auth/register" -> {
                String email = str(in, "email");
                if (email.isBlank() || str(in, "password").isEmpty()) return error(400, "Email and password are required.");
                if (users.containsKey(email)) return error(409, "Email is already registered.");
                User u = new User(email, str(in, "password"));
                users.put(email, u);
                return json(signedIn(u));
            }
            case "POST /auth/login" -> {
                User u = users.get(str(in, "email"));
                if (u == null || u.password.isEmpty() || !u.password.equals(str(in, "password"))) return error(401, "Invalid email or password.");
                return json(signedIn(u));
            }
            case "POST /auth/google", "POST /auth/google/exchange" -> {
                return error(401, "No Google account is known to this server; sign in by email or through the Google web page.");
            }
            case "GET /auth/google/web" -> {
                String state = str(q, "state");
                if (state.isBlank()) return error(400, "state is required.");
                oauthStates.putIfAbsent(state, "");
                return new Reply(200, "text/html; charset=utf-8", "<html><body><h1>Sign in with Google (stand-in)</h1><form method=\"post\" action=\""
                    + ex.getRequestURI().getPath() + "\"><input type=\"hidden\" name=\"state\" value=\"" + html(state)
                    + "\"><input name=\"email\" placeholder=\"email\"><button>Continue</button></form></body></html>");
            }
            case "POST /auth/google/web" -> {
                String state = str(in, "state");
                String email = str(in, "email").trim();
                if (!oauthStates.containsKey(state)) return error(404, "Unknown sign-in state.");
                if (email.isEmpty()) return error(400, "Choose an email.");
                users.computeIfAbsent(email, e -> new User(e, ""));
                oauthStates.put(state, email);
                return new Reply(200, "text/html; charset=utf-8", "<html><body>Signed in as " + html(email) + ". Return to the app.</body></html>");
            }
            case "GET /auth/poll" -> {
                String state = str(q, "state");
                String email = oauthStates.get(state);
                if (email == null || (!email.isEmpty() && !users.containsKey(email))) return error(404, "Unknown sign-in state.");
                if (email.isEmpty()) return json(obj("status", "pending"));
                oauthStates.remove(state);
                return json(obj("status", "complete", "token", issueToken(users.get(email)), "email", email));
            }
            case "GET /checkout" -> {
                User u = users.values().stream().filter(x -> x.id.equals(str(q, "user"))).findFirst().orElse(null);
                if (u == null) return error(404, "Unknown user.");
                return new Reply(200, "text/html; charset=utf-8", "<html><body>Checkout for " + html(u.email)
                    + ": this stand-in takes no payment, so the subscription stays " + status(u) + ".</body></html>");
            }
            case "GET /app/version" -> {
                String platform = str(q, "platform");
                List<Map<String, Object>> list = releases.getOrDefault(platform, List.of());
                if (list.isEmpty()) return error(404, "No release for " + platform + ".");
                Map<String, Object> latest = list.get(list.size() - 1);
                List<Object> changelog = new ArrayList<>();
                for (int i = list.size() - 1; i >= 0; i--) changelog.add(obj("version", list.get(i).get("version"), "changes", List.of(list.get(i).get("notes"))));
                return json(obj("latestVersion", latest.get("version"), "minVersion", latest.get("minVersion"), "criticality", latest.get("criticality"),
                    "storeUrl", latest.get("storeUrl"), "releaseNotes", latest.get("notes"), "meshProtocolVersion", MESH_PROTOCOL_VERSION, "changelog", changelog));
            }
            default -> {
            }
        }
        User user = user(ex);
        if (user == null) return error(401, "Invalid or expired token.");
        String plan = plan(user);
        String p = route.substring(route.indexOf(' ') + 1);
        if (route.startsWith("POST /cli/instances/") && p.endsWith("/action")) {
            String id = p.substring("/cli/instances/".length(), p.length() - "/action".length());
            Map<String, Object> instance = user.cli.get(id);
            if (instance == null) return error(404, "Instance '" + id + "' not found.");
            String action = str(in, "action");
            if (action.equals("remove")) user.cli.remove(id);
            return json(obj("output", "'" + action + "' recorded for " + instance.get("name") + " at " + str(in, "username") + "@" + str(in, "host")
                + " (" + str(in, "authMethod") + "); the stand-in runs no command."));
        }
        if (route.startsWith("DELETE /chat/tts/voices/")) {
            return user.voices.remove(p.substring("/chat/tts/voices/".length())) == null ? error(404, "Unknown voice.") : json(obj("deleted", true));
        }
        switch (route) {
            case "POST /auth/refresh" -> {
                sessions.remove(bearer(ex));
                return json(obj("token", issueToken(user)));
            }
            case "GET /auth/me" -> {
                return json(obj("user", obj("id", user.id, "email", user.email, "authProvider", user.password.isEmpty() ? "google" : "email"),
                    "subscription", subscription(user)));
            }
            case "DELETE /auth/account" -> {
                users.remove(user.email);
                sessions.values().removeIf(s -> s.user == user);
                return json(obj("deleted", user.email));
            }
            case "GET /subscription/status" -> {
                return json(subscription(user));
            }
            case "POST /subscription/start-trial" -> {
                if (user.trialEndsAt != null) return error(409, "Trial already used.");
                if (!user.trialGranted) return error(402, "No trial is available for this account.");
                user.status = "trial";
                user.plan = "pro";
                user.trialEndsAt = Instant.now().plusSeconds(7 * 24 * 3600).toString();
                return json(subscription(user));
            }
            case "GET /subscription/usage" -> {
                String resets = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
                return json(obj("plan", plan, "usage", obj("daily", obj("used", turnsToday(user), "max", DAILY_LIMIT.get(plan), "resetsAt", resets))));
            }
            case "POST /subscription/checkout" -> {
                return json(obj("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/checkout?user=" + user.id));
            }
            case "POST /subscription/google-purchase" -> {
                String token = str(in, "purchase_token");
                String product = playPurchases.get(token);
                User owner = playPurchaseOwners.get(token);
                if (product == null) return error(402, "This purchase token was not issued by Google Play.");
                if (owner != null && owner != user) return error(409, "This purchase belongs to another account.");
                String[] parts = product.split("\\.");
                if (!product.equals(str(in, "product_id")) || parts.length < 2 || !parts[parts.length - 2].equals(str(in, "plan"))) {
                    return error(400, "The purchase token is for " + product + ".");
                }
                playPurchaseOwners.put(token, user);
                user.receipt = in;
                user.status = "active";
                user.plan = str(in, "plan");
                user.currentPeriodEnd = Instant.now().plusSeconds((product.endsWith(".yearly") ? 365 : 30) * 24 * 3600L).toString();
                return json(subscription(user));
            }
            case "POST /chat/watchdog" -> {
                String message = str(in, "userMessage");
                boolean answered = !message.isBlank() && user.turns.stream().anyMatch(t -> t.text.startsWith(message));
                return json(obj("completed", answered, "reason", answered
                    ? "A chat turn carried this message and was answered."
                    : "No chat turn has carried this message yet."));
            }
            case "POST /chat/evolve" -> {
                if (!plan.equals("ultra")) return error(403, "Evolution requires the Ultra plan.");
                long version = in.get("version") instanceof Number n ? n.longValue() : 0;
                int turns = user.turns.size();
                return json(obj("version", version + 1, "improvements", List.of("Learned from " + turns + " chat turns since version " + version + "."),
                    "score", turns / (turns + 1.0)));
            }
            case "POST /push/register" -> {
                String token = str(in, "token");
                if (token.isBlank()) return error(400, "token is required.");
                if (!user.pushTokens.contains(token)) user.pushTokens.add(token);
                return json(obj("registered", true, "platform", str(in, "platform"), "devices", user.pushTokens.size()));
            }
            case "GET /cli/instances" -> {
                return json(obj("instances", new ArrayList<>(user.cli.values())));
            }
            case "POST /cli/deploy" -> {
                String host = str(in, "host");
                if (host.isBlank()) return error(400, "host is required.");
                String id = "cli-" + UUID.randomUUID().toString().substring(0, 8);
                Map<String, Object> instance = obj("id", id, "name", in.get("name") != null ? str(in, "name") : host, "host", host,
                    "port", in.getOrDefault("port", 22), "username", str(in, "username"), "online", false,
                    "createdAt", LocalDate.now(ZoneOffset.UTC).toString());
                user.cli.put(id, instance);
                return json(obj("instance", instance));
            }
            case "POST /chat/stt" -> {
                byte[] audio = Base64.getDecoder().decode(str(in, "audio"));
                if (audio.length == 0) return error(400, "audio is required.");
                String language = in.get("language") == null ? "" : " (" + str(in, "language") + ")";
                return json(obj("text", "Transcript of " + audio.length + " bytes of " + mediaType(audio) + language + "."));
            }
            case "POST /chat/tts" -> {
                String text = str(in, "text").trim();
                if (text.isEmpty()) return error(400, "text is required.");
                return json(obj("audio", Base64.getEncoder().encodeToString(silentWav(text.split("\\s+").length * 300)), "format", "wav"));
            }
            case "GET /chat/tts/voices" -> {
                List<Object> voices = new ArrayList<>(List.of(obj("id", "alloy", "name", "Alloy", "type", "preset"), obj("id", "nova", "name", "Nova", "type", "preset")));
                voices.addAll(user.voices.values());
                return json(voices);
            }
            case "POST /chat/tts/voices/clone" -> {
                byte[] sample = Base64.getDecoder().decode(str(in, "audioBase64"));
                if (sample.length == 0 || str(in, "name").isBlank()) return error(400, "name and audioBase64 are required.");
                Map<String, Object> voice = obj("id", "voice-" + UUID.randomUUID().toString().substring(0, 8), "name", str(in, "name"), "type", "cloned");
                user.voices.put((String) voice.get("id"), voice);
                return json(voice);
            }
            case "POST /chat/edit-image" -> {
                List<Object> images = in.get("images") instanceof List<?> l ? (List<Object>) l : List.of();
                String instruction = str(in, "instruction");
                return json(obj("text", images.isEmpty()
                    ? "No image was given for \"" + instruction + "\"; this stand-in draws nothing."
                    : "Handed back " + images.size() + " image(s) unchanged for \"" + instruction + "\" (" + str(in, "model") + ").", "images", images));
            }
            case "POST /chat/analyze-media" -> {
                List<Object> items = new ArrayList<>(in.get("images") instanceof List<?> l ? l : List.of());
                if (in.get("video") != null) items.add(in.get("video"));
                if (items.isEmpty()) return error(400, "images or video is required.");
                List<String> described = new ArrayList<>();
                for (Object item : items) {
                    String uri = String.valueOf(item);
                    int bytes = Base64.getDecoder().decode(uri.substring(uri.indexOf("base64,") + 7)).length;
                    described.add(uri.substring(5, uri.indexOf(';')) + " of " + bytes + " bytes");
                }
                return json(obj("result", "Asked \"" + str(in, "question") + "\" about " + String.join(", ", described) + "."));
            }
            default -> {
                return error(404, "Not found: " + route);
            }
        }
    }

    /** A proxy chat turn: the signed-in user's, within the plan's daily limit, answered by the LLM stand-in. */
    private void proxyChat(HttpExchange ex, byte[] raw) throws IOException {
        Reply refused = null;
        synchronized (this) {
            User user = user(ex);
            String text;
            try {
                text = lastUserText((Map<String, Object>) LlmStandIn.Json.parse(new String(raw, StandardCharsets.UTF_8)));
            } catch (RuntimeException malformed) {
                text = null; // the LLM stand-in answers it with its 400
            }
            if (user == null) {
                refused = error(401, "Invalid or expired token.");
            } else if (turnsToday(user) >= DAILY_LIMIT.get(plan(user))) {
                refused = error(429, "Daily limit of " + DAILY_LIMIT.get(plan(user)) + " chat turns reached on the " + plan(user) + " plan.");
            } else if (text != null) {
                user.turns.add(new Turn(LocalDate.now(ZoneOffset.UTC), text));
            }
        }
        if (refused != null) {
            byte[] bytes = refused.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", refused.type);
            ex.sendResponseHeaders(refused.code, bytes.length);
            ex.getResponseBody().write(bytes);
            return;
        }
        ex.setStreams(new ByteArrayInputStream(raw), null);
        llm.handle(ex);
    }

    private static String lastUserText(Map<String, Object> request) {
        List<Object> messages = (List<Object>) request.get("messages");
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = (Map<String, Object>) messages.get(i);
            if (!"user".equals(m.get("role"))) continue;
            if (m.get("content") instanceof String s) return s;
            List<String> parts = new ArrayList<>();
            for (Object part : (List<Object>) m.get("content")) {
                if (((Map<String, Object>) part).get("text") != null) parts.add(String.valueOf(((Map<String, Object>) part).get("text")));
            }
            return String.join("\n", parts);
        }
        return "";
    }

    // ---- accounts ----

    private User user(HttpExchange ex) {
        Session s = sessions.get(bearer(ex));
        return s != null && s.exp > Instant.now().getEpochSecond() ? s.user : null;
    }

    private synchronized String userIdOf(String token) {
        Session s = sessions.get(token);
        return s != null && s.exp > Instant.now().getEpochSecond() ? s.user.id : null;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    /** A JWT-shaped token (unsigned) whose "exp" the app reads to decide when to refresh. */
    private String issueToken(User u) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        long exp = Instant.now().getEpochSecond() + tokenTtlSeconds;
        String claims = LlmStandIn.Json.write(obj("sub", u.id, "email", u.email, "exp", exp, "jti", UUID.randomUUID().toString()));
        String token = enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + enc.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
        sessions.put(token, new Session(u, exp));
        return token;
    }

    private Map<String, Object> signedIn(User u) {
        return obj("token", issueToken(u), "user", obj("id", u.id, "email", u.email, "subscription", subscription(u)));
    }

    private static String status(User u) {
        if (u.status.equals("trial") && Instant.parse(u.trialEndsAt).isBefore(Instant.now())) return "expired";
        if (u.status.equals("active") && Instant.parse(u.currentPeriodEnd).isBefore(Instant.now())) return "expired";
        return u.status;
    }

    /** The plan in force: the subscribed plan during a trial or paid period, else free. */
    private static String plan(User u) {
        String status = status(u);
        return status.equals("trial") || status.equals("active") ? u.plan : "free";
    }

    private static Map<String, Object> subscription(User u) {
        return obj("status", status(u), "plan", u.plan, "trialEndsAt", u.trialEndsAt, "currentPeriodEnd", u.currentPeriodEnd);
    }

    private static long turnsToday(User u) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return u.turns.stream().filter(t -> t.day.equals(today)).count();
    }

    // ---- media ----

    private static String mediaType(byte[] b) {
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF")) return "audio/wav";
        if (head.startsWith("ID3") || (b.length > 1 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0)) return "audio/mpeg";
        if (head.startsWith("OggS")) return "audio/ogg";
        if (head.length() >= 8 && head.startsWith("ftyp", 4)) return "audio/mp4";
        return "audio of unknown type";
    }

    /** A silent 8 kHz, 8-bit mono WAV of [millis]. */
    private static byte[] silentWav(int millis) {
        int samples = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    // ---- helpers ----

    private static Map<String, Object> form(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (s == null || s.isBlank()) return m;
        for (String pair : s.trim().split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json", LlmStandIn.Json.write(body));
    }

    private static Reply error(int code, String message) {
        return new Reply(code, "application/json", LlmStandIn.Json.write(obj("message", message)));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
