/*
 * MCP stand-in server: a small local MCP server for the app's MCP client (mcp/AndroidMcpClient), so
 * MCP servers can be added, connected and called without any outside host. It speaks streamable
 * HTTP with JSON-RPC 2.0 on POST /mcp (DELETE /mcp ends a session):
 *   - initialize: answers with the protocol version the client offers when it is one of the
 *     supported versions (else error -32602 naming them), and a new session id in the
 *     Mcp-Session-Id header; every later request must carry that id (400 without, 404 unknown);
 *   - notifications/initialized (202, no body), ping, tools/list, tools/call (tools/* only after
 *     notifications/initialized); tools/call answers as an SSE event when the client accepts
 *     text/event-stream, other answers are JSON.
 * Two tools, each computing its result from the arguments:
 *   - add {a, b}: "a + b = sum";
 *   - text_stats {text}: the counts of words, characters and lines of the text.
 * A missing argument gives a tool result with isError true; an unknown tool or method a JSON-RPC error.
 * Credential (option): a "user:password" credential requires "Authorization: Basic" with those,
 * any other a Bearer token equal to it; a request without it gets 401 with a JSON-RPC error.
 * State (sessions) is kept in memory.
 * Options: --port N (default 8090; 0 picks a free port), --credential C, --versions a,b
 * (default 2024-11-05,2025-03-26,2025-06-18). Tests: McpStandIn.start(0, credential).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public final class McpStandIn implements AutoCloseable {
    public static final List<String> DEFAULT_VERSIONS = List.of("2024-11-05", "2025-03-26", "2025-06-18");

    private final HttpServer server;
    private final String expectedAuthorization;
    private final List<String> versions;
    /** Session id -> protocol version, and whether notifications/initialized has come. */
    private final Map<String, String> sessionVersions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sessionReady = new ConcurrentHashMap<>();

    private McpStandIn(int port, String credential, List<String> versions) throws IOException {
        this.versions = versions;
        if (credential == null || credential.isEmpty()) {
            expectedAuthorization = null;
        } else if (credential.contains(":")) {
            expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
        } else {
            expectedAuthorization = "Bearer " + credential;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/mcp", this::handle);
        server.start();
    }

    /** Starts a server; credential may be null (no check), "user:password" (Basic) or a Bearer token. */
    public static McpStandIn start(int port, String credential) throws IOException {
        return new McpStandIn(port, credential, DEFAULT_VERSIONS);
    }

    /** As {@link #start(int, String)}, accepting only the given protocol versions. */
    public static McpStandIn start(int port, String credential, List<String> versions) throws IOException {
        return new McpStandIn(port, credential, versions);
    }

    /** The server's URL; the client adds /mcp to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The protocol version agreed in each open session. */
    public Map<String, String> sessions() {
        return Map.copyOf(sessionVersions);
    }

    @Override
    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        String credential = null;
        List<String> versions = DEFAULT_VERSIONS;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--credential" -> credential = args[i + 1];
                case "--versions" -> versions = Arrays.asList(args[i + 1].split(","));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        System.out.println("MCP stand-in listening on " + start(port, credential, versions).baseUrl() + "/mcp");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/mcp")) {
                send(ex, 404, null, "application/json", rpcError(null, -32601, "Not found: " + ex.getRequestURI().getPath()));
                return;
            }
            if (expectedAuthorization != null && !expectedAuthorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", expectedAuthorization.startsWith("Basic") ? "Basic realm=\"mcp\"" : "Bearer");
                send(ex, 401, null, "application/json", rpcError(null, -32001, "Unauthorized: missing or wrong credential"));
                return;
            }
            String session = ex.getRequestHeaders().getFirst("Mcp-Session-Id");
            if (ex.getRequestMethod().equals("DELETE")) {
                boolean known = session != null && sessionVersions.remove(session) != null;
                sessionReady.remove(String.valueOf(session));
                send(ex, known ? 200 : 404, null, "application/json", known ? "{}" : rpcError(null, -32001, "Session not found"));
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                ex.getResponseHeaders().set("Allow", "POST, DELETE");
                send(ex, 405, null, "application/json", rpcError(null, -32600, "Method not allowed"));
                return;
            }
            Map<String, Object> msg;
            try {
                msg = (Map<String, Object>) LlmStandIn.Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 400, null, "application/json", rpcError(null, -32700, "Parse error: " + e.getMessage()));
                return;
            }
            Object id = msg.get("id");
            String method = String.valueOf(msg.get("method"));
            Map<String, Object> params = msg.get("params") instanceof Map<?, ?> p ? (Map<String, Object>) p : Map.of();
            if (method.equals("initialize")) {
                initialize(ex, id, params);
                return;
            }
            if (session == null) {
                send(ex, 400, null, "application/json", rpcError(id, -32600, "Bad Request: no Mcp-Session-Id header; initialize first"));
                return;
            }
            if (!sessionVersions.containsKey(session)) {
                send(ex, 404, null, "application/json", rpcError(id, -32001, "Session not found: " + session));
                return;
            }
            if (id == null) {
                // A notification: acknowledged without a body.
                if (method.equals("notifications/initialized")) sessionReady.put(session, true);
                ex.sendResponseHeaders(202, -1);
                return;
            }
            boolean sse = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("text/event-stream");
            switch (method) {
                case "ping" -> send(ex, 200, session, "application/json", rpcResult(id, Map.of()));
                case "tools/list", "tools/call" -> {
                    if (!sessionReady.getOrDefault(session, false)) {
                        send(ex, 200, session, "application/json", rpcError(id, -32002, "Session not initialized: send notifications/initialized first"));
                    } else if (method.equals("tools/list")) {
                        send(ex, 200, session, "application/json", rpcResult(id, Map.of("tools", TOOLS)));
                    } else {
                        String body = callTool(id, params);
                        // The event stream holds exactly one message event, the response, with no
                        // event id, and then closes. An MCP server may also send notifications or
                        // requests on the stream before the response.
                        if (sse) send(ex, 200, session, "text/event-stream", "event: message\ndata: " + body + "\n\n");
                        else send(ex, 200, session, "application/json", body);
                    }
                }
                default -> send(ex, 200, session, "application/json", rpcError(id, -32601, "Method not found: " + method));
            }
        }
    }

    private void initialize(HttpExchange ex, Object id, Map<String, Object> params) throws IOException {
        Object offered = params.get("protocolVersion");
        // An offered version that is not in the list gets error -32602 here and no session,
        // whereas an MCP server following the lifecycle rules answers initialize with another
        // version it supports and lets the client decide.
        if (!versions.contains(offered)) {
            send(ex, 200, null, "application/json",
                rpcError(id, -32602, "Unsupported protocol version: " + offered + " (supported: " + String.join(", ", versions) + ")"));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessionVersions.put(session, (String) offered);
        Object client = params.get("clientInfo") instanceof Map<?, ?> c ? c.get("name") : null;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("protocolVersion", offered);
        result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        result.put("serverInfo", Map.of("name", "mcp-standin", "version", "1.0"));
        result.put("instructions", "Hello" + (client == null ? "" : " " + client) + ": tools add and text_stats are available.");
        send(ex, 200, session, "application/json", rpcResult(id, result));
    }

    private static final List<Object> TOOLS = List.of(
        Map.of(
            "name", "add",
            "description", "Adds two numbers",
            "inputSchema", Map.of(
                "type", "object",
                "properties", Map.of(
                    "a", Map.of("type", "number", "description", "First addend"),
                    "b", Map.of("type", "number", "description", "Second addend")),
                "required", List.of("a", "b"))),
        Map.of(
            "name", "text_stats",
            "description", "Counts the words, characters and lines of a text",
            "inputSchema", Map.of(
                "type", "object",
                "properties", Map.of("text", Map.of("type", "string", "description", "The text to count")),
                "required", List.of("text"))));

    private static String callTool(Object id, Map<String, Object> params) {
        Object name = params.get("name");
        Map<String, Object> args = params.get("arguments") instanceof Map<?, ?> a ? (Map<String, Object>) a : Map.of();
        if ("add".equals(name)) {
            Double a = number(args.get("a"));
            Double b = number(args.get("b"));
            if (a == null || b == null) return rpcResult(id, toolResult("Missing or non-numeric argument: " + (a == null ? "a" : "b"), true));
            return rpcResult(id, toolResult(plain(a) + " + " + plain(b) + " = " + plain(a + b), false));
        }
        if ("text_stats".equals(name)) {
            if (!(args.get("text") instanceof String text)) return rpcResult(id, toolResult("Missing argument: text", true));
            String trimmed = text.trim();
            int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
            long lines = text.lines().count();
            return rpcResult(id, toolResult(words + " words, " + text.length() + " characters, " + lines + " lines", false));
        }
        return rpcError(id, -32602, "Unknown tool: " + name);
    }

    private static Double number(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String plain(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static Map<String, Object> toolResult(String text, boolean isError) {
        return Map.of("content", List.of(Map.of("type", "text", "text", text)), "isError", isError);
    }

    private static String rpcResult(Object id, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jsonrpc", "2.0");
        m.put("id", id);
        m.put("result", result);
        return LlmStandIn.Json.write(m);
    }

    private static String rpcError(Object id, int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jsonrpc", "2.0");
        m.put("id", id);
        m.put("error", Map.of("code", code, "message", message));
        return LlmStandIn.Json.write(m);
    }

    private static void send(HttpExchange ex, int status, String session, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (session != null) ex.getResponseHeaders().set("Mcp-Session-Id", session);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
