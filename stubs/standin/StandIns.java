/*
 * Launcher of the stand-ins (itself serves nothing): starts the LLM stand-in (LlmStandIn), the MCP
 * stand-in (McpStandIn) and the app's server stand-in (ServerStandIn, with the community store and
 * channels, its MCP items pointing at the MCP stand-in) on the ports given, and keeps them running.
 * Options: --llm-port N (8089), --server-port N (8090), --mcp-port N (8091, for the MCP stand-in),
 * --llm-key K and --models a,b as LlmStandIn takes them. Start: bash stubs/start.sh [options].
 */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--llm-port", "8089", "--server-port", "8090", "--mcp-port", "8091"));
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].matches("--(llm-port|server-port|mcp-port|llm-key|models)") || i + 1 >= args.length) {
                throw new IllegalArgumentException("unknown or incomplete option " + args[i]);
            }
            o.put(args[i], args[i + 1]);
        }
        LlmStandIn llm = LlmStandIn.start(Integer.parseInt(o.get("--llm-port")), o.get("--llm-key"),
            o.containsKey("--models") ? Arrays.asList(o.get("--models").split(",")) : null);
        McpStandIn mcp = McpStandIn.start(Integer.parseInt(o.get("--mcp-port")), null);
        ServerStandIn server = ServerStandIn.start(Integer.parseInt(o.get("--server-port")), mcp.baseUrl());
        System.out.println("LLM stand-in:    " + llm.baseUrl());
        System.out.println("MCP stand-in:    " + mcp.baseUrl() + "/mcp");
        System.out.println("Server stand-in: " + server.baseUrl());
    }
}
