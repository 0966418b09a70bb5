/*
 * Suspends until the given deferred completes, then returns its RPC response or rethrows its
 * failure.
 */
package com.garlalin.agent.android.mesh

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitRpcResponse(deferred: CompletableDeferred<MeshRpcResponse>): MeshRpcResponse = deferred.await()
