package com.garlalin.agent.android.storage

/** Vektör arama sonucu: bulunan parça ve benzerlik değeri. */
data class VectorSearchResult(
    val chunk: VectorChunk,
    val similarity: Float
)
