/*
 * Each service base URL points at a LocalHttp server whose handler maps a request line to a status
 * and body, or to null when no case matches. Search results, fetched pages, geocoding and
 * forecasts therefore all come from the fixed answers in http, and http.requests records what the
 * tools asked for. JUnit creates a new instance for each test, so each test gets its own server,
 * closed by stop.
 */
package com.garlalin.agent.android.tools

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** web_search, web_fetch, deep_research, weather and location against local stand-ins for their services. */
class WebToolsTest {
    /**
     * The page has a title, a script whose code must not reach the extracted text, one paragraph
     * and one relative link.
     */
    private val page = """<html><head><title>Kite history</title><script>var x = 1;</script></head>
        <body><p>Kites were first flown in China about 2,800 years ago.</p><a href="/more">more</a></body></html>"""
    private val http = LocalHttp { line, _ ->
        when {
            // Every search query gets the same single result, linking back to /kites, with a b tag
            // inside its title.
            line.startsWith("GET /html/?q=") -> 200 to
                """<a class="result__a" href="$url/kites">Kite <b>history</b></a><a class="result__snippet">Kites and China</a>"""
            line.startsWith("GET /kites") -> 200 to page
            // Berlin only matches with count=1, while Paris matches whatever count is sent.
            line.startsWith("GET /v1/search?name=Berlin&count=1") ->
                200 to """{"results":[{"latitude":52.52,"longitude":13.41,"name":"Berlin","country":"Germany"}]}"""
            line.startsWith("GET /v1/search?name=Paris") ->
                200 to """{"results":[{"latitude":48.85,"longitude":2.35,"name":"Paris","country":"France"}]}"""
            "current_weather=true" in line -> 200 to """{"current_weather":{"temperature":21.5,"windspeed":10.0,"winddirection":270,"weathercode":2}}"""
            "daily=" in line -> 200 to """{"daily":{"time":["2026-12-13","2026-12-14"],"temperature_2m_max":[5.0,6.0],
                "temperature_2m_min":[-1.0,0.5],"precipitation_sum":[1.2,0.0],"weathercode":[61,0]}}"""
            // Reverse geocoding only answers for these exact coordinates as written in the query.
            line.startsWith("GET /reverse?format=jsonv2&lat=52.5163&lon=13.3777") -> 200 to """{"display_name":"Pariser Platz, Berlin"}"""
            else -> null
        }
    }

    @After
    fun stop() = http.close()

    @Test
    fun webSearchFetchAndDeepResearchReadThePagesTheSearchFinds() {
        val search = WebSearchTool(DuckDuckGoWebSearchService(baseUrl = http.url))
        val fetch = WebFetchTool()
        val executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(search, fetch, DeepResearchTool(ToolBackedDeepResearchSearchProvider(search), ToolBackedDeepResearchFetchProvider(fetch))),
        )
        // The b tags are stripped from the result title, and asking for 3 results still returns
        // the single result the service has.
        assertEquals(
            "Search results for \"kite history\":\n\n1. Kite history\n   URL: ${http.url}/kites\n   Kites and China",
            executor.call("web_search", """{"query":"kite history","count":3}""").ok(),
        )
        // The title becomes a heading and the script text is dropped, while the rest of the
        // document text, the title included, is joined with single spaces.
        assertEquals(
            "# Kite history\n\nKite history Kites were first flown in China about 2,800 years ago. more",
            executor.call("web_fetch", """{"url":"${http.url}/kites","extract_mode":"markdown"}""").ok(),
        )
        // Links are returned as written in the href, not resolved against the page URL.
        assertEquals("/more", executor.call("web_fetch", """{"url":"${http.url}/kites","extract_mode":"links"}""").ok())

        val report = executor.call("deep_research", """{"query":"kite history","depth":"quick"}""").ok()
        // The quick depth runs 3 searches that all return the same URL, so the sources collapse to
        // 1.
        assertTrue(report, "Found 1 unique sources across 3 searches." in report)
        assertTrue(report, "- Kite history Kites were first flown in China about 2,800 years ago" in report)
        assertTrue(report, "1. [Kite history](${http.url}/kites)" in report)
        // One of the searches appends overview to the query, which arrives URL-encoded.
        assertTrue(http.requests.any { it.startsWith("GET /html/?q=kite%20history%20overview") })
    }

    @Test
    fun weatherAndLocationGeocodeThroughOpenMeteo() {
        val executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(WeatherTool(http.url, http.url), LocationTool(geocodingBaseUrl = http.url, reverseGeocodingBaseUrl = http.url)),
        )
        // Weather code 2 is shown as Partly cloudy, and a wind direction of 270 degrees as W.
        assertEquals(
            "Current weather for Berlin, Germany\nConditions: Partly cloudy\nTemperature: 21.5°C\nWind: 10.0 km/h\nDirection: W",
            executor.call("weather", """{"action":"current","location":"Berlin"}""").ok(),
        )
        // Imperial units switch the labels to °F and inches, codes 61 and 0 read as Rain and Clear
        // sky, and the second day's zero precipitation is omitted.
        assertEquals(
            "Forecast for Berlin, Germany\n\n2026-12-13: Rain\n  High: 5.0°F / Low: -1.0°F  Precip: 1.2 in\n2026-12-14: Clear sky\n  High: 6.0°F / Low: 0.5°F",
            executor.call("weather", """{"action":"forecast","location":"Berlin","units":"imperial"}""").ok(),
        )
        // The geocoded coordinates go into the forecast request together with the fahrenheit unit.
        assertTrue(http.requests.any { "latitude=52.52&longitude=13.41&daily=" in it && "temperature_unit=fahrenheit" in it })

        assertEquals(
            "Geocode for Berlin, Germany\nLatitude: 52.52\nLongitude: 13.41",
            executor.call("location", """{"action":"geocode","address":"Berlin"}""").ok(),
        )
        // Only the leading digits of the distance between the two geocoded points are checked.
        assertTrue(executor.call("location", """{"action":"distance","from":"Berlin","to":"Paris"}""").ok().startsWith("Distance from Berlin to Paris: 87"))
        assertTrue(executor.call("location", """{"action":"directions","from":"Berlin","to":"Paris"}""").ok().startsWith("Directions from \"Berlin\" to \"Paris\"\nURL: "))
        assertEquals(
            "Reverse geocode for (52.5163, 13.3777):\nPariser Platz, Berlin",
            executor.call("location", """{"action":"reverse_geocode","latitude":52.5163,"longitude":13.3777}""").ok(),
        )
        // A place the geocoder does not know gives an error result.
        assertTrue(executor.call("weather", """{"action":"current","location":"Atlantis"}""").isError)
    }

    @Test
    fun currentLocationWithoutANetworkStillGivesTheCoordinates() {
        val offline = LocationTool(
            callFactory = { throw java.io.IOException("No network") },
            currentLocationService = object : CurrentLocationService {
                override suspend fun getCurrentLocation() = CurrentLocationSnapshot(52.52, 13.41, 12.0)
            },
        )
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(offline))
        // The failed network does not turn the result into an error, and an accuracy of 12.0 is
        // shown as 12 m.
        assertEquals(
            "Current location:\nLatitude: 52.52\nLongitude: 13.41\nAccuracy: 12 m",
            executor.call("location", """{"action":"current_location"}""").ok(),
        )
    }
}
