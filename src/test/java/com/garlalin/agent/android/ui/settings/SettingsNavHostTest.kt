/*
 * Renders SettingsNavHost in a test activity with a default AppRootUiState and no-op callbacks,
 * except that saved settings snapshots are collected and chat openings counted. The test goes from
 * the settings home into Voice mode, flips the wake-word switch, returns with the on-screen Back
 * button, then presses system back on the home page. The ui state is never replaced, so each check
 * reads what a callback received rather than a re-rendered value.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garlalin.agent.android.TestHostActivity
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.ui.AppRootUiState
import com.garlalin.agent.android.ui.theme.AgentTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsNavHostTest {
    @get:Rule
    val compose = createAndroidComposeRule<TestHostActivity>()

    @Test
    fun opensWakeWordFromHomeSavesItsSwitchAndBackReturnsHomeThenChat() {
        val saved = mutableListOf<AppSettingsSnapshot>()
        var chatOpened = 0
        setHost(AppRootUiState(), onUpdateSettings = { saved += it }, onOpenChat = { chatOpened++ })

        // performScrollTo brings the entry into view in its scrolling list before the click.
        compose.onNodeWithText("Voice mode").performScrollTo().performClick()
        compose.onNodeWithTag("wake-word-toggle").performClick()
        // One tap gives exactly one saved snapshot, and that snapshot has the wake word enabled.
        assertEquals(1, saved.size)
        assertTrue(saved.single().wakeWordConfig.isEnabled)

        // The on-screen Back leaves the Voice mode page: the home entry shows again and the toggle
        // is gone.
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Voice mode").assertExists()
        compose.onNodeWithTag("wake-word-toggle").assertDoesNotExist()

        // System back goes through the activity's dispatcher on the UI thread. From the home page
        // it calls onOpenChat exactly once.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.runOnIdle { assertEquals(1, chatOpened) }
    }

    /**
     * Each callback defaults to a no-op so a test passes only those it checks. The lambdas'
     * parameter counts must match the parameter types SettingsNavHost declares.
     */
    private fun setHost(uiState: AppRootUiState, onUpdateSettings: (AppSettingsSnapshot) -> Unit = {}, onOpenChat: () -> Unit = {}) {
        compose.setContent {
            AgentTheme {
                SettingsNavHost(
                    uiState = uiState,
                    onSetActiveProvider = {}, onSaveProviderKey = { _, _ -> }, onSaveProviderConfiguration = { _, _, _, _ -> },
                    onSaveAuthToken = {}, onSaveCustomServerUrl = {}, onSetRegion = {}, onSaveSystemPrompt = {},
                    onSetMemoryEnabled = {}, onUpdateAgentConfig = {}, onToggleIntermediateSteps = {},
                    onSetToolEnabled = { _, _ -> }, onSetSkillEnabled = { _, _ -> }, onSearchStore = { _, _ -> },
                    onInstallStoreItem = {}, onUninstallStoreItem = {}, onRefreshMeshSurface = {}, onStartMeshPairing = {},
                    onCheckMeshPairing = {}, onCompleteMeshPairingFromQr = {}, onScanMeshPairingWithCamera = {},
                    onScanMeshPairingFromPhotoLibrary = {}, onUnpairMesh = {}, onRefreshChannels = {},
                    onOpenTelegramRelayChats = {}, onOpenConfiguredChannel = {}, onOpenChannelChat = {},
                    onMarkChannelChatRead = {}, onConnectChannel = { _, _, _ -> }, onSetChannelEnabled = { _, _ -> },
                    onDisconnectChannel = {}, onStartTelegramUserQrAuth = {}, onCheckTelegramUserQrAuth = {},
                    onStartTelegramUserPhoneAuth = {}, onSubmitTelegramUserCode = {}, onSubmitTelegramUserPassword = {},
                    onDisconnectTelegramUser = {}, onLogin = { _, _ -> }, onRegister = { _, _ -> }, onRefreshAccount = {},
                    onLoadUsage = {}, onStartTrial = {}, onOpenCheckout = {}, onStartGoogleSignIn = {},
                    onRefreshAppUpdateStatus = {}, onOpenAppUpdateStore = {}, onSkipAppUpdate = {},
                    onOpenManageSubscriptions = {}, onRefreshBillingCatalog = {}, onRestorePlayPurchases = {},
                    onPurchaseWithPlay = {}, onDeleteAccount = {}, onLogout = {}, onOpenChat = onOpenChat,
                    onUpdateSettings = onUpdateSettings,
                )
            }
        }
    }
}
