/*
 * Signals that media analysis needs a logged-in user, with a fixed message.
 */
package com.garlalin.agent.android.tools

class MediaAuthRequiredException :
    IllegalStateException("Media analysis requires authentication. Please log in.")
