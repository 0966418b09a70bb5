package com.garlalin.agent.android.ui

import com.garlalin.agent.android.update.AppUpdateUiState

/**
 * Replaces only the four surface slices of base; every other field of base is kept as it is.
 */
fun combineSurfaceUiState(
    base: AppRootUiState,
    store: StoreSurfaceState,
    mesh: MeshSurfaceState,
    channels: ChannelSurfaceState,
    appUpdate: AppUpdateUiState,
): AppRootUiState {
    return base.copy(
        store = store,
        mesh = mesh,
        channels = channels,
        appUpdate = appUpdate,
    )
}
