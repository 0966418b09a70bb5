/*
 * Server TTS failure whose message TtsTool passes on as the error text.
 */
package com.garlalin.agent.android.tools

internal class TtsGatewayException(message: String) : IllegalStateException(message)
