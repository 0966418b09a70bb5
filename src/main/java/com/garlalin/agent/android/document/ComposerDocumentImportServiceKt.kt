package com.garlalin.agent.android.document

internal val audioExtensions =
    setOf(
        "mp3",
        "m4a",
        "wav",
        "aac",
        "ogg",
        "flac",
        "caf",
        "aiff",
    )
