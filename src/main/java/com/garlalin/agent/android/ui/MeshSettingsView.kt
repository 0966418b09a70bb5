/*
 * Builds the Device Mesh settings screen from one MeshSettingsState snapshot and reports every
 * action through caller-supplied callbacks, keeping no state of its own beyond scroll position and
 * a remembered QR image. While the state is busy, a progress bar shows and every action button is
 * disabled, so nothing can be started from this screen. When a pairing code exists, the screen
 * shows it as a QR drawn by qrBitmap, as monospace text and as a selectable payload, next to a
 * button that checks the pairing. The peer list and the unpair button appear once the state
 * reports a pairing or any peer.
 */
package com.garlalin.agent.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.settings.localizedMeshMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Device Mesh settings: start pairing and show its QR, check the pairing, scan a QR with the camera
 * or pick it from the photo library, pair from a pasted payload, unpair, and the peers with their status.
 */
@Composable
fun MeshSettingsView(
    state: MeshSettingsState,
    onStartPairing: () -> Unit,
    onCheckPairing: () -> Unit,
    onScanQr: () -> Unit,
    onChooseQr: () -> Unit,
    onPastePayload: () -> Unit,
    onUnpair: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.mesh_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.mesh_description), style = MaterialTheme.typography.bodyMedium)
        // isBusy also gates each button's enabled flag below, so this bar and the disabled buttons
        // always appear together.
        if (state.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A null from localizedMeshMessage draws no line; status text uses the primary colour and
        // errors use the error colour.
        localizedMeshMessage(state.statusMessage)?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        localizedMeshMessage(state.errorMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The heading switches on isLeader, and only a leader gets the extra subtitle line.
        Text(stringResource(if (state.isLeader) R.string.mesh_leader_title else R.string.mesh_follower_title), style = MaterialTheme.typography.titleMedium)
        if (state.isLeader) Text(stringResource(R.string.mesh_leader_subtitle), style = MaterialTheme.typography.bodySmall)
        Button(onClick = onStartPairing, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth().testTag("mesh-start-pairing")) {
            Text(stringResource(R.string.mesh_start_pairing))
        }
        state.pairingCode?.let { code ->
            Text(stringResource(R.string.mesh_current_pairing_code), style = MaterialTheme.typography.labelLarge)
            // The QR and the copyable text carry the pairing URL that the other device's completePairing reads.
            val payload = state.qrString ?: code
            // Keyed on the payload, so the per-pixel encode runs again only when the payload text
            // changes.
            val qr = remember(payload) { qrBitmap(payload) }
            // A null from qrBitmap skips the image and leaves the text. FilterQuality.None scales
            // the one-pixel-per-module bitmap up to 220 dp without smoothing, which keeps module
            // edges hard.
            qr?.let { Image(it, contentDescription = code, filterQuality = androidx.compose.ui.graphics.FilterQuality.None, modifier = Modifier.size(220.dp).align(Alignment.CenterHorizontally)) }
            Text(code, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // SelectionContainer lets the user select and copy the full payload by hand.
            SelectionContainer { Text(payload, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("mesh-pairing-payload")) }
            OutlinedButton(onClick = onCheckPairing, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mesh_check_pairing_status))
            }
        }

        Text(stringResource(R.string.mesh_scan_pairing), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onScanQr, enabled = !state.isBusy, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.mesh_scan_qr)) }
            OutlinedButton(onClick = onChooseQr, enabled = !state.isBusy, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.mesh_choose_qr)) }
        }
        OutlinedButton(onClick = onPastePayload, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth().testTag("mesh-paste-payload")) {
            Text(stringResource(R.string.mesh_pair_from_code))
        }

        // isPaired with no peers still shows the heading and the unpair button, with an empty list
        // between them.
        if (state.isPaired || state.peers.isNotEmpty()) {
            Text(stringResource(R.string.mesh_paired_devices), style = MaterialTheme.typography.titleMedium)
            state.peers.forEach { peer ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(peer.deviceName)
                        // listOfNotNull drops a null lastSeenAt, so the line is either the
                        // lowercased device type alone or the type and the last-seen value joined
                        // by " · ".
                        Text(listOfNotNull(peer.deviceType.name.lowercase(), peer.lastSeenAt).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                    Text(
                        stringResource(if (peer.isOnline) R.string.mesh_peer_online else R.string.mesh_peer_offline),
                        color = if (peer.isOnline) Color(0xFF2E7D32) else MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // Unpairing is one action for all peers; the callback takes no peer.
            TextButton(onClick = onUnpair, enabled = !state.isBusy, modifier = Modifier.testTag("mesh-unpair")) {
                Text(stringResource(R.string.mesh_unpair_all), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The pairing payload as a QR image (ZXing core encodes, one pixel per module, scaled on draw). */
internal fun qrBitmap(payload: String): ImageBitmap? = runCatching {
    // Asking for width and height 0 makes ZXing return its smallest matrix, with one cell per
    // module plus its quiet-zone margin. Any exception here or below, from encoding or from bitmap
    // creation, is caught by runCatching, and the function then returns null.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0)
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    // Each matrix cell becomes one pixel: set cells are black and clear cells are white.
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        bitmap.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    bitmap.asImageBitmap()
}.getOrNull()
