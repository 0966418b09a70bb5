/*
 * Converts conversations, their messages and their content blocks to and from JSON text, either as
 * one bare conversation object or as a list wrapped under a "conversations" key. Encoding walks
 * conversation, then message, then content block, with each level building a JsonObject. Decoding
 * walks the same path back, drops entries that lack required fields and fills defaults for the
 * rest. Both decode entry points wrap the work in runCatching, so a failure yields null for a blob
 * and the initial list for a file. Lists read from a file come back ordered by sortConversations.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * jsonArray throws when the element is not a JsonArray, and runCatching turns that into null. A
 * field holding, say, a string or JsonNull therefore reads as absent instead of failing the whole
 * decode.
 */
private fun JsonElement?.arrayOrNull(): JsonArray? = runCatching { this?.jsonArray }.getOrNull()

object ConversationStorageCodec {
    // One instance serves both writing and parsing; prettyPrint makes the stored text indented
    // over several lines.
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    // Writes one conversation as a bare object, which is the shape decodeConversationBlob reads,
    // not the wrapped file shape.
    fun encodeConversationBlob(conversation: Conversation): String {
        return json.encodeToString(JsonObject.serializer(), encodeConversation(conversation))
    }

    // Returns null both when the text is not a JSON object and when decodeConversation rejects it,
    // for example an object with no id.
    fun decodeConversationBlob(raw: String): Conversation? {
        return runCatching {
            decodeConversation(json.parseToJsonElement(raw).jsonObject)
        }.getOrNull()
    }

