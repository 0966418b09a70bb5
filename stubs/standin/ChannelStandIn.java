/*
 * Channels stand-in: the app server's messaging channels, for the channel clients
 * (tools/OkHttpChannel{Settings,Read,Dispatch,Inbox}Service behind MessagingTool,
 * ReadChannelMessagesTool, ChannelInboxSyncService, runtime/ChannelManager and
 * ui/DefaultChannelSurfaceController). It is registered on the app server stand-in's HttpServer
 * (same base URL as auth) and serves, behind the user's Bearer token (401 without a signed-in user):
 *   - the Telegram account relay /v1/channels/telegram-user/: available, status, auth/start {phone}
 *     (the login code sent to the account is its phone number's last five digits), auth/code {code}
 *     (answers requires2FA for an account with a password, see telegramPassword), auth/2fa
 *     {password}, auth/qr-start (a qrUrl on this server; opening it, as the phone that scans the
 *     code would, confirms the sign-in) and auth/qr-check, chats, messages, media, send, mark-read,
 *     disconnect;
 *   - the configured channels: POST /v1/channels/register, GET /v1/channels (list), GET
 *     /v1/channels/history/{id}[?chatId=], POST /v1/channels/send, GET /v1/channels/pending/{deviceId},
 *     DELETE /v1/channels/{id}; POST /v1/channels/incoming/{id} {chatId, senderName, text} (or
 *     deliver(...)) stands for the platform delivering a message to the channel.
 * The messaging services behind them (Telegram, Discord, ...) are not rebuilt: chats and messages
 * live in memory. A signed-in relay account starts with a few chats of its own; a sent message
 * lands in its chat's history; a delivered message lands in history and in its device's pending
 * inbox, which serves it once.
 */
package standin;

