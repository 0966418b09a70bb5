/*
 * Process-wide fire-and-forget broadcast of A2UiEvents, reaching only collectors subscribed at
 * emission time.
 */
package com.garlalin.agent.android.a2ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object A2UiEventBus {
  private val _events = MutableSharedFlow<A2UiEvent>(
    replay = 0,
    extraBufferCapacity = 32,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val events: SharedFlow<A2UiEvent> = _events

  fun dispatch(event: A2UiEvent) {
    // With 32 events buffered the oldest is dropped, so tryEmit never fails.
    _events.tryEmit(event)
  }
}
