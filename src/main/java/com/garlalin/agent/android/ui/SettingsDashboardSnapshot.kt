/*
 * Bundles the six dashboard summaries into one value; each defaults to its own empty instance, so
 * a snapshot can be built before any are known.
 */
package com.garlalin.agent.android.ui

data class SettingsDashboardSnapshot(
    val toolSummary: ToolDashboardSummary = ToolDashboardSummary(),
    val extensionsSummary: ExtensionsDashboardSummary = ExtensionsDashboardSummary(),
    val memorySummary: MemoryDashboardSummary = MemoryDashboardSummary(),
    val meshSummary: MeshDashboardSummary = MeshDashboardSummary(),
    val channelSummary: ChannelDashboardSummary = ChannelDashboardSummary(),
    val storeSummary: StoreDashboardSummary = StoreDashboardSummary()
)
