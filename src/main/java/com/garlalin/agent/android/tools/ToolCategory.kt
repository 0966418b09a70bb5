/*
 * Fixed set of groups into which catalog entries are sorted.
 */
package com.garlalin.agent.android.tools

enum class ToolCategory { CORE, SEARCH, COMMUNICATION, SCHEDULING, MEDIA, FILES, SYSTEM, AI, STORE, CUSTOM }
