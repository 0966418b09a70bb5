package com.garlalin.agent.android.core.llm

/**
 * Use wireName, not the constant name, for the role sent to a provider.
 */
enum class LlmRole(val wireName: String) {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant"),
    TOOL("tool"),
}

data class LlmMessage(
    val role: LlmRole,
    val content: List<LlmContentBlock>,
    val toolCallId: String? = null,
)

/**
 * The blocks a provider sends or receives; richer attachments are mapped onto these first.
 */
sealed interface LlmContentBlock {
    data class Text(val text: String) : LlmContentBlock
    /**
     * As a data class property, a ByteArray is compared by reference in equals and hashCode, so
     * two images with equal bytes are not equal.
     */
    data class Image(val data: ByteArray, val mimeType: String) : LlmContentBlock
    data class ToolCall(val id: String, val name: String, val arguments: String) : LlmContentBlock
    data class ToolResult(val id: String, val content: String, val isError: Boolean) : LlmContentBlock
}

fun createLlmMessage(role: LlmRole, text: String): LlmMessage =
    LlmMessage(role = role, content = listOf(LlmContentBlock.Text(text)))

/**
 * Concatenates the Text blocks, joined by a newline; other blocks are skipped.
 */
fun getTextFromLlmMessage(message: LlmMessage): String =
    message.content.filterIsInstance<LlmContentBlock.Text>().joinToString("\n") { it.text }

/**
 * The extension and the top-level function above would both compile to a static
 * getTextFromLlmMessage(LlmMessage); the JVM name keeps their signatures apart.
 */
@JvmName("textOf")
fun LlmMessage.getTextFromLlmMessage(): String = getTextFromLlmMessage(this)
