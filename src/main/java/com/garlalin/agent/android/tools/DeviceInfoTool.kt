/*
 * Builds a plain-text device report for the agent from one optional category argument. execute
 * lowercases the category, then fills an insertion-ordered map of titled sections, each guarded by
 * a set of the category names that select it; "all" and "full_report" select every section.
 * Platform, hardware and locale data come from JVM system properties, Runtime and the default
 * Locale and TimeZone, while display and network data come from the injected providers, whose null
 * snapshot turns into a fixed unavailable message. An unmatched category leaves the map empty and
 * yields an error result; otherwise the sections are joined into one success text.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import java.util.TimeZone

/**
 * Device information tool.
 *
 * Reports platform, hardware, locale, display, network and feature details
 * using system properties and the supplied display and network providers.
 */
class DeviceInfoTool(
    private val displayInfoProvider: DeviceDisplayInfoProvider = NoOpDeviceDisplayInfoProvider(),
    private val networkInfoProvider: DeviceNetworkInfoProvider = NoOpDeviceNetworkInfoProvider(),
) : AndroidAgentTool {

    /**
     * The enum lists the accepted categories, though execute also takes any other string and
     * answers it with an error result.
     */
    override val definition = ToolDefinition(
        name = "device_info",
        description = "Get device and runtime information such as platform, locale, memory, features and a full report.",
        parameters = ToolParameters(
            properties = mapOf(
                "category" to ToolProperty(
                    type = "string",
                    description = "Info category",
                    enum = listOf("all", "platform", "hardware", "display", "locale", "network", "features", "full_report"),
                ),
            ),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing category falls back to "all", and lowercasing lets input such as "Display"
        // match the lowercase names in the guard sets below.
        val category = arguments.string("category")?.lowercase() ?: "all"
        // mutableMapOf keeps insertion order, so sections print in the order these blocks run:
        // Platform, Hardware, Locale, Display, Network, Features.
        val sections = mutableMapOf<String, String>()
        val runtime = Runtime.getRuntime()
        // Both snapshots are taken once, before any category check, so each provider is called on
        // every execution whatever the category.
        val displaySnapshot = displayInfoProvider.snapshot()
        val networkSnapshot = networkInfoProvider.snapshot()

        if (category in setOf("all", "platform", "full_report")) {
            sections["Platform"] = buildString {
                appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
                appendLine("Arch: ${System.getProperty("os.arch")}")
                appendLine("Java: ${System.getProperty("java.version")}")
                append("User dir: ${System.getProperty("user.dir")}")
            }
        }

        if (category in setOf("all", "hardware", "full_report")) {
            sections["Hardware"] = buildString {
                appendLine("Processors: ${runtime.availableProcessors()}")
                // Integer division truncates bytes to whole mebibytes, e.g. 536870912 / 1048576 =
                // 512 MB, while 1048575 bytes shows as 0 MB.
                appendLine("Max memory: ${runtime.maxMemory() / (1024 * 1024)} MB")
                append("Free memory: ${runtime.freeMemory() / (1024 * 1024)} MB")
            }
        }

        if (category in setOf("all", "locale", "full_report")) {
            sections["Locale"] = buildString {
                appendLine("Language: ${Locale.getDefault().toLanguageTag()}")
                appendLine("Timezone: ${TimeZone.getDefault().id}")
                append("Country: ${Locale.getDefault().displayCountry}")
            }
        }

        if (category in setOf("all", "display", "full_report")) {
            sections["Display"] = if (displaySnapshot != null) {
                buildString {
                    appendLine("Width: ${displaySnapshot.widthPixels}px")
                    appendLine("Height: ${displaySnapshot.heightPixels}px")
                    // Locale.US fixes the decimal separator regardless of the default locale, so a
                    // density of 2.0 prints as "2.00" and never "2,00".
                    appendLine("Density: ${"%.2f".format(Locale.US, displaySnapshot.density)}")
                    appendLine("Scaled density: ${"%.2f".format(Locale.US, displaySnapshot.scaledDensity)}")
                    appendLine("Font scale: ${"%.2f".format(Locale.US, displaySnapshot.fontScale)}")
                    append("Orientation: ${displaySnapshot.orientation}")
                }
            } else {
                "Display metrics unavailable in the current runtime context."
            }
        }

        if (category in setOf("all", "network", "full_report")) {
            sections["Network"] = if (networkSnapshot != null) {
                buildString {
                    appendLine("Connected: ${if (networkSnapshot.isConnected) "yes" else "no"}")
                    appendLine("Transport: ${networkSnapshot.transport}")
                    appendLine("Metered: ${if (networkSnapshot.isMetered) "yes" else "no"}")
                    append("Validated: ${if (networkSnapshot.isValidated) "yes" else "no"}")
                }
            } else {
                "Network details unavailable in the current runtime context."
            }
        }

        if (category in setOf("all", "features", "full_report")) {
            sections["Features"] = buildString {
                appendLine("Tool calls: available")
                appendLine("Persistent settings: available")
                append("Persistent conversations: available")
            }
        }

        // The map is only empty here when the category matched none of the guard sets, e.g.
        // "memory".
        if (sections.isEmpty()) {
            return toolError("Unknown category: $category")
        }

        // Each section becomes its title line followed by its body, with a blank line between
        // consecutive sections.
        return toolSuccess(
            sections.entries.joinToString("\n\n") { (title, body) -> "$title\n$body" },
        )
    }
}
