/*
 * Declares suspending media calls for analysis, editing, image generation and video generation.
 */
package com.garlalin.agent.android.tools

interface MediaGateway {
    suspend fun analyze(request: MediaAnalyzeRequest): String
    suspend fun edit(request: MediaEditRequest): Pair<String?, List<GeneratedImage>>
    suspend fun generate(instruction: String, model: String): Pair<String?, List<GeneratedImage>>
    /**
     * Defaults to returning null, so implementations without video support need not override it.
     */
    suspend fun generateVideo(prompt: String, imageData: MediaInput?, seconds: Double, quality: String): ByteArray? = null
}
