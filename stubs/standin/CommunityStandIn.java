/*
 * Community store stand-in: the app server's marketplace of skills, tools and MCP servers, for the
 * store clients (tools/OkHttpMarketplaceSearchService and OkHttpMarketplaceInstallService,
 * ui/OkHttpMarketplacePublishService, ui/DefaultStoreSurfaceController). It is registered on the
 * app server stand-in's HttpServer (same base URL as auth) and serves, behind the user's Bearer
 * token (401 without a signed-in user):
 *   - GET /v1/community/{skills|tools|mcp}?q=&limit=&category= : the approved items of that type
 *     whose name, description, category or triggers hold every word of q, featured first, then by
 *     rating and downloads; answered as {"skills"|"tools"|"servers": [...]};
 *   - POST /v1/community/{skills|tools|mcp}/{id}/install : the item's install payload (skill
 *     instructions and triggers, tool script and parameters, MCP server URL and credentials),
 *     counting a download; an unknown id is 404;
 *   - POST /v1/community/{skills|tools} : publishes a skill or tool for review (status "pending",
 *     listed only to its author until approved); the author's item of the same name is updated;
 *   - GET /v1/community/my : the signed-in user's own items with their review status.
 * The catalogue is kept in memory, seeded at start with a few items of each type; one MCP item
 * points at the MCP stand-in whose URL is given at registration, another leaves the URL to the
 * user. Published items can be approved with approve(id) (the store's review step, not rebuilt).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class CommunityStandIn {
    private static final Map<String, String> ARRAY_KEYS = Map.of("skills", "skills", "tools", "tools", "mcp", "servers");

    /** One catalogue entry; fields holds the install payload's type-specific keys. */
    private static final class Item {
        final String type;
        final String id;
        final String owner;
        String name;
        String description;
        String category;
        String status;
        double rating;
        int downloads;
        boolean featured;
        final Map<String, Object> fields = new LinkedHashMap<>();

        Item(String type, String id, String owner, String name, String description, String category) {
            this.type = type;
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.category = category;
            this.status = "approved";
        }
    }

    private final Function<String, String> userOfToken;
    private final List<Item> items = new ArrayList<>();
    private int nextId = 1;

    private CommunityStandIn(Function<String, String> userOfToken, String mcpUrl) {
        this.userOfToken = userOfToken;
        seed(mcpUrl == null ? "" : mcpUrl);
    }

    /**
     * Registers the store on the server. userOfToken maps a Bearer token to its user id (null: not
     * signed in); mcpUrl is the MCP stand-in's URL the seeded MCP items point at.
     */
    public static CommunityStandIn register(HttpServer server, Function<String, String> userOfToken, String mcpUrl) {
        CommunityStandIn store = new CommunityStandIn(userOfToken, mcpUrl);
        server.createContext("/v1/community/", store::handle);
        return store;
    }

    /** As above, each non-blank Bearer token being its own user (for a server without accounts). */
    public static CommunityStandIn register(HttpServer server, String mcpUrl) {
        return register(server, token -> token.isBlank() ? null : token, mcpUrl);
    }

    /** The review step: makes a published item public. */
    public synchronized boolean approve(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                item.status = "approved";
                return true;
            }
        }
        return false;
    }

    private void seed(String mcpUrl) {
        Item s = add("skills", null, "Trip planner", "Plans trips day by day with budget and bookings", "travel", 4.6, 120, true);
        s.fields.put("instructions", "Ask for dates, budget and interests first, then give a day-by-day plan.");
        s.fields.put("triggers", List.of("trip", "travel", "itinerary"));
        s = add("skills", null, "Recipe coach", "Suggests recipes from what is in the fridge", "food", 4.2, 80, false);
        s.fields.put("instructions", "Ask what ingredients are at hand and suggest recipes that use them.");
        s.fields.put("triggers", List.of("recipe", "cook", "dinner"));
        s = add("skills", null, "Code reviewer", "Reviews code for bugs and style", "developer", 4.8, 300, false);
        s.fields.put("instructions", "Read the code, list bugs first, then style remarks, each with a fix.");
        s.fields.put("triggers", List.of("review", "code", "bug"));

        Item t = add("tools", null, "tip_calculator", "Splits a bill with a tip between people", "finance", 4.4, 64, true);
        tool(t, List.of("amount", "percent", "people"), List.of("Bill amount", "Tip percent", "Number of people"), List.of("amount"),
            "var total = Number(args.amount) * (1 + Number(args.percent || 15) / 100); return (total / Number(args.people || 1)).toFixed(2);");
        t = add("tools", null, "word_reverser", "Reverses the words of a sentence", "text", 3.9, 12, false);
        tool(t, List.of("text"), List.of("Sentence to reverse"), List.of("text"), "return String(args.text).split(' ').reverse().join(' ');");
        t = add("tools", null, "currency_watch", "Checks an exchange rate every few minutes", "finance", 4.1, 40, false);
        tool(t, List.of("from", "to"), List.of("From currency", "To currency"), List.of("from", "to"),
            "return 'Watching ' + args.from + ' to ' + args.to;");
        t.fields.put("mode", "proactive");
        t.fields.put("proactive_interval", 300);

        Item m = add("mcp", null, "Calculator MCP", "Adds numbers and counts text over MCP", "developer", 4.5, 50, true);
        m.fields.put("default_url", mcpUrl);
        m.fields.put("required_credentials", List.of());
        m = add("mcp", null, "Self-hosted calculator MCP", "The same MCP tools on a server of your own", "developer", 4.0, 9, false);
        m.fields.put("default_url", "");
        m.fields.put("required_credentials", List.of(Map.of("key", "api_token", "label", "API token", "field_type", "password", "is_required", true)));
    }

    private Item add(String type, String owner, String name, String description, String category, double rating, int downloads, boolean featured) {
        String prefix = type.equals("mcp") ? "mcp" : type.substring(0, type.length() - 1);
        Item item = new Item(type, prefix + "-" + nextId++, owner, name, description, category);
        item.rating = rating;
        item.downloads = downloads;
        item.featured = featured;
        items.add(item);
        return item;
    }

    private static void tool(Item t, List<String> names, List<String> descriptions, List<String> required, String script) {
        t.fields.put("parameter_names", names);
        t.fields.put("parameter_descriptions", descriptions);
        t.fields.put("required_parameters", required);
        t.fields.put("required_secrets", List.of());
        t.fields.put("script", script);
        t.fields.put("mode", "standard");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? userOfToken.apply(auth.substring(7).trim()) : null;
            if (user == null) {
                send(ex, 401, Map.of("error", "unauthorized", "message", "Sign in to use the community store."));
                return;
            }
            String[] parts = ex.getRequestURI().getRawPath().substring("/v1/community/".length()).split("/");
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (method.equals("GET") && parts.length == 1 && parts[0].equals("my")) {
                    send(ex, 200, mine(user));
                } else if (parts.length == 0 || !ARRAY_KEYS.containsKey(parts[0])) {
                    send(ex, 404, Map.of("error", "not_found", "message", "Unknown store path " + ex.getRequestURI().getPath()));
                } else if (method.equals("GET") && parts.length == 1) {
                    send(ex, 200, Map.of(ARRAY_KEYS.get(parts[0]), search(parts[0], query(ex.getRequestURI().getRawQuery()), user)));
                } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("install")) {
                    install(ex, parts[0], decode(parts[1]), user);
                } else if (method.equals("POST") && parts.length == 1 && !parts[0].equals("mcp")) {
                    publish(ex, parts[0], user);
                } else {
                    send(ex, 405, Map.of("error", "method_not_allowed", "message", method + " is not served on " + ex.getRequestURI().getPath()));
                }
            }
        }
    }

    private List<Object> search(String type, Map<String, String> q, String user) {
        List<String> words = List.of(q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        String category = q.get("category");
        int limit = Math.max(1, Math.min(100, parseInt(q.get("limit"), 20)));
        return items.stream()
            .filter(i -> i.type.equals(type) && i.status.equals("approved"))
            .filter(i -> category == null || category.isBlank() || category.equalsIgnoreCase(i.category))
            .filter(i -> {
                String text = (i.name + " " + i.description + " " + i.category + " " + i.fields.getOrDefault("triggers", "")).toLowerCase(Locale.ROOT);
                return words.stream().allMatch(text::contains);
            })
            .sorted(Comparator.<Item, Boolean>comparing(i -> !i.featured).thenComparing(i -> -i.rating).thenComparing(i -> -i.downloads))
            .limit(limit)
            .map(i -> listing(i, user))
            .collect(java.util.stream.Collectors.toList());
    }

    private Map<String, Object> listing(Item i, String user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.id);
        m.put("name", i.name);
        m.put("description", i.description);
        m.put("category", i.category);
        m.put("rating_avg", i.rating);
        m.put("downloads", i.downloads);
        m.put("featured", i.featured ? 1 : 0);
        m.put("author", i.owner == null ? "Community" : i.owner);
        m.put("status", i.status);
        if (i.type.equals("tools")) m.put("mode", i.fields.get("mode"));
        if (i.type.equals("mcp")) {
            m.put("default_url", i.fields.get("default_url"));
            m.put("required_credentials", i.fields.get("required_credentials"));
        }
        return m;
    }

    private void install(HttpExchange ex, String type, String id, String user) throws IOException {
        Item item = items.stream()
            .filter(i -> i.type.equals(type) && i.id.equals(id) && (i.status.equals("approved") || user.equals(i.owner)))
            .findFirst().orElse(null);
        if (item == null) {
            send(ex, 404, Map.of("error", "not_found", "message", "No " + ARRAY_KEYS.get(type).replaceAll("s$", "") + " with id '" + id + "' in the store."));
            return;
        }
        item.downloads++;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", item.id);
        payload.put("name", item.name);
        payload.put("description", item.description);
        payload.putAll(item.fields);
        send(ex, 200, payload);
    }

    private void publish(HttpExchange ex, String type, String user) throws IOException {
        Map<String, Object> body;
        try {
            body = (Map<String, Object>) LlmStandIn.Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, Map.of("error", "invalid_json", "message", "The body is not JSON: " + e.getMessage()));
            return;
        }
        String name = String.valueOf(body.getOrDefault("name", "")).trim();
        String content = type.equals("skills") ? "instructions" : "script";
        if (name.isEmpty() || String.valueOf(body.getOrDefault(content, "")).isBlank()) {
            send(ex, 400, Map.of("error", "invalid", "message", (name.isEmpty() ? "name" : content) + " is required."));
            return;
        }
        for (Item other : items) {
            if (other.type.equals(type) && other.name.equalsIgnoreCase(name) && !user.equals(other.owner)) {
                send(ex, 409, Map.of("error", "conflict", "message", "'" + name + "' is already taken in the store."));
                return;
            }
        }
        Item item = items.stream().filter(i -> i.type.equals(type) && user.equals(i.owner) && i.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        boolean updated = item != null;
        if (item == null) item = add(type, user, name, "", "general", 0, 0, false);
        item.name = name;
        item.description = String.valueOf(body.getOrDefault("description", ""));
        item.category = String.valueOf(body.getOrDefault("category", "general"));
        item.status = "pending";
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!List.of("name", "description", "category").contains(e.getKey())) item.fields.put(e.getKey(), e.getValue());
        }
        send(ex, updated ? 200 : 201, Map.of("id", item.id, "status", item.status, "updated", updated));
    }

    private Map<String, Object> mine(String user) {
        Map<String, Object> m = new LinkedHashMap<>();
        ARRAY_KEYS.forEach((type, key) -> m.put(key, items.stream().filter(i -> i.type.equals(type) && user.equals(i.owner)).map(i -> listing(i, user)).toList()));
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A path segment: "+" stays a plus. */
    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = LlmStandIn.Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
