package com.garlalin.agent.android.update

data class AppUpdateUiState(
    val currentVersion: String = "0.1.0",
    val currentBuild: String = "1",
    val updateAvailable: Boolean = false,
    val isCritical: Boolean = false,
    val isChecking: Boolean = false,
    val isUpToDate: Boolean = false,
    val latestVersion: String = "",
    val releaseNotes: String = "",
    val releaseNotesUrl: String? = null,
    val storeUrl: String? = null,
    val meshProtocolVersion: Int = 1,
    val changelog: List<AppChangelogVersion> = emptyList(),
    val skippedVersion: String? = null,
    val errorMessage: String? = null,
)
