package com.garlalin.agent.android.a2ui

data class A2UiEvent(
  val action: String,
  val nodeId: String,
  val label: String? = null,
  val value: String? = null,
) {
  /**
   * Formats the event as a clean text string for the agent.
   * Example: UI event: tap [node: node_abc123] [label: Button] [value: data]
   */
  fun formatForAgent(): String {
    val builder = StringBuilder()
    // Blank label or value parts are omitted, so tap on node n1 with an empty label gives "UI
    // event: tap [node: n1]".
    builder.append("UI event").append(": ").append(action)
    builder.append(" [node: ").append(nodeId).append("]")
    
    label?.takeIf { it.isNotBlank() }?.let {
      builder.append(" [label: ").append(it).append("]")
    }
    
    value?.takeIf { it.isNotBlank() }?.let {
      builder.append(" [value: ").append(it).append("]")
    }
    
    return builder.toString()
  }
}
