package com.garlalin.agent.android.tools

/**
 * These are built-in starting points for scripted tools. Each script is a JavaScript function that
 * takes one args object, whose keys match parameterNames.
 */
internal fun scriptedToolTemplates(): List<ScriptedToolTemplate> {
    // trimIndent strips the shared indentation, so each stored script starts at column zero. A
    // non-200 response returns the status and body as text, and the web text template caps its
    // output at 4000 characters.
    return listOf(
        ScriptedToolTemplate(
            name = "http_json_get",
            displayName = "HTTP JSON GET",
            description = "Fetch JSON from an API and return a compact summary.",
            parameterNames = listOf("url"),
            parameterDescriptions = listOf("HTTP endpoint returning JSON"),
            requiredParameters = listOf("url"),
            script = """
                function(args) {
                  var response = http(args.url, {method: 'GET', headers: {'Accept': 'application/json'}});
                  if (response.status !== 200) {
                    return 'HTTP ' + response.status + ': ' + response.body;
                  }
                  return response.body;
                }
            """.trimIndent(),
        ),
        ScriptedToolTemplate(
            name = "web_text_fetcher",
            displayName = "Web Text Fetcher",
            description = "Fetch a web page and strip it down to readable text.",
            parameterNames = listOf("url"),
            parameterDescriptions = listOf("Web page URL"),
            requiredParameters = listOf("url"),
            script = """
                function(args) {
                  var htmlDoc = fetch_sync(args.url);
                  return html.stripTags(htmlDoc).slice(0, 4000);
                }
            """.trimIndent(),
        ),
        ScriptedToolTemplate(
            name = "tool_pipeline",
            displayName = "Tool Pipeline",
            description = "Call another tool and prepend a label to its result.",
            parameterNames = listOf("tool_name", "query"),
            parameterDescriptions = listOf("Tool to call", "Query value passed to that tool"),
            requiredParameters = listOf("tool_name", "query"),
            script = """
                function(args) {
                  var result = call_tool(args.tool_name, {query: args.query});
                  return '[pipeline:' + args.tool_name + '] ' + result;
                }
            """.trimIndent(),
        ),
    )
}
