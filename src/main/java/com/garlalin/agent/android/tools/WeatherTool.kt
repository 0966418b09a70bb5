/*
 * Answers a weather tool call by turning a place name into coordinates with Open-Meteo's geocoding
 * endpoint, then fetching either current conditions or a daily forecast for those coordinates and
 * returning it as plain text. execute checks the arguments and calls geocode before it branches on
 * the action, so a successful call makes two HTTP requests through the same call factory. The
 * imperial flag is decided once and drives both the unit query parameters and the unit labels in
 * the text. Two top-level helpers turn numeric weather codes and wind bearings into words.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both base URLs may end with a slash because every request trims trailing slashes before
 * appending the path, and any Call.Factory can stand in for the default OkHttpClient.
 */
class WeatherTool(
    private val geocodingBaseUrl: String = "https://geocoding-api.open-meteo.com",
    private val forecastBaseUrl: String = "https://api.open-meteo.com",
    private val callFactory: Call.Factory = OkHttpClient(),
) : AndroidAgentTool {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Only action and location are required, so a missing units value is allowed and is treated as
     * metric.
     */
    override val definition: ToolDefinition = ToolDefinition(
        name = "weather",
        description = "Get current weather conditions and forecasts for any location using Open-Meteo.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Weather action",
                    enum = listOf("current", "forecast"),
                ),
                "location" to ToolProperty(
                    type = "string",
                    description = "City or location name",
                ),
                "units" to ToolProperty(
                    type = "string",
                    description = "Temperature units",
                    enum = listOf("metric", "imperial"),
                ),
            ),
            required = listOf("action", "location"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments.string("action") ?: return toolError("Missing action.")
        val locationQuery = arguments.string("location") ?: return toolError("Missing location.")
        // Any units value other than exactly "imperial", including none, selects metric.
        val imperial = arguments.string("units") == "imperial"
        // The location is resolved before the action is checked, so an unknown action with a place
        // that cannot be found reports the location error, not the action error.
        val location = geocode(locationQuery)
            ?: return toolError("Could not find location \"$locationQuery\".")

        return when (action) {
            "current" -> fetchCurrentWeather(location, imperial)
            "forecast" -> fetchForecast(location, imperial)
            else -> toolError("Unknown action. Valid actions: current, forecast")
        }
    }

    /**
     * Returns null when the HTTP status is not successful, when there is no first result, or when
     * that result lacks a numeric latitude or longitude. Each of these becomes the same "Could not
     * find location" error in execute.
     */
    private fun geocode(query: String): GeocodingResult? {
        val request = Request.Builder()
            .url("${geocodingBaseUrl.trimEnd('/')}/v1/search?name=${query.urlEncode()}&count=1")
            .get()
            .build()
        // execute blocks until the response arrives, and use closes the response on every return
        // path inside the block.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val payload = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            val result = payload["results"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
            return GeocodingResult(
                latitude = result["latitude"]?.jsonPrimitive?.doubleOrNull ?: return null,
                longitude = result["longitude"]?.jsonPrimitive?.doubleOrNull ?: return null,
                name = result["name"]?.jsonPrimitive?.content ?: query,
                country = result["country"]?.jsonPrimitive?.content.orEmpty(),
            )
        }
    }

    /**
     * Sends one current_weather request with unit parameters that match the labels used below,
     * then formats five lines from the current_weather object.
     */
    private fun fetchCurrentWeather(location: GeocodingResult, imperial: Boolean): ToolResult {
        val tempUnit = if (imperial) "fahrenheit" else "celsius"
        val windUnit = if (imperial) "mph" else "kmh"
        val url = buildString {
            append(forecastBaseUrl.trimEnd('/'))
            append("/v1/forecast?latitude=${location.latitude}&longitude=${location.longitude}")
            append("&current_weather=true")
            append("&temperature_unit=$tempUnit")
            append("&wind_speed_unit=$windUnit")
            append("&timezone=auto")
        }
        val request = Request.Builder().url(url).get().build()
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return toolError("Failed to fetch weather (${response.code}).")
            }
            val payload = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            val current = payload["current_weather"]?.jsonObject
                ?: return toolError("Failed to parse weather data.")
            // Missing or non-numeric fields default to zero instead of failing. A missing
            // weathercode therefore prints as code 0's text, and a missing direction prints as N.
            val temp = current["temperature"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val wind = current["windspeed"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val windDir = current["winddirection"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val code = current["weathercode"]?.jsonPrimitive?.intOrNull ?: 0
            val unitSymbol = if (imperial) "°F" else "°C"
            val windUnitSymbol = if (imperial) "mph" else "km/h"
            return toolSuccess(
                buildString {
                    appendLine("Current weather for ${location.name}, ${location.country}")
                    appendLine("Conditions: ${weatherDescription(code)}")
                    appendLine("Temperature: ${temp}$unitSymbol")
                    appendLine("Wind: $wind $windUnitSymbol")
                    append("Direction: ${windDirectionName(windDir)}")
                },
            )
        }
    }

    /**
     * Asks for daily highs, lows, precipitation totals and weather codes. Each day in the output
     * is built by reading the same index from every series.
     */
    private fun fetchForecast(location: GeocodingResult, imperial: Boolean): ToolResult {
        val tempUnit = if (imperial) "fahrenheit" else "celsius"
        val precipUnit = if (imperial) "inch" else "mm"
        val url = buildString {
            append(forecastBaseUrl.trimEnd('/'))
            append("/v1/forecast?latitude=${location.latitude}&longitude=${location.longitude}")
            append("&daily=temperature_2m_max,temperature_2m_min,precipitation_sum,weathercode")
            append("&temperature_unit=$tempUnit")
            append("&precipitation_unit=$precipUnit")
            append("&timezone=auto")
        }
        val request = Request.Builder().url(url).get().build()
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return toolError("Failed to fetch forecast (${response.code}).")
            }
            val payload = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            val daily = payload["daily"]?.jsonObject ?: return toolError("Failed to parse forecast data.")
            // A missing series becomes an empty list rather than an error, which drives the day
            // count to zero and leaves only the header.
            val dates = daily["time"]?.jsonArray.orEmpty()
            val highs = daily["temperature_2m_max"]?.jsonArray.orEmpty()
            val lows = daily["temperature_2m_min"]?.jsonArray.orEmpty()
            val precip = daily["precipitation_sum"]?.jsonArray.orEmpty()
            val weather = daily["weathercode"]?.jsonArray.orEmpty()
            // At most seven days, limited by the shortest daily series.
            val days = listOf(dates.size, highs.size, lows.size, precip.size, weather.size, 7).minOrNull() ?: 0
            val unitSymbol = if (imperial) "°F" else "°C"
            val precipUnitLabel = if (imperial) "in" else "mm"
            return toolSuccess(
                buildString {
                    appendLine("Forecast for ${location.name}, ${location.country}")
                    appendLine()
                    repeat(days) { index ->
                        appendLine("${dates[index].jsonPrimitive.content}: ${weatherDescription(weather[index].jsonPrimitive.int)}")
                        append("  High: ${highs[index].jsonPrimitive.double}$unitSymbol / Low: ${lows[index].jsonPrimitive.double}$unitSymbol")
                        val precipitation = precip[index].jsonPrimitive.double
                        // Precipitation is shown only when positive, so a dry day prints just its
                        // high and low.
                        if (precipitation > 0) {
                            append("  Precip: $precipitation $precipUnitLabel")
                        }
                        // A line break is added only between days, and trimEnd removes the
                        // trailing blank line left when there are no days.
                        if (index != days - 1) appendLine()
                    }
                }.trimEnd(),
            )
        }
    }
}

