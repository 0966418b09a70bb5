/*
 * Signs the user in with Google through Credential Manager and returns the ID token with email and
 * display name. signIn builds a Google ID option and request, asks the manager for a credential
 * using the caller's activity context, and then handleSignInResponse unpacks the result. signOut
 * clears the stored credential state. Both calls use one manager, created from the constructor
 * context.
 */
package com.garlalin.agent.android.account

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleSignInHelper(private val context: Context) {
    private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    private val credentialManager = CredentialManager.create(context)

    data class GoogleSignInResult(
        val idToken: String,
        val email: String?,
        val displayName: String?
    )

    suspend fun signIn(activityContext: Context): GoogleSignInResult {
        // Offers every Google account on the device, not only ones already authorized, and allows
        // an account to be picked automatically.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(true)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val response = credentialManager.getCredential(activityContext, request)
        return handleSignInResponse(response)
    }

    private fun handleSignInResponse(response: GetCredentialResponse): GoogleSignInResult {
        val credential = response.credential
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            return GoogleSignInResult(
                idToken = googleIdTokenCredential.idToken,
                email = googleIdTokenCredential.id,
                displayName = googleIdTokenCredential.displayName
            )
        }
        // Any other credential, such as a password or passkey, ends sign-in with this exception.
        throw IllegalStateException("Unexpected credential type: ${credential.type}")
    }

    suspend fun signOut() {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
}
