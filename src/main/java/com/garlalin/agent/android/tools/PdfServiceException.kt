/*
 * Defines a message-only error type that is an IllegalStateException.
 */
package com.garlalin.agent.android.tools

class PdfServiceException(message: String) : IllegalStateException(message)
