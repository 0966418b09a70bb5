package com.garlalin.agent.android.update

/**
 * Release information for one platform; storeUrl and releaseNotesUrl may be absent.
 */
data class AppUpdateInfo(
    val latestVersion: String,
    val minVersion: String,
    val criticality: String,
    val storeUrl: String? = null,
    val releaseNotes: String = "",
    val releaseNotesUrl: String? = null,
    val meshProtocolVersion: Int = 1,
    val changelog: List<AppChangelogVersion> = emptyList(),
)
