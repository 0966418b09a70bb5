/*
 * Hosts the app's Compose UI and owns every activity-result launcher used by the coordinator
 * singletons for permissions, photos and document picking. Launchers are created as fields and
 * handed to their coordinators in onCreate. They are taken back in onDestroy, and each launcher's
 * callback forwards its result to that same coordinator. Incoming intents become commands on
 * AppLaunchCommandBus.
 */
package com.garlalin.agent.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import com.garlalin.agent.android.audio.MicrophonePermissionCoordinator
import com.garlalin.agent.android.camera.CameraCaptureCoordinator
import com.garlalin.agent.android.document.DocumentImportCoordinator
import com.garlalin.agent.android.document.KnowledgeBaseImportCoordinator
import com.garlalin.agent.android.health.HealthPermissionCoordinator
import com.garlalin.agent.android.location.GeofencePermissionCoordinator
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.AndroidAgentApp
import com.garlalin.agent.android.ui.AppLaunchCommand
import com.garlalin.agent.android.ui.AppLaunchCommandBus
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  /**
   * Launchers are field initializers because registerForActivityResult must be called before the
   * activity reaches STARTED; the camera callback receives only a success flag, not the image.
   */
  private val cameraCaptureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
    CameraCaptureCoordinator.onCameraResult(success)
  }
  private val photoLibraryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    CameraCaptureCoordinator.onPhotoLibraryResult(uri)
  }
  private val documentImportLauncher =
    registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      DocumentImportCoordinator.onDocumentsResult(uris)
    }
  /**
   * Same contract as the document launcher, but a separate launcher so each result returns to the
   * coordinator that asked for it.
   */
  private val knowledgeBaseImportLauncher =
    registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      KnowledgeBaseImportCoordinator.onDocumentsResult(uris)
    }
  private val microphonePermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      MicrophonePermissionCoordinator.onPermissionResult(granted)
    }
  private val healthPermissionsLauncher =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
      HealthPermissionCoordinator.onPermissionsResult(granted)
    }
  private val geofencePermissionsLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
      GeofencePermissionCoordinator.onPermissionsResult(granted)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Binding repeats on every creation, including after a configuration change, so coordinators
    // hold the launchers of the current activity instance.
    MicrophonePermissionCoordinator.bind(microphonePermissionLauncher)
    HealthPermissionCoordinator.bind(healthPermissionsLauncher)
    GeofencePermissionCoordinator.bind(applicationContext, geofencePermissionsLauncher)
    CameraCaptureCoordinator.bind(
      context = applicationContext,
      takePictureLauncher = cameraCaptureLauncher,
      photoLibraryLauncher = photoLibraryLauncher,
    )
    DocumentImportCoordinator.bind(applicationContext, documentImportLauncher)
    KnowledgeBaseImportCoordinator.bind(applicationContext, knowledgeBaseImportLauncher)
    // Environment setup runs before refreshWidgets and intent dispatch, which both call into
    // AppEnvironment.
    AppEnvironment.initialize(filesDir, applicationContext)
    AppEnvironment.refreshWidgets()
    enableEdgeToEdge()
    setContent {
      AndroidAgentApp()
    }
    // Only a fresh launch dispatches; a recreated activity still carries the launching intent and
    // would dispatch it a second time.
    if (savedInstanceState == null) dispatchIncomingIntent(intent)
  }

  override fun onStart() {
    super.onStart()
    // runCatching discards any failure from the wake-word manager so it cannot break the lifecycle
    // callback.
    runCatching { AppEnvironment.wakeWordManager.setForegroundActive(true) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this newest intent instead of the launching one.
    setIntent(intent)
    AppEnvironment.refreshWidgets()
    dispatchIncomingIntent(intent)
  }

  override fun onStop() {
    runCatching { AppEnvironment.wakeWordManager.setForegroundActive(false) }
    super.onStop()
  }

  override fun onDestroy() {
    runCatching { AppEnvironment.wakeWordManager.setForegroundActive(false) }
    MicrophonePermissionCoordinator.unbind(microphonePermissionLauncher)
    HealthPermissionCoordinator.unbind(healthPermissionsLauncher)
    GeofencePermissionCoordinator.unbind(geofencePermissionsLauncher)
    CameraCaptureCoordinator.unbind(
      takePictureLauncher = cameraCaptureLauncher,
      photoLibraryLauncher = photoLibraryLauncher,
    )
    DocumentImportCoordinator.unbind(documentImportLauncher)
    KnowledgeBaseImportCoordinator.unbind(knowledgeBaseImportLauncher)
    super.onDestroy()
  }

  private fun dispatchIncomingIntent(intent: Intent) {
    // Runs in lifecycleScope, so the import is cancelled if the activity is destroyed first. A
    // failed import (getOrNull gives null) or an empty list falls back to dispatching the raw
    // intent; otherwise the blocks start a fresh chat.
    lifecycleScope.launch {
      val sharedBlocks = AppEnvironment.importSharedContent(intent).getOrNull()
      if (!sharedBlocks.isNullOrEmpty()) {
        AppLaunchCommandBus.dispatch(
          AppLaunchCommand.SendContentBlocks(contentBlocks = sharedBlocks, startFreshChat = true),
        )
      } else {
        AppLaunchCommandBus.dispatch(intent)
      }
    }
  }
}
