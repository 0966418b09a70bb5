/*
 * Pings a caller-supplied list of endpoints with HTTP HEAD requests and records, per endpoint id,
 * whether each answered, how long it took and any error. startMonitoring cancels any earlier loop,
 * then launches one in the given scope that runs checkAll after five seconds and once per interval
 * after that. checkAll re-reads the provider list on each pass and hands each endpoint to
 * checkProvider, which stores a fresh ProviderStatus that getStatus and allStatuses read.
 */
package com.garlalin.agent.android.llm

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lightweight provider health monitor. Pings model provider endpoints
 * to surface availability status.
 *
 * Runs pings in a background coroutine. Results are kept per provider
 * and can be read via getStatus and allStatuses.
 */
class ProviderHealthMonitor(
    private val providerListProvider: () -> List<ProviderEndpoint>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    data class ProviderEndpoint(
        val id: String,
        val name: String,
        val baseURL: String,
    )

    data class ProviderStatus(
        val providerId: String,
        val providerName: String,
        var isReachable: Boolean = true,
        var lastCheckMs: Long = 0,
        var latencyMs: Int? = null,
        var error: String? = null,
    )

    private var checkJob: Job? = null
    /**
     * Keyed by endpoint id; each check replaces the old entry, and nothing here removes entries.
     */
    private val statuses = mutableMapOf<String, ProviderStatus>()
    /**
     * The finally block in checkAll clears this even when the list lambda throws or the coroutine
     * is cancelled.
     */
    var isChecking = false
        private set

    /**
     * Returns null until a check of that id has finished.
     */
    fun getStatus(providerId: String): ProviderStatus? = statuses[providerId]

    fun allStatuses(): List<ProviderStatus> = statuses.values.toList()

    /**
     * Start periodic health checks. Default interval: 60s.
     */
    fun startMonitoring(intervalSeconds: Long = 60) {
        stopMonitoring()
        checkJob = scope.launch {
            delay(5000) // initial delay
            checkAll()
            while (isActive) {
                // With 60 the wait is 60000 ms, counted from the end of the previous pass.
                delay(intervalSeconds * 1000)
                checkAll()
            }
        }
    }

    fun stopMonitoring() {
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * Run a single reachability check for all configured providers.
     */
    suspend fun checkAll() {
        isChecking = true
        try {
            val providers = providerListProvider()
            for (provider in providers) {
                // Endpoints are checked one at a time, so each can hold up the rest for up to the
                // connect plus read timeouts.
                checkProvider(provider)
            }
        } finally {
            isChecking = false
        }
    }

    private fun checkProvider(provider: ProviderEndpoint) {
        val startMs = System.currentTimeMillis()
        try {
            // Ping the provider's models or health endpoint
            val healthUrl = when {
                provider.baseURL.contains("anthropic") -> "${provider.baseURL}/v1/models"
                provider.baseURL.contains("openai") -> "${provider.baseURL}/v1/models"
                else -> "${provider.baseURL}/health"
            }

            val conn = URL(healthUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.instanceFollowRedirects = true

            // Reading responseCode sends the request, and connection failures or timeouts throw
            // into the catch.
            val responseCode = conn.responseCode
            val latency = (System.currentTimeMillis() - startMs).toInt()
            // For example, 401 is reachable with no error, and 503 is unreachable with the error
            // "HTTP 503".
            val reachable = responseCode in 200..499 // 4xx (e.g. auth required) still counts as reachable

            val status = ProviderStatus(
                provider.id,
                provider.name,
                reachable,
                System.currentTimeMillis(),
                latency,
                if (responseCode >= 500) "HTTP $responseCode" else null
            )
            statuses[provider.id] = status
        } catch (e: Exception) {
            // Any exception records null latency and keeps at most 100 characters of the message.
            statuses[provider.id] = ProviderStatus(
                provider.id,
                provider.name,
                isReachable = false,
                lastCheckMs = System.currentTimeMillis(),
                latencyMs = null,
                error = e.message?.take(100),
            )
        }
    }
}
