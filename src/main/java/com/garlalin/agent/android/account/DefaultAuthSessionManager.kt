/*
 * Manages the signed-in session by sending validated input to AuthSessionApi and writing the
 * token, account profile, subscription and plan tier into AppSettingsStore, which is the only
 * state these methods share. Each login path ends in applyCurrentUser, which stores the token and
 * profile and returns a fresh settings snapshot. Subscription, usage, checkout and deletion calls
 * read that stored token, so a sign-in must succeed first. Google browser sign-in takes two calls:
 * startGoogleOAuth creates a random state, and completeGoogleOAuth polls with that same state
 * until the server reports completion.
 */
package com.garlalin.agent.android.account

import com.garlalin.agent.android.state.AccountProfile
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.SubscriptionSnapshot
import com.garlalin.agent.android.state.SubscriptionUsageSnapshot
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultAuthSessionManager(
    private val settingsStore: AppSettingsStore,
    private val api: AuthSessionApi,
) : AuthSessionManager {
    /**
     * Makes concurrent refreshes run one at a time, so a caller that waited reads the token the
     * previous holder stored instead of sending the same old one again.
     */
    private val refreshMutex: Mutex = Mutex()

    override suspend fun login(
        email: String,
        password: String,
    ): AppSettingsSnapshot {
        require(email.isNotBlank()) { "Email is required." }
        require(password.isNotBlank()) { "Password is required." }
        // The email is trimmed but the password is sent unchanged, so leading or trailing spaces
        // in a password are significant.
        val response = api.login(email = email.trim(), password = password)
        return applyAuthResponse(response = response, authProvider = "email")
    }

    override suspend fun register(
        email: String,
        password: String,
    ): AppSettingsSnapshot {
        require(email.isNotBlank()) { "Email is required." }
        require(password.isNotBlank()) { "Password is required." }
        val response = api.register(email = email.trim(), password = password)
        return applyAuthResponse(response = response, authProvider = "email")
    }

    override suspend fun loginWithGoogleCode(
        code: String,
        redirectUri: String,
    ): AppSettingsSnapshot {
        require(code.isNotBlank()) { "Google auth code is required." }
        require(redirectUri.isNotBlank()) { "Redirect URI is required." }
        val response = api.loginWithGoogleCode(code = code.trim(), redirectUri = redirectUri.trim())
        return applyAuthResponse(response = response, authProvider = "google")
    }

    override suspend fun loginWithGoogleIdToken(idToken: String): AppSettingsSnapshot {
        require(idToken.isNotBlank()) { "Google ID token is required." }
        val response = api.loginWithGoogleIdToken(idToken)
        return applyAuthResponse(response = response, authProvider = "google")
    }

    override suspend fun startGoogleOAuth(): PendingBrowserAuth {
        // The caller must keep this state and pass it to completeGoogleOAuth, because polling
        // looks up the pending sign-in by it.
        val state = UUID.randomUUID().toString()
        return PendingBrowserAuth(
            provider = "google",
            state = state,
            url = api.buildGoogleWebOAuthUrl(state = state),
        )
    }

    override suspend fun completeGoogleOAuth(
        state: String,
        timeoutMillis: Long,
        pollIntervalMillis: Long,
    ): AppSettingsSnapshot {
        require(state.isNotBlank()) { "OAuth state is required." }
        // The deadline uses wall-clock time: a 60000 ms timeout with 2000 ms intervals allows
        // about 30 polls. A zero or negative timeout skips the loop and fails at once.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val pending = api.pollPendingAuth(state)
            // Only a "complete" status with a non-blank token ends the loop. Any other status
            // keeps polling until the deadline, while exceptions from the poll propagate
            // immediately.
            if (pending.status == "complete" && !pending.token.isNullOrBlank()) {
                val token = pending.token
                val current = api.getCurrentUser(token)
                // The email from the poll result is used only if the current-user payload has a
                // blank email.
                return applyCurrentUser(
                    token = token,
                    user = current,
                    fallbackEmail = pending.email,
                )
            }
            delay(pollIntervalMillis)
        }
        error("Google sign-in timed out.")
    }

    override suspend fun refreshTokenIfNeeded(force: Boolean): String? = refreshMutex.withLock {
        // This read happens inside the lock, so it sees any token written by an earlier refresh.
        val token = settingsStore.snapshot().authToken.orEmpty()
        if (token.isBlank()) return null
        // Unless forced, the stored token is returned unchanged when shouldRefresh reports it does
        // not need replacing.
        if (!force && !shouldRefresh(token)) return token
        return try {
            val refreshed = api.refreshToken(token)
            settingsStore.update { material ->
                material.copy(authToken = refreshed)
            }
            refreshed
        } catch (error: Throwable) {
            // A failure that qualifies wipes the local session and returns null instead of
            // throwing. Other errors propagate and leave the old token stored.
            if (error.shouldClearSession()) {
                clearSession()
                return null
            }
            throw error
        }
    }

    override suspend fun syncSubscription(): SubscriptionSnapshot {
        val token = requireAuthToken()
        val snapshot = api.checkSubscription(token).toSnapshot()
        // The tier falls back from tier to plan to the stored value, so a response that carries
        // neither keeps the known tier.
        settingsStore.update { material ->
            material.copy(
                subscription = snapshot,
                serverPlanTier = snapshot.tier ?: snapshot.plan ?: material.serverPlanTier,
            )
        }
        return snapshot
    }

    override suspend fun startTrial(): SubscriptionSnapshot {
        val token = requireAuthToken()
        val snapshot = api.startTrial(token).toSnapshot()
        settingsStore.update { material ->
            material.copy(
                subscription = snapshot,
                serverPlanTier = snapshot.tier ?: snapshot.plan ?: material.serverPlanTier,
            )
        }
        return snapshot
    }

    override suspend fun fetchUsage(): SubscriptionUsageSnapshot {
        val token = requireAuthToken()
        val usage = api.fetchUsage(token).toSnapshot()
        // Usage carries only a plan, so the tier is updated from that field alone.
        settingsStore.update { material ->
            material.copy(
                usage = usage,
                serverPlanTier = usage.plan ?: material.serverPlanTier,
            )
        }
        return usage
    }

    override suspend fun fetchCheckoutUrl(): String {
        val token = requireAuthToken()
        return api.fetchCheckoutUrl(token)
    }

    override suspend fun syncGooglePurchase(receipt: GooglePurchaseReceipt): SubscriptionSnapshot {
        // These checks run before the token lookup, so a bad receipt fails with
        // IllegalArgumentException even when no one is signed in.
        require(receipt.productId.isNotBlank()) { "Google Play product ID is required." }
        require(receipt.plan.isNotBlank()) { "Google Play plan is required." }
        require(receipt.purchaseToken.isNotBlank()) { "Google Play purchase token is required." }
        val token = requireAuthToken()
        val snapshot = api.registerGooglePurchase(token = token, receipt = receipt).toSnapshot()
        settingsStore.update { material ->
            material.copy(
                subscription = snapshot,
                serverPlanTier = snapshot.tier ?: snapshot.plan ?: material.serverPlanTier,
            )
        }
        return snapshot
    }

    override suspend fun deleteAccount() {
        val token = requireAuthToken()
        api.deleteAccount(token)
        // The session is cleared only after the server call returns. If deletion throws, the local
        // session stays.
        clearSession()
    }

    override fun logout() {
        // Logout is local only: no server call is made.
        clearSession()
    }

    /**
     * The provider comes from which login method was called, not from the response payload.
     */
    private fun applyAuthResponse(
        response: AuthResponsePayload,
        authProvider: String,
    ): AppSettingsSnapshot = applyCurrentUser(
        token = response.token,
        user = CurrentUserPayload(
            id = response.user.id,
            email = response.user.email,
            displayName = response.user.displayName,
            authProvider = authProvider,
            subscription = response.user.subscription,
        ),
    )

    private fun applyCurrentUser(
        token: String,
        user: CurrentUserPayload,
        fallbackEmail: String? = null,
    ): AppSettingsSnapshot {
        // A user with no subscription gets a default snapshot rather than keeping the previous
        // one, so the old account's subscription is not carried over.
        val subscriptionState = user.subscription?.toSnapshot() ?: SubscriptionSnapshot()
        // Blank id and display name are stored as null. Email falls back to fallbackEmail and then
        // to null. A blank provider keeps the provider already stored.
        settingsStore.update { material ->
            material.copy(
                authToken = token,
                accountProfile = AccountProfile(
                    userId = user.id.takeIf { it.isNotBlank() },
                    email = user.email.ifBlank { fallbackEmail.orEmpty() }.ifBlank { null },
                    displayName = user.displayName?.takeIf { it.isNotBlank() },
                    authProvider = user.authProvider?.takeIf { it.isNotBlank() } ?: material.accountProfile?.authProvider,
                ),
                subscription = subscriptionState,
                serverPlanTier = subscriptionState.tier ?: subscriptionState.plan ?: material.serverPlanTier,
            )
        }
        // The returned snapshot is read after the update, so it reflects the values just written.
        return settingsStore.snapshot()
    }

    private fun clearSession() {
        // The subscription is reset to a default snapshot rather than null, while tier and usage
        // become null.
        settingsStore.update { material ->
            material.copy(
                authToken = null,
                accountProfile = null,
                subscription = SubscriptionSnapshot(),
                serverPlanTier = null,
                usage = null,
            )
        }
    }

    /**
     * A null or blank token both fail with IllegalStateException.
     */
    private fun requireAuthToken(): String = settingsStore.snapshot().authToken
        ?.takeIf { it.isNotBlank() }
        ?: error("Not authenticated. Sign in first.")

    private fun Throwable.shouldClearSession(): Boolean {
        val authError = this as? AuthApiException ?: return false
        // Matching is done on the lowercased message, so "Token issued Too Long Ago" clears the
        // session. Any throwable that is not an AuthApiException never does.
        val normalized = (authError.message.orEmpty()).lowercase()
        return authError.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
            normalized.contains("too long ago") ||
            normalized.contains("no longer exists")
    }
}
