/*
 * Turns known English Device Mesh status and error texts into localized strings for the settings
 * UI. meshMessageRes looks up a string resource id for a message. localizedMeshMessage, which must
 * run inside composition, resolves that id or falls back to the text it was given.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R

/**
 * Matching is exact and case-sensitive after trimming. For example, "  Pairing completed. " gives
 * mesh_status_pairing_completed, while null, unknown or reworded text gives null.
 */
internal fun meshMessageRes(message: String?): Int? {
    return when (message?.trim()) {
        "Still waiting for the other device to finish pairing." ->
            R.string.mesh_status_pairing_waiting
        "Pairing started. Scan the QR on the other device." ->
            R.string.mesh_status_pairing_started
        "Pairing completed." ->
            R.string.mesh_status_pairing_completed
        "Device Mesh pairing removed." ->
            R.string.mesh_status_pairing_removed
        "Camera scan was cancelled." ->
            R.string.mesh_error_camera_scan_cancelled
        "QR image selection was cancelled." ->
            R.string.mesh_error_qr_selection_cancelled
        "Not authenticated." ->
            R.string.mesh_error_not_authenticated
        "Could not refresh mesh pairing status." ->
            R.string.mesh_error_refresh_pairing
        "Could not start mesh pairing." ->
            R.string.mesh_error_start_pairing
        "Could not scan mesh pairing QR code." ->
            R.string.mesh_error_scan_qr
        "Could not complete mesh pairing from QR code." ->
            R.string.mesh_error_complete_from_qr
        "Could not unpair Device Mesh." ->
            R.string.mesh_error_unpair
        "Device Mesh QR scanning is unavailable without Android application context." ->
            R.string.mesh_error_qr_unavailable
        "Paste or scan a mesh pairing QR payload first." ->
            R.string.mesh_error_missing_qr_payload
        "No Spectrion Device Mesh QR code was found in the selected image." ->
            R.string.mesh_error_qr_not_found
        else -> null
    }
}

/**
 * Composable because stringResource reads resources from the current composition.
 */
@Composable
internal fun localizedMeshMessage(message: String?): String? {
    // Messages with no matching resource, and null, pass through unchanged.
    return meshMessageRes(message)?.let { stringResource(it) } ?: message
}
