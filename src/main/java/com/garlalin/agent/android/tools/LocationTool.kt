/*
 * LocationTool runs the agent's "location" tool by switching on the action argument.
 * search_places, directions and nearby only build Google Maps URLs, pass them to urlOpener and
 * report the URL. geocode, distance and reverse_geocode make blocking HTTP calls through
 * callFactory to the two configured base URLs, and distance feeds two forward lookups into
 * haversineDistanceKm. current_location checks permission through the optional requester, reads a
 * fix from currentLocationService, and then tries a reverse lookup for an address.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.location.GeofencePermissionRequester
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both base URLs have trailing slashes trimmed before paths are appended, so either form works;
 * tests can swap callFactory to serve canned responses.
 */
class LocationTool(
    private val urlOpener: UrlOpener = NoOpUrlOpener(),
    private val geocodingBaseUrl: String = "https://geocoding-api.open-meteo.com",
    private val reverseGeocodingBaseUrl: String = "https://nominatim.openstreetmap.org",
    private val callFactory: Call.Factory = OkHttpClient(),
    private val currentLocationService: CurrentLocationService = NoOpCurrentLocationService(),
    private val permissionRequester: GeofencePermissionRequester? = null
) : AndroidAgentTool {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only action is required, so each branch of execute checks for the other arguments its action
     * needs and returns a toolError when they are missing.
     */
    override val definition = ToolDefinition(
        name = "location",
        description = "Location and maps tool. Search places, nearby locations, directions, geocode, reverse geocode and calculate distances.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Location action",
                    enum = listOf("current_location", "search_places", "directions", "nearby", "geocode", "reverse_geocode", "distance")
                ),
                "query" to ToolProperty("string", "Search query or nearby category"),
                "from" to ToolProperty("string", "Origin address or place for directions/distance"),
                "to" to ToolProperty("string", "Destination address or place for directions/distance"),
                "address" to ToolProperty("string", "Address for geocode"),
                "latitude" to ToolProperty("number", "Latitude for reverse_geocode/nearby"),
                "longitude" to ToolProperty("number", "Longitude for reverse_geocode/nearby"),
                "category" to ToolProperty("string", "Nearby category or place type")
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, which falls through to the else branch listing
        // the valid actions.
        return when (arguments.string("action").orEmpty()) {
            "current_location" -> currentLocation()
            "search_places" -> {
                val query = arguments.string("query") ?: return toolError("Missing query for search_places.")
                openOrReturn("https://www.google.com/maps/search/${query.urlEncode()}", "Maps search for \"$query\"")
            }

            "directions" -> {
                val to = arguments.string("to") ?: return toolError("Missing 'to' for directions.")
                // A missing or blank origin leaves the origin parameter off the URL and switches
                // the summary to the "Directions to" wording.
                val from = arguments.string("from").orEmpty()
                val url = buildString {
                    append("https://www.google.com/maps/dir/?api=1")
                    append("&destination=").append(to.urlEncode())
                    if (from.isNotBlank()) {
                        append("&origin=").append(from.urlEncode())
                    }
                }
                openOrReturn(url, if (from.isBlank()) "Directions to \"$to\"" else "Directions from \"$from\" to \"$to\"")
            }

            "nearby" -> {
                // category wins over query when both are given.
                val query = arguments.string("category") ?: arguments.string("query") ?: return toolError("Missing category or query for nearby.")
                val latitude = arguments.double("latitude")
                val longitude = arguments.double("longitude")
                // Coordinates are used only when both parse as numbers; with only one of them, a
                // plain search URL is built. With latitude 48.85 and longitude 2.35, the path ends
                // in "/@48.85,2.35".
                val url = if (latitude != null && longitude != null) {
                    "https://www.google.com/maps/search/${query.urlEncode()}/@${latitude},${longitude}"
                } else {
                    "https://www.google.com/maps/search/${query.urlEncode()}"
                }
                openOrReturn(url, "Nearby search for \"$query\"")
            }

            "geocode" -> {
                val address = arguments.string("address") ?: arguments.string("query") ?: return toolError("Missing address for geocode.")
                // geocode returns null for a non-success status, no results or missing
                // coordinates, but network exceptions from the call are not caught here and leave
                // execute.
                val result = geocode(address) ?: return toolError("Could not geocode \"$address\".")
                toolSuccess(
                    buildString {
                        appendLine("Geocode for ${result.name}, ${result.country}")
                        append("Latitude: ${result.latitude}")
                        append('\n')
                        append("Longitude: ${result.longitude}")
                    }
                )
            }

            "reverse_geocode" -> {
                val latitude = arguments.double("latitude") ?: return toolError("Missing latitude for reverse_geocode.")
                val longitude = arguments.double("longitude") ?: return toolError("Missing longitude for reverse_geocode.")
                val result = reverseGeocode(latitude, longitude)
                    ?: return toolError("Reverse geocoding failed for ($latitude, $longitude).")
                toolSuccess("Reverse geocode for ($latitude, $longitude):\n$result")
            }

            "distance" -> {
                val from = arguments.string("from") ?: return toolError("Missing 'from' for distance.")
                val to = arguments.string("to") ?: return toolError("Missing 'to' for distance.")
                // Lookups run in order, so a failed origin is reported without ever querying the
                // destination.
                val fromResult = geocode(from) ?: return toolError("Could not geocode origin \"$from\".")
                val toResult = geocode(to) ?: return toolError("Could not geocode destination \"$to\".")
                val kilometers = haversineDistanceKm(
                    startLat = fromResult.latitude,
                    startLon = fromResult.longitude,
                    endLat = toResult.latitude,
                    endLon = toResult.longitude
                )
                // String.format uses the default locale, so the decimal separator may differ. For
                // example, 12.345 is shown as "12.3 km", or "12,3 km" where a comma is used.
                toolSuccess("Distance from ${fromResult.name} to ${toResult.name}: ${"%.1f km".format(kilometers)}")
            }

            else -> toolError("Unknown action. Valid actions: current_location, search_places, directions, nearby, geocode, reverse_geocode, distance")
        }
    }

    /**
     * The URL is always in the result, so the caller still has a link when urlOpener reports
     * false. The flag only picks the last line.
     */
    private fun openOrReturn(url: String, summary: String): ToolResult {
        val opened = urlOpener.open(url)
        return toolSuccess(buildString {
            append(summary).append('\n')
            append("URL: ").append(url).append('\n')
            append(if (opened) "Opened in Maps." else "Open this URL in a maps app or browser.")
        })
    }

    private suspend fun currentLocation(): ToolResult {
        // Without a requester the permission check is skipped.
        val permissions = permissionRequester?.requestPermissions()
        if (permissions != null && !permissions.foregroundGranted) {
            return toolError("Location permission is required to read the current GPS position.")
        }
        // A null fix is reported as an error. There is no fallback to coarser sources here.
        val location = currentLocationService.getCurrentLocation()
            ?: return toolError("Current GPS location is unavailable on this device right now.")
        // The address is optional: a failed lookup (no network) still returns the coordinates.
        val address = runCatching { reverseGeocode(location.latitude, location.longitude) }.getOrNull()
        // trimEnd drops the newline that appendLine leaves at the end when no address follows.
        return toolSuccess(
            buildString {
                appendLine("Current location:")
                appendLine("Latitude: ${location.latitude}")
                appendLine("Longitude: ${location.longitude}")
                // Accuracy is rounded to whole meters and left out when the service gives none.
                location.accuracyMeters?.let { appendLine("Accuracy: ${"%.0f m".format(it)}") }
                if (!address.isNullOrBlank()) {
                    append("Address: ")
                    append(address)
                }
            }.trimEnd()
        )
    }

    /**
     * count=1 asks for a single match, and only the first array element is read. name falls back
     * to the query text and country to an empty string. latitude or longitude is required, or the
     * result is null.
     */
    private fun geocode(query: String): GeocodingResult? {
        val request = Request.Builder()
            .url("${geocodingBaseUrl.trimEnd('/')}/v1/search?name=${query.urlEncode()}&count=1")
            .get()
            .build()

        // use closes the response on every return path, including the early nulls.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A missing body becomes an empty string, which the parser rejects with an exception
            // rather than null. A root that is not an object also throws.
            val root = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            val first = root["results"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
            return GeocodingResult(
                latitude = first["latitude"]?.jsonPrimitive?.doubleOrNull ?: return null,
                longitude = first["longitude"]?.jsonPrimitive?.doubleOrNull ?: return null,
                name = first["name"]?.jsonPrimitive?.content ?: query,
                country = first["country"]?.jsonPrimitive?.content.orEmpty()
            )
        }
    }

    /**
     * Returns the display_name string from the jsonv2 response, or null on a non-success status or
     * when that field is absent. Exceptions from the call or parsing propagate to the caller.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double): String? {
        val request = Request.Builder()
            .url("${reverseGeocodingBaseUrl.trimEnd('/')}/reverse?format=jsonv2&lat=$latitude&lon=$longitude")
            .get()
            .header("User-Agent", "SpectrionAndroid/0.1")
            .build()

        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            return json.parseToJsonElement(response.body?.string().orEmpty())
                .jsonObject["display_name"]?.jsonPrimitive?.content
        }
    }
}

/** Great-circle distance on a sphere of the Earth's mean radius (6371 km). */
internal fun haversineDistanceKm(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
    val dLat = Math.toRadians(endLat - startLat)
    val dLon = Math.toRadians(endLon - startLon)
    // a is the squared sine of half the central angle. The cosine terms shrink the longitude
    // difference toward the poles.
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat)) * Math.sin(dLon / 2).let { it * it }
    // For (0,0) to (0,1): dLon is 0.017453 rad and a is sin²(0.008727), about 7.615e-5. The
    // central angle is 2·atan2(0.008727, 0.99996), about 0.017453, and times 6371 that gives about
    // 111.2 km.
    return 2 * 6371.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}
