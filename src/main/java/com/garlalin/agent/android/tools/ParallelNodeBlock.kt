/*
 * Runs every node that an outgoing edge of a parallel node points to, all at once, each on its own
 * copy of the shared context. When every branch has finished, branch errors are added to the
 * shared error list. The joined branch summaries become the new parallelResults and lastResult
 * values.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.WorkflowDefinition
import com.garlalin.agent.android.state.WorkflowNodeDefinition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ParallelNodeBlock(
    private val workflow: WorkflowDefinition,
    private val errors: MutableList<String>,
    private val node: WorkflowNodeDefinition,
    private val context: MutableMap<String, String>,
    private val outputLines: MutableList<String>,
    private val engine: WorkflowEngine,
) {
    suspend operator fun invoke(scope: CoroutineScope): String? {
        // Edges whose target id matches no node are dropped by mapNotNull.
        val downstreamNodes = workflow.edges
            .filter { it.fromNodeId == node.id }
            .mapNotNull { edge -> workflow.nodes.firstOrNull { it.id == edge.toNodeId } }
        if (downstreamNodes.isEmpty()) {
            errors += "Parallel node '${node.label}' has no downstream nodes."
            return null
        }

        val tasks = downstreamNodes.map { downstream ->
            scope.async {
                // The copy keeps branches from writing the shared map at the same time, so context
                // changes made inside a branch are not kept.
                val branchContext = context.toMutableMap()
                val branchErrors = mutableListOf<String>()
                val summary =
                    engine.executeSingleNode(downstream, branchContext, workflow, branchErrors)
                summary to branchErrors
            }
        }
        // If any branch throws, awaitAll throws, so none of the merging below runs.
        val results = tasks.awaitAll()
        results.forEach { (_, branchErrors) ->
            errors += branchErrors
        }
        // Summaries "A" and "B" merge to "A; B".
        val mergedSummary = results.joinToString("; ") { it.first }
        context["parallelResults"] = mergedSummary
        context["lastResult"] = mergedSummary
        outputLines += "[Parallel Detail] ${node.label}: ${mergedSummary.take(240)}"
        return "${downstreamNodes.size} branches completed"
    }
}
