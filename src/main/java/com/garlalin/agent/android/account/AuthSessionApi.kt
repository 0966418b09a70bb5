/*
 * Declares the account server calls at wire level. The sign-in methods turn credentials or Google
 * results into a token and user, and most other suspend methods take that token to read or change
 * subscription, usage or the account itself. pollPendingAuth and buildGoogleWebOAuthUrl both take
 * a state string.
 */
package com.garlalin.agent.android.account

interface AuthSessionApi {
    suspend fun login(email: String, password: String): AuthResponsePayload
    suspend fun register(email: String, password: String): AuthResponsePayload
    suspend fun loginWithGoogleIdToken(idToken: String): AuthResponsePayload
    suspend fun loginWithGoogleCode(code: String, redirectUri: String): AuthResponsePayload
    /**
     * Returns only a token string, without user data.
     */
    suspend fun refreshToken(token: String): String
    suspend fun getCurrentUser(token: String): CurrentUserPayload
    suspend fun checkSubscription(token: String): SubscriptionPayload
    suspend fun startTrial(token: String): SubscriptionPayload
    suspend fun registerGooglePurchase(
        token: String,
        receipt: GooglePurchaseReceipt,
    ): SubscriptionPayload
    suspend fun fetchCheckoutUrl(token: String): String
    suspend fun fetchUsage(token: String): SubscriptionUsagePayload
    suspend fun pollPendingAuth(state: String): PendingAuthPayload
    suspend fun deleteAccount(token: String)
    fun buildGoogleWebOAuthUrl(state: String): String
}