    // Conversations are written in the order given; ordering is applied only when they are read
    // back.
    fun encodeConversationFile(conversations: List<Conversation>): String {
        return json.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                buildMap<String, JsonElement> {
                    put("conversations", buildJsonArray {
                        conversations.forEach { add(encodeConversation(it)) }
                    })
                },
            ),
        )
    }

    // Falls back to the initial conversations when the file holds none or cannot be parsed.
    fun decodeConversationFile(raw: String, initialConversations: List<Conversation> = emptyList()): List<Conversation> {
        return runCatching {
            val root = json.parseToJsonElement(raw).jsonObject
            // A missing key gives an empty list and objects without an id are only dropped. An
            // array entry that is not an object throws, which sends the whole file to the fallback
            // below.
            val conversations = root["conversations"]?.jsonArray
                ?.mapNotNull { decodeConversation(it.jsonObject) }
                .orEmpty()
            // An empty result, e.g. a file holding "conversations": [], also yields the initial
            // list, so a file only loads as empty when initialConversations is empty too.
            sortConversations(conversations.ifEmpty { initialConversations })
        }.getOrElse {
            sortConversations(initialConversations)
        }
    }

    // Strips leading and trailing whitespace only; inner spacing and letter case are kept.
    fun searchableText(message: Message): String {
        return message.textContent.trim()
    }

    // Pinned conversations come first, because true sorts above false in descending order, then
    // the most recently updated, then the newest created. Example: pinned A updated yesterday and
    // unpinned B updated today give A, B. Two unpinned conversations with equal updatedAt are
    // ordered by createdAt.
    fun sortConversations(conversations: List<Conversation>): List<Conversation> {
        return conversations.sortedWith(
            compareByDescending<Conversation> { it.isPinned }
                .thenByDescending { it.updatedAt }
                .thenByDescending { it.createdAt },
        )
    }

    private fun encodeConversation(conversation: Conversation): JsonObject {
        return buildJsonObject {
            put("id", JsonPrimitive(conversation.id))
            put("title", JsonPrimitive(conversation.title))
            // Instant.toString writes ISO-8601 text, which decodeConversation reads back through
            // instantOrNull.
            put("createdAt", JsonPrimitive(conversation.createdAt.toString()))
            put("updatedAt", JsonPrimitive(conversation.updatedAt.toString()))
            put("isPinned", JsonPrimitive(conversation.isPinned))
            // Every key is written even when its value is null, because JsonPrimitive of a null
            // String yields JsonNull.
            put("systemPrompt", JsonPrimitive(conversation.systemPrompt))
            put("folder", JsonPrimitive(conversation.folder))
            put("modelOverride", JsonPrimitive(conversation.modelOverride))
            put("channelConfigId", JsonPrimitive(conversation.channelConfigId))
            put("channelSenderId", JsonPrimitive(conversation.channelSenderId))
            put("memoryMode", JsonPrimitive(conversation.memoryMode))
            put("parentConversationId", JsonPrimitive(conversation.parentConversationId))
            put("branchFromMessageId", JsonPrimitive(conversation.branchFromMessageId))
            put("branchLabel", JsonPrimitive(conversation.branchLabel))
            put("cachedDisplayTitle", JsonPrimitive(conversation.cachedDisplayTitle))
            put("agentId", JsonPrimitive(conversation.agentId))
            // JsonPrimitive has no list overload, so a null list is mapped to JsonNull by hand. On
            // decode, null and an empty array stay distinct: JsonNull reads as null through
            // arrayOrNull, and [] reads as an empty list.
            put(
                "enabledSkillNames",
                conversation.enabledSkillNames
                    ?.map(::JsonPrimitive)
                    ?.let(::JsonArray)
                    ?: JsonNull,
            )
            put(
                "enabledMcpServers",
                conversation.enabledMcpServers
                    ?.map(::JsonPrimitive)
                    ?.let(::JsonArray)
                    ?: JsonNull,
            )
            put("messages", buildJsonArray {
                conversation.messages.forEach { add(encodeMessage(it)) }
            })
        }
    }

    private fun decodeConversation(root: JsonObject): Conversation? {
        // id is the only required field, and without it the conversation is dropped. A missing
        // title becomes "New Chat".
        val id = root["id"]?.stringOrNull() ?: return null
        val title = root["title"]?.stringOrNull() ?: "New Chat"
        // When instantOrNull gives null, the timestamp becomes the load time, so such a
        // conversation sorts as freshly updated. The two Instant.now() calls may differ slightly.
        val createdAt = root["createdAt"]?.instantOrNull() ?: Instant.now()
        val updatedAt = root["updatedAt"]?.instantOrNull() ?: Instant.now()
        // Messages go through decodeMessage, which drops entries with no id or an unknown role. A
        // messages entry that is not an object throws out of this method.
        return Conversation(
            id = id,
            title = title,
            createdAt = createdAt,
            updatedAt = updatedAt,
            isPinned = root["isPinned"]?.booleanOrNull() ?: false,
            systemPrompt = root["systemPrompt"]?.stringOrNull(),
            folder = root["folder"]?.stringOrNull(),
            enabledSkillNames = root["enabledSkillNames"]?.arrayOrNull()?.mapNotNull { it.stringOrNull() },
            enabledMcpServers = root["enabledMcpServers"]?.arrayOrNull()?.mapNotNull { it.stringOrNull() },
            modelOverride = root["modelOverride"]?.stringOrNull(),
            channelConfigId = root["channelConfigId"]?.stringOrNull(),
            channelSenderId = root["channelSenderId"]?.stringOrNull(),
            memoryMode = root["memoryMode"]?.stringOrNull(),
            parentConversationId = root["parentConversationId"]?.stringOrNull(),
            branchFromMessageId = root["branchFromMessageId"]?.stringOrNull(),
            branchLabel = root["branchLabel"]?.stringOrNull(),
            messages = root["messages"]?.arrayOrNull()?.mapNotNull { decodeMessage(it.jsonObject) } ?: emptyList(),
            cachedDisplayTitle = root["cachedDisplayTitle"]?.stringOrNull(),
            agentId = root["agentId"]?.stringOrNull(),
        )
    }

    private fun encodeMessage(message: Message): JsonObject {
        return buildJsonObject {
            put("id", JsonPrimitive(message.id))
            // The role is stored by wireName and decodeMessage looks it up by the same value, so
            // renaming a wireName causes stored messages carrying the old name to be dropped.
            put("role", JsonPrimitive(message.role.wireName))
            put("createdAt", JsonPrimitive(message.createdAt.toString()))
            put("toolCallId", JsonPrimitive(message.toolCallId))
            put("isStreaming", JsonPrimitive(message.isStreaming))
            put("replyToId", JsonPrimitive(message.replyToId))
            // A null tokenCount becomes JsonNull, and decodeMessage reads the value back through
            // intOrNull.
            put("tokenCount", message.tokenCount?.let(::JsonPrimitive) ?: JsonNull)
            put("sourceDeviceId", JsonPrimitive(message.sourceDeviceId))
            put("sourceDeviceType", JsonPrimitive(message.sourceDeviceType))
            put("contentBlocks", buildJsonArray {
                message.contentBlocks.forEach { add(encodeContentBlock(it)) }
            })
        }
    }

    private fun decodeMessage(root: JsonObject): Message? {
        // The role is checked before the id. A role string matching no MessageRole.wireName drops
        // the message, just as a missing id does.
        val role = root["role"]?.stringOrNull()?.let { value -> MessageRole.entries.firstOrNull { it.wireName == value } } ?: return null
        val id = root["id"]?.stringOrNull() ?: return null
        // createdAt falls back to the load time and isStreaming falls back to false. Content
        // blocks that decodeContentBlock rejects are skipped rather than failing the message.
        return Message(
            id = id,
            role = role,
            createdAt = root["createdAt"]?.instantOrNull() ?: Instant.now(),
            contentBlocks = root["contentBlocks"]?.arrayOrNull()?.mapNotNull { decodeContentBlock(it.jsonObject) } ?: emptyList(),
            toolCallId = root["toolCallId"]?.stringOrNull(),
            isStreaming = root["isStreaming"]?.booleanOrNull() ?: false,
            replyToId = root["replyToId"]?.stringOrNull(),
            tokenCount = root["tokenCount"]?.intOrNull(),
            sourceDeviceId = root["sourceDeviceId"]?.stringOrNull(),
            sourceDeviceType = root["sourceDeviceType"]?.stringOrNull(),
        )
    }

    private fun encodeContentBlock(block: MessageContentBlock): JsonObject {
        // Each block is tagged with a type string that decodeContentBlock switches on. Adding a
        // block type needs both an encoder branch here and a matching tag in the decoder, or
        // blocks of that type are dropped on load.
        return when (block) {
            is MessageContentBlock.Text -> buildJsonObject {
                put("type", JsonPrimitive("text"))
                put("text", JsonPrimitive(block.text))
            }
            is MessageContentBlock.Image -> buildJsonObject {
                put("type", JsonPrimitive("image"))
                // Raw image bytes are stored inline as standard Base64, which makes the stored
                // text about a third larger than the bytes.
                put("data", JsonPrimitive(Base64.getEncoder().encodeToString(block.data)))
                put("mimeType", JsonPrimitive(block.mimeType))
            }
            is MessageContentBlock.ImagePath -> buildJsonObject {
                put("type", JsonPrimitive("imagePath"))
                put("path", JsonPrimitive(block.path))
                put("mimeType", JsonPrimitive(block.mimeType))
            }
            is MessageContentBlock.ToolCall -> buildJsonObject {
                put("type", JsonPrimitive("toolCall"))
                put("id", JsonPrimitive(block.id))
                put("name", JsonPrimitive(block.name))
                put("arguments", JsonPrimitive(block.arguments))
            }
            is MessageContentBlock.ToolResult -> buildJsonObject {
                put("type", JsonPrimitive("toolResult"))
                put("id", JsonPrimitive(block.id))
                put("content", JsonPrimitive(block.content))
                // isError is always written, and the decoder treats its absence as false.
                put("isError", JsonPrimitive(block.isError))
            }
            is MessageContentBlock.File -> buildJsonObject {
                put("type", JsonPrimitive("file"))
                put("name", JsonPrimitive(block.name))
                put("path", JsonPrimitive(block.path))
                // size is required on decode and is read through intOrNull, so a block whose size
                // gives null is dropped.
                put("size", JsonPrimitive(block.size))
            }
            is MessageContentBlock.Canvas -> buildJsonObject {
                put("type", JsonPrimitive("canvas"))
                put("content", JsonPrimitive(block.content))
            }
            is MessageContentBlock.Audio -> buildJsonObject {
                put("type", JsonPrimitive("audio"))
                put("path", JsonPrimitive(block.path))
                // durationSeconds falls back to 0.0 on decode, and transcription may be null, so
                // only path is required for audio.
                put("durationSeconds", JsonPrimitive(block.durationSeconds))
                put("transcription", JsonPrimitive(block.transcription))
            }
            is MessageContentBlock.Video -> buildJsonObject {
                put("type", JsonPrimitive("video"))
                put("path", JsonPrimitive(block.path))
                // The thumbnail is required on decode; without it the video block is dropped.
                put("thumbnailData", JsonPrimitive(Base64.getEncoder().encodeToString(block.thumbnailData)))
                put("durationSeconds", JsonPrimitive(block.durationSeconds))
            }
        }
    }

    // An unknown or missing type gives null, and the caller's mapNotNull skips the block. Inside
    // each branch, return null leaves this method, so one missing required field drops the whole
    // block instead of filling a default. Malformed Base64 makes the decoder throw rather than
    // return null, which fails the enclosing conversation decode.
    private fun decodeContentBlock(root: JsonObject): MessageContentBlock? {
        return when (root["type"]?.stringOrNull()) {
            "text" -> MessageContentBlock.Text(root["text"]?.stringOrNull() ?: return null)
            "image" -> MessageContentBlock.Image(
                data = Base64.getDecoder().decode(root["data"]?.stringOrNull() ?: return null),
                mimeType = root["mimeType"]?.stringOrNull() ?: return null,
            )
            "imagePath" -> MessageContentBlock.ImagePath(
                path = root["path"]?.stringOrNull() ?: return null,
                mimeType = root["mimeType"]?.stringOrNull() ?: return null,
            )
            "toolCall" -> MessageContentBlock.ToolCall(
                id = root["id"]?.stringOrNull() ?: return null,
                name = root["name"]?.stringOrNull() ?: return null,
                arguments = root["arguments"]?.stringOrNull() ?: return null,
            )
            "toolResult" -> MessageContentBlock.ToolResult(
                id = root["id"]?.stringOrNull() ?: return null,
                content = root["content"]?.stringOrNull() ?: return null,
                isError = root["isError"]?.booleanOrNull() ?: false,
            )
            "file" -> MessageContentBlock.File(
                name = root["name"]?.stringOrNull() ?: return null,
                path = root["path"]?.stringOrNull() ?: return null,
                size = root["size"]?.intOrNull() ?: return null,
            )
            "canvas" -> MessageContentBlock.Canvas(root["content"]?.stringOrNull() ?: return null)
            "audio" -> MessageContentBlock.Audio(
                path = root["path"]?.stringOrNull() ?: return null,
                durationSeconds = root["durationSeconds"]?.doubleOrNull() ?: 0.0,
                transcription = root["transcription"]?.stringOrNull(),
            )
            "video" -> MessageContentBlock.Video(
                path = root["path"]?.stringOrNull() ?: return null,
                thumbnailData = Base64.getDecoder().decode(root["thumbnailData"]?.stringOrNull() ?: return null),
                durationSeconds = root["durationSeconds"]?.doubleOrNull() ?: 0.0,
            )
            else -> null
        }
    }
}
