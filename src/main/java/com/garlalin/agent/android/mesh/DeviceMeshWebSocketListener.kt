/*
 * Bridges OkHttp WebSocket callbacks into DeviceMeshManager by updating its shared snapshot and
 * settling its pending connect deferred. Message handling and the hello exchange are handed to the
 * manager's coroutine scope, so they do not run on the socket callback thread.
 */
package com.garlalin.agent.android.mesh

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class DeviceMeshWebSocketListener(
    private val manager: DeviceMeshManager
) : WebSocketListener() {
    /**
     * Marks the connection as connected and releases connect waiters before cancelling any
     * reconnect job. The hello is sent before the tool list because both run in order in one
     * coroutine.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        manager.mutableSnapshot.update {
            it.copy(connectionState = MeshConnectionState.CONNECTED)
        }
        manager.connectDeferred?.complete(Unit)
        manager.reconnectJob?.cancel()
        manager.scope.launch {
            manager.sendHello()
            manager.sendToolList()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        manager.scope.launch {
            manager.handleSocketMessage(text)
        }
    }

    /**
     * Fails any pending connect wait with the thrown error, then records the message and schedules
     * a reconnect. onClosed does the same but leaves the deferred untouched.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        manager.connectDeferred?.completeExceptionally(t)
        manager.updateDisconnected(t.message ?: "Mesh WebSocket error")
        manager.scheduleReconnect()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        manager.updateDisconnected(reason.ifBlank { "Mesh disconnected" })
        manager.scheduleReconnect()
    }
}
