package com.garlalin.agent.android.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DefaultAppUpdateChecker(
    private val api: AppUpdateApi,
    private val preferencesStore: AppUpdatePreferencesStore,
    private val currentVersionProvider: () -> String,
    private val currentBuildProvider: () -> String,
    private val storeUrlFallbackProvider: () -> String,
    private val platform: String = "android",
) : AppUpdateChecker {
    private val mutableState = MutableStateFlow(
        AppUpdateUiState(
            currentVersion = currentVersionProvider(),
            currentBuild = currentBuildProvider(),
            skippedVersion = preferencesStore.snapshot().skippedVersion,
        ),
    )

    override val state: StateFlow<AppUpdateUiState> = mutableState.asStateFlow()

    override suspend fun check() {
        val currentVersion = currentVersionProvider()
        val currentBuild = currentBuildProvider()
        val skippedVersion = preferencesStore.snapshot().skippedVersion
        mutableState.value = mutableState.value.copy(
            currentVersion = currentVersion,
            currentBuild = currentBuild,
            isChecking = true,
            isUpToDate = false,
            skippedVersion = skippedVersion,
            errorMessage = null,
        )

        runCatching {
            api.fetch(platform = platform)
        }.onSuccess { info ->
            val effectiveStoreUrl = info.storeUrl
                ?.takeIf(::isPlayStoreUrl)
                ?: storeUrlFallbackProvider()
            val criticalBySemver = compareVersions(info.minVersion, currentVersion)
            val isCritical = criticalBySemver || info.criticality == "critical"
            val newer = compareVersions(info.latestVersion, currentVersion)
            // A skipped version is only honoured for non-critical updates.
            val updateAvailable = newer && !(!isCritical && skippedVersion == info.latestVersion)
            mutableState.value = mutableState.value.copy(
                currentVersion = currentVersion,
                currentBuild = currentBuild,
                updateAvailable = updateAvailable,
                isCritical = isCritical && newer,
                isChecking = false,
                isUpToDate = !newer || !updateAvailable,
                latestVersion = info.latestVersion,
                releaseNotes = info.releaseNotes,
                releaseNotesUrl = info.releaseNotesUrl,
                storeUrl = effectiveStoreUrl,
                meshProtocolVersion = info.meshProtocolVersion,
                changelog = info.changelog,
                skippedVersion = skippedVersion,
                errorMessage = null,
            )
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(
                currentVersion = currentVersion,
                currentBuild = currentBuild,
                isChecking = false,
                skippedVersion = skippedVersion,
                errorMessage = error.message ?: "Could not check for updates.",
            )
        }
    }

    override fun skipVersion(version: String) {
        if (version.isBlank() || mutableState.value.isCritical) return
        preferencesStore.saveSkippedVersion(version)
        mutableState.value = mutableState.value.copy(
            updateAvailable = false,
            isUpToDate = true,
            skippedVersion = version,
        )
    }

    // True when candidate is a strictly higher dotted version than current; missing parts count as 0.
    private fun compareVersions(candidate: String, current: String): Boolean {
        val left = candidate.split('.').mapNotNull { it.toIntOrNull() }
        val right = current.split('.').mapNotNull { it.toIntOrNull() }
        val size = maxOf(left.size, right.size)
        repeat(size) { index ->
            val l = left.getOrElse(index) { 0 }
            val r = right.getOrElse(index) { 0 }
            if (l > r) return true
            if (l < r) return false
        }
        return false
    }

    private fun isPlayStoreUrl(url: String): Boolean {
        return url.startsWith("https://play.google.com/")
    }
}
