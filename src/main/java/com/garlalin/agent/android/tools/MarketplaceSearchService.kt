/*
 * Declares a suspending marketplace search against a given backend, asking for 15 items unless
 * limit is passed.
 */
package com.garlalin.agent.android.tools

/**
 * Backend-backed marketplace discovery.
 */
interface MarketplaceSearchService {
    suspend fun search(
        baseUrl: String,
        authToken: String,
        query: String,
        type: String,
        limit: Int = 15,
    ): Result<List<MarketplaceItem>>
}