import static standin.CommunityStandIn.decode;
import static standin.CommunityStandIn.parseInt;
import static standin.CommunityStandIn.query;
import static standin.CommunityStandIn.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class ChannelStandIn {
    private static final Set<String> CHANNEL_TYPES = Set.of("telegram", "discord", "slack", "whatsapp", "email");

    private static final class Message {
        final String id;
        final String senderId;
        final String senderName;
        final String text;
        final String date = Instant.now().toString();
        final boolean outgoing;
        boolean read;
        String fileName;
        String mimeType;
        byte[] media;

        Message(String id, String senderId, String senderName, String text, boolean outgoing) {
            this.id = id;
            this.senderId = senderId;
            this.senderName = senderName;
            this.text = text;
            this.outgoing = outgoing;
            this.read = outgoing;
        }
    }

    private static final class Chat {
        final String id;
        final String name;
        final String type;
        final List<Message> messages = new ArrayList<>();

        Chat(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        long unread() {
            return messages.stream().filter(m -> !m.read).count();
        }
    }

    /** A user's Telegram account relay. */
    private static final class Relay {
        String phone;
        boolean awaitingPassword;
        String qrToken;
        boolean qrScanned;
        String displayName;
        final Map<String, Chat> chats = new LinkedHashMap<>();
    }

    private static final class Channel {
        String id;
        String owner;
        String deviceId;
        String type;
        String name;
        Map<String, Object> credentials;
        final String createdAt = Instant.now().toString();
        final Map<String, Chat> chats = new LinkedHashMap<>();
    }

    private final Function<String, String> userOfToken;
    private final Map<String, Relay> relays = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    /** deviceId -> messages not yet fetched from /v1/channels/pending. */
    private final Map<String, List<Map<String, Object>>> pending = new HashMap<>();
    private int nextId = 100;

    private ChannelStandIn(Function<String, String> userOfToken) {
        this.userOfToken = userOfToken;
    }

    /** Registers the channel routes; userOfToken maps a Bearer token to its user id (null: not signed in). */
    public static ChannelStandIn register(HttpServer server, Function<String, String> userOfToken) {
        ChannelStandIn channels = new ChannelStandIn(userOfToken);
        server.createContext("/v1/channels", channels::handle);
        return channels;
    }

    /** As above, each non-blank Bearer token being its own user (for a server without accounts). */
    public static ChannelStandIn register(HttpServer server) {
        return register(server, token -> token.isBlank() ? null : token);
    }

    /** Gives the Telegram account of this phone number a two-step verification password. */
    public synchronized void telegramPassword(String phone, String password) {
        passwords.put(digits(phone), password);
    }

    /** A message from the platform to a configured channel: into its history and its device's pending inbox. */
    public synchronized boolean deliver(String channelId, String chatId, String senderName, String text) {
        Channel ch = channels.get(channelId);
        if (ch == null) return false;
        Chat chat = ch.chats.computeIfAbsent(chatId, id -> new Chat(id, senderName, id.startsWith("-") ? "group" : "private"));
        Message m = new Message(String.valueOf(nextId++), chatId, senderName, text, false);
        chat.messages.add(m);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", m.id);
        p.put("channel_id", ch.id);
        p.put("sender_id", chatId);
        p.put("sender_name", senderName);
        p.put("text", text);
        p.put("created_at", m.date);
        pending.computeIfAbsent(ch.deviceId, d -> new ArrayList<>()).add(p);
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                // Not the user's own calls: the phone scanning the QR code, and the platform delivering a message.
                if (method.equals("GET") && path.startsWith("/v1/channels/telegram-user/qr/")) {
                    scanQr(ex, path.substring("/v1/channels/telegram-user/qr/".length()));
                    return;
                }
                if (method.equals("POST") && path.startsWith("/v1/channels/incoming/")) {
                    Map<String, Object> b = body(ex);
                    boolean ok = deliver(path.substring("/v1/channels/incoming/".length()), str(b, "chatId"), str(b, "senderName"), str(b, "text"));
                    send(ex, ok ? 200 : 404, ok ? Map.of("success", true) : Map.of("error", "Channel not found"));
                    return;
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String user = auth != null && auth.startsWith("Bearer ") ? userOfToken.apply(auth.substring(7).trim()) : null;
                if (user == null) {
                    send(ex, 401, Map.of("error", "Not authenticated"));
                    return;
                }
                if (path.startsWith("/v1/channels/telegram-user/")) {
                    relay(ex, method, path.substring("/v1/channels/telegram-user/".length()), q, user);
                } else {
                    configured(ex, method, path, q, user);
                }
            }
        }
    }

    private void relay(HttpExchange ex, String method, String route, Map<String, String> q, String user) throws IOException {
        Relay r = relays.computeIfAbsent(user, u -> new Relay());
        boolean connected = r.displayName != null;
        switch (method + " " + route) {
            case "GET available" -> send(ex, 200, Map.of("available", true));
            case "GET status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("connected", connected);
                m.put("displayName", r.displayName);
                send(ex, 200, m);
            }
            case "POST auth/start" -> {
                String phone = digits(str(body(ex), "phone"));
                if (phone.length() < 7) {
                    send(ex, 400, Map.of("error", "Invalid phone number"));
                    return;
                }
                r.phone = phone;
                r.awaitingPassword = false;
                send(ex, 200, Map.of("success", true, "codeSent", true));
            }
            case "POST auth/code" -> {
                if (r.phone == null) {
                    send(ex, 400, Map.of("error", "Start sign-in with a phone number first"));
                } else if (!str(body(ex), "code").trim().equals(r.phone.substring(r.phone.length() - 5))) {
                    send(ex, 400, Map.of("error", "Invalid code"));
                } else if (passwords.containsKey(r.phone)) {
                    r.awaitingPassword = true;
                    send(ex, 200, Map.of("connected", false, "requires2FA", true));
                } else {
                    signIn(r, "+" + r.phone);
                    send(ex, 200, Map.of("connected", true, "displayName", r.displayName));
                }
            }
            case "POST auth/2fa" -> {
                if (!r.awaitingPassword) {
                    send(ex, 400, Map.of("error", "No sign-in is waiting for a password"));
                } else if (!str(body(ex), "password").equals(passwords.get(r.phone))) {
                    send(ex, 400, Map.of("error", "Wrong password"));
                } else {
                    r.awaitingPassword = false;
                    signIn(r, "+" + r.phone);
                    send(ex, 200, Map.of("connected", true, "displayName", r.displayName));
                }
            }
            case "POST auth/qr-start" -> {
                r.qrToken = UUID.randomUUID().toString();
                r.qrScanned = false;
                String host = ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, Map.of("connected", false, "qrUrl", "http://" + host + "/v1/channels/telegram-user/qr/" + r.qrToken));
            }
            case "GET auth/qr-check" -> {
                if (r.qrToken == null) {
                    send(ex, 400, Map.of("error", "No QR sign-in started"));
                    return;
                }
                if (r.qrScanned) {
                    r.qrToken = null;
                    signIn(r, "Telegram user " + user);
                }
                send(ex, 200, Map.of("connected", r.displayName != null));
            }
            case "DELETE disconnect" -> {
                relays.remove(user);
                send(ex, 200, Map.of("success", true, "wasConnected", connected));
            }
            default -> {
                if (!connected) {
                    send(ex, 400, Map.of("error", "Telegram account not connected"));
                } else {
                    relayData(ex, method + " " + route, q, r);
                }
            }
        }
    }

    private void relayData(HttpExchange ex, String route, Map<String, String> q, Relay r) throws IOException {
        int limit = Math.max(1, parseInt(q.get("limit"), 20));
        switch (route) {
            case "GET chats" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Chat c : r.chats.values()) list.add(chatJson(c));
                send(ex, 200, Map.of("chats", list.subList(0, Math.min(limit, list.size()))));
            }
            case "GET messages" -> {
                Chat c = r.chats.get(q.getOrDefault("chatId", ""));
                if (c == null) send(ex, 404, Map.of("error", "Chat not found"));
                else send(ex, 200, Map.of("messages", messagesJson(c, limit)));
            }
            case "GET media" -> {
                Chat c = r.chats.get(q.getOrDefault("chatId", ""));
                Message m = c == null ? null : c.messages.stream().filter(x -> x.id.equals(q.get("messageId"))).findFirst().orElse(null);
                if (m == null || m.media == null) {
                    send(ex, 404, Map.of("error", "No media in that message"));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", m.mimeType);
                ex.getResponseHeaders().set("X-File-Name", m.fileName);
                ex.getResponseHeaders().set("X-Mime-Type", m.mimeType);
                ex.sendResponseHeaders(200, m.media.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(m.media);
                }
            }
            case "POST send" -> {
                Map<String, Object> b = body(ex);
                Chat c = r.chats.get(str(b, "chatId"));
                if (c == null) {
                    send(ex, 404, Map.of("error", "Chat not found"));
                } else if (str(b, "text").isBlank()) {
                    send(ex, 400, Map.of("error", "text is required"));
                } else {
                    Message m = new Message(String.valueOf(nextId++), "me", r.displayName, str(b, "text"), true);
                    c.messages.add(m);
                    send(ex, 200, Map.of("success", true, "messageId", m.id));
                }
            }
            case "POST mark-read" -> {
                Chat c = r.chats.get(str(body(ex), "chatId"));
                if (c == null) {
                    send(ex, 404, Map.of("error", "Chat not found"));
                    return;
                }
                long marked = c.unread();
                c.messages.forEach(m -> m.read = true);
                send(ex, 200, Map.of("success", true, "marked", marked));
            }
            default -> send(ex, 404, Map.of("error", "Unknown route " + route));
        }
    }

    /** A signed-in account starts with its saved messages, a contact with two unread messages and a group with a photo. */
    private void signIn(Relay r, String displayName) {
        r.displayName = displayName;
        r.chats.clear();
        Chat saved = new Chat(String.valueOf(nextId++), "Saved Messages", "private");
        saved.messages.add(new Message(String.valueOf(nextId++), "me", displayName, "Signed in as " + displayName, true));
        Chat contact = new Chat(String.valueOf(nextId++), "Ada Lovelace", "private");
        contact.messages.add(new Message(String.valueOf(nextId++), contact.id, contact.name, "Hello " + displayName + "!", false));
        contact.messages.add(new Message(String.valueOf(nextId++), contact.id, contact.name, "Are you coming tonight?", false));
        Chat group = new Chat("-" + nextId++, "Stand-in group", "group");
        Message photo = new Message(String.valueOf(nextId++), "200", "Grace Hopper", "Our team photo", false);
        photo.fileName = "team.png";
        photo.mimeType = "image/png";
        photo.media = ("PNG photo for " + displayName).getBytes(StandardCharsets.UTF_8);
        photo.read = true;
        group.messages.add(photo);
        for (Chat c : List.of(contact, group, saved)) r.chats.put(c.id, c);
    }

    private void scanQr(HttpExchange ex, String token) throws IOException {
        for (Relay r : relays.values()) {
            if (token.equals(r.qrToken)) {
                r.qrScanned = true;
                send(ex, 200, Map.of("success", true, "message", "QR code confirmed; the app finishes the sign-in on its next check."));
                return;
            }
        }
        send(ex, 404, Map.of("error", "Unknown or expired QR code"));
    }

    private void configured(HttpExchange ex, String method, String path, Map<String, String> q, String user) throws IOException {
        String rest = path.equals("/v1/channels") ? "" : path.substring("/v1/channels/".length());
        if (method.equals("GET") && rest.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Channel c : channels.values()) {
                if (c.owner.equals(user)) {
                    list.add(Map.of("id", c.id, "channelType", c.type, "channelName", c.name, "deviceId", c.deviceId, "createdAt", c.createdAt));
                }
            }
            send(ex, 200, Map.of("channels", list));
        } else if (method.equals("POST") && rest.equals("register")) {
            register(ex, body(ex), user);
        } else if (method.equals("POST") && rest.equals("send")) {
            Map<String, Object> b = body(ex);
            Channel c = own(str(b, "channelId"), user);
            Object recipient = b.get("recipientId") != null ? b.get("recipientId") : c == null ? null : c.credentials.get("chat_id");
            if (c == null) {
                send(ex, 404, Map.of("error", "Channel not found"));
            } else if (recipient == null || String.valueOf(recipient).isBlank()) {
                send(ex, 400, Map.of("error", "recipientId is required for this channel"));
            } else if (str(b, "text").isBlank()) {
                send(ex, 400, Map.of("error", "text is required"));
            } else {
                String chatId = String.valueOf(recipient);
                Chat chat = c.chats.computeIfAbsent(chatId, id -> new Chat(id, id, id.startsWith("-") ? "group" : "private"));
                Message m = new Message(String.valueOf(nextId++), "bot", c.name, str(b, "text"), true);
                chat.messages.add(m);
                send(ex, 200, Map.of("success", true, "messageId", m.id));
            }
        } else if (method.equals("GET") && rest.startsWith("history/")) {
            Channel c = own(decode(rest.substring("history/".length())), user);
            int limit = Math.max(1, parseInt(q.get("limit"), 20));
            if (c == null) {
                send(ex, 404, Map.of("error", "Channel not found"));
            } else if (q.containsKey("chatId")) {
                Chat chat = c.chats.get(q.get("chatId"));
                send(ex, 200, Map.of("messages", chat == null ? List.of() : messagesJson(chat, limit)));
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Chat chat : c.chats.values()) list.add(chatJson(chat));
                send(ex, 200, Map.of("chats", list.subList(0, Math.min(limit, list.size()))));
            }
        } else if (method.equals("GET") && rest.startsWith("pending/")) {
            String device = decode(rest.substring("pending/".length()));
            List<Map<String, Object>> mine = new ArrayList<>();
            List<Map<String, Object>> queue = pending.getOrDefault(device, new ArrayList<>());
            queue.removeIf(p -> {
                Channel c = channels.get((String) p.get("channel_id"));
                boolean ownsIt = c != null && c.owner.equals(user);
                if (ownsIt) mine.add(p);
                return ownsIt;
            });
            send(ex, 200, Map.of("messages", mine));
        } else if (method.equals("DELETE") && !rest.isEmpty() && !rest.contains("/")) {
            Channel c = own(decode(rest), user);
            if (c == null) {
                send(ex, 404, Map.of("error", "Channel not found"));
            } else {
                channels.remove(c.id);
                send(ex, 200, Map.of("success", true));
            }
        } else {
            send(ex, 404, Map.of("error", "Unknown route " + method + " " + path));
        }
    }

    private void register(HttpExchange ex, Map<String, Object> b, String user) throws IOException {
        String type = str(b, "channelType");
        Map<String, Object> credentials = b.get("credentials") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        if (!CHANNEL_TYPES.contains(type)) {
            send(ex, 400, Map.of("error", "Unknown channelType '" + type + "'"));
            return;
        }
        if (str(b, "deviceId").isBlank()) {
            send(ex, 400, Map.of("error", "deviceId is required"));
            return;
        }
        if (type.equals("telegram") && String.valueOf(credentials.getOrDefault("bot_token", "")).isBlank()) {
            send(ex, 400, Map.of("error", "bot_token is required for a Telegram bot channel"));
            return;
        }
        String id = str(b, "channelId").isBlank() ? "ch-" + nextId++ : str(b, "channelId");
        Channel existing = channels.get(id);
        if (existing != null && !existing.owner.equals(user)) {
            send(ex, 409, Map.of("error", "Channel id already in use"));
            return;
        }
        Channel c = existing != null ? existing : new Channel();
        c.id = id;
        c.owner = user;
        c.deviceId = str(b, "deviceId");
        c.type = type;
        c.name = str(b, "channelName").isBlank() ? type : str(b, "channelName");
        c.credentials = credentials;
        channels.put(id, c);
        send(ex, 200, Map.of("success", true, "channelId", id, "updated", existing != null));
    }

    private Channel own(String id, String user) {
        Channel c = channels.get(id);
        return c != null && c.owner.equals(user) ? c : null;
    }

    private static Map<String, Object> chatJson(Chat c) {
        return Map.of("id", c.id, "name", c.name, "type", c.type, "unreadCount", c.unread());
    }

    private static List<Map<String, Object>> messagesJson(Chat c, int limit) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : c.messages.subList(Math.max(0, c.messages.size() - limit), c.messages.size())) {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", m.id);
            j.put("senderName", m.senderName);
            j.put("text", m.text);
            j.put("date", m.date);
            j.put("isOutgoing", m.outgoing);
            j.put("hasMedia", m.media != null);
            if (m.media != null) {
                j.put("mediaType", m.mimeType.startsWith("image/") ? "photo" : "document");
                j.put("fileName", m.fileName);
                j.put("fileSize", m.media.length);
            }
            list.add(j);
        }
        return list;
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? Map.of() : (Map<String, Object>) LlmStandIn.Json.parse(text);
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
