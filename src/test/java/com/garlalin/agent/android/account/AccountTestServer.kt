package com.garlalin.agent.android.account

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The app's account backend as the client speaks to it, on localhost: users, JWT-shaped tokens
 * whose "exp" lies [tokenTtlSeconds] ahead, refresh, subscription, trial, usage (one unit per
 * authenticated call), web checkout, Play receipts, account deletion and the Google web sign-in poll.
 */
class AccountTestServer : AutoCloseable {
    private class User(val id: String, val email: String, val password: String) {
        var status = "none"
        var plan: String? = null
        var trialEndsAt: String? = null
        var used = 0
        var googleReceipt: JsonObject? = null
    }

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val oauthStates = mutableMapOf<String, String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    var tokenTtlSeconds = 30L * 24 * 3600
    val requests = mutableListOf<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun receiptOf(email: String): JsonObject? = synchronized(this) { users[email]?.googleReceipt }

    /** What the browser does on the sign-in page: the user picks [email] as a Google account. */
    fun completeBrowserSignIn(state: String, email: String) = synchronized(this) {
        users.getOrPut(email) { User(UUID.randomUUID().toString(), email, "") }
        oauthStates[state] = email
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty()
        requests += "${exchange.requestMethod} $path"
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = bearer?.let(tokens::get)?.also { it.used += 1 }
        val (code, reply) = when {
            path == "/v1/auth/register" -> {
                val email = json.string("email")
                if (email in users) 409 to error("Email is already registered.")
                else 200 to signedIn(User(UUID.randomUUID().toString(), email, json.string("password")).also { users[email] = it })
            }
            path == "/v1/auth/login" -> {
                val found = users[json.string("email")]
                if (found == null || found.password != json.string("password")) 401 to error("Invalid email or password.")
                else 200 to signedIn(found)
            }
            path == "/v1/auth/google/web" -> 200 to JsonObject(emptyMap()).also { oauthStates[query.substringAfter("state=")] = null }
            path == "/v1/auth/poll" -> {
                val state = query.substringAfter("state=")
                val email = oauthStates[state]
                when {
                    state !in oauthStates -> 404 to error("Unknown sign-in state.")
                    email == null -> 200 to buildJsonObject { put("status", "pending") }
                    else -> 200 to buildJsonObject {
                        put("status", "complete")
                        put("token", issueToken(users.getValue(email)))
                        put("email", email)
                    }
                }
            }
            user == null -> 401 to error("Invalid or expired token.")
            path == "/v1/auth/refresh" -> 200 to buildJsonObject { put("token", issueToken(user)) }.also { tokens.remove(bearer) }
            path == "/v1/auth/me" -> 200 to buildJsonObject {
                putJsonObject("user") {
                    put("id", user.id)
                    put("email", user.email)
                    put("authProvider", if (user.password.isEmpty()) "google" else "email")
                }
                put("subscription", subscription(user))
            }
            path == "/v1/auth/account" && exchange.requestMethod == "DELETE" -> {
                users.remove(user.email)
                tokens.values.removeAll { it === user }
                200 to JsonObject(emptyMap())
            }
            path == "/v1/subscription/status" -> 200 to subscription(user)
            path == "/v1/subscription/start-trial" -> if (user.trialEndsAt != null) 409 to error("Trial already used.") else {
                user.status = "trial"
                user.plan = "pro"
                user.trialEndsAt = Instant.now().plusSeconds(7 * 24 * 3600).toString()
                200 to subscription(user)
            }
            path == "/v1/subscription/usage" -> 200 to buildJsonObject {
                put("plan", user.plan ?: "free")
                putJsonObject("usage") {
                    putJsonObject("daily") {
                        put("used", user.used)
                        put("max", if (user.status == "none") 20 else 500)
                    }
                }
            }
            path == "/v1/subscription/checkout" -> 200 to buildJsonObject { put("url", "$url/checkout?user=${user.id}") }
            path == "/v1/subscription/google-purchase" -> {
                user.googleReceipt = json
                user.status = "active"
                user.plan = json.string("plan")
                200 to subscription(user)
            }
            else -> 404 to error("Not found: $path")
        }
        val bytes = reply.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun signedIn(user: User) = buildJsonObject {
        put("token", issueToken(user))
        putJsonObject("user") {
            put("id", user.id)
            put("email", user.email)
            put("subscription", subscription(user))
        }
    }

    private fun issueToken(user: User): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"sub":"${user.id}","exp":${Instant.now().epochSecond + tokenTtlSeconds},"jti":"${UUID.randomUUID()}"}"""
        val token = "${encoder.encodeToString("""{"alg":"none"}""".encodeToByteArray())}.${encoder.encodeToString(claims.encodeToByteArray())}.x"
        tokens[token] = user
        return token
    }

    private fun subscription(user: User) = buildJsonObject {
        put("status", user.status)
        put("plan", user.plan)
        put("trialEndsAt", user.trialEndsAt)
    }

    private fun error(message: String) = buildJsonObject { put("message", message) }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    override fun close() = server.stop(0)
}
