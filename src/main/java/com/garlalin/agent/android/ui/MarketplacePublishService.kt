/*
 * Suspend contract that publishes skills and tools to a marketplace at a given base URL with an
 * auth token, and lists the caller's own items.
 */
package com.garlalin.agent.android.ui

interface MarketplacePublishService {
    suspend fun publishSkill(
        baseUrl: String,
        authToken: String,
        request: MarketplaceSkillPublishRequest
    ): Result<String>

    suspend fun publishTool(
        baseUrl: String,
        authToken: String,
        request: MarketplaceToolPublishRequest
    ): Result<String>

    /**
     * Takes an item type and the installed names alongside the token, and wraps the item list in a
     * Result.
     */
    suspend fun fetchOwnItems(
        baseUrl: String,
        authToken: String,
        type: String,
        installedNames: Set<String>
    ): Result<List<MarketplaceUiItem>>
}