/** Text for a WMO weather interpretation code, as Open-Meteo reports it. */
private fun weatherDescription(code: Int): String = when (code) {
    // Codes with no branch, such as 4, fall through to the else text, which shows the raw number.
    0 -> "Clear sky"
    1 -> "Mainly clear"
    2 -> "Partly cloudy"
    3 -> "Overcast"
    45, 48 -> "Fog"
    51, 53, 55 -> "Drizzle"
    56, 57 -> "Freezing drizzle"
    61, 63, 65 -> "Rain"
    66, 67 -> "Freezing rain"
    71, 73, 75 -> "Snow"
    77 -> "Snow grains"
    80, 81, 82 -> "Rain showers"
    85, 86 -> "Snow showers"
    95 -> "Thunderstorm"
    96, 99 -> "Thunderstorm with hail"
    else -> "Unknown ($code)"
}

/** One of the 16 compass points for a direction in degrees. */
private fun windDirectionName(degrees: Double): String {
    val points = listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    // The circle is divided into 16 sectors of 22.5 degrees, centred on each point. For 100
    // degrees, 100 / 22.5 = 4.44 rounds to 4, giving E. For 350 degrees, the quotient rounds to
    // 16, and floorMod wraps that to 0, giving N. For -20 degrees, the quotient rounds to -1, and
    // floorMod gives 15, which is NNW.
    return points[Math.floorMod(Math.round(degrees / 22.5).toInt(), 16)]
}
