/*
 * Connects suspending callers to Activity Result launchers. An activity binds its camera and
 * content launchers. A capture call opens one picker and suspends on a shared deferred. The
 * activity then forwards the picker's result to onCameraResult or onPhotoLibraryResult, which read
 * the image bytes on an IO scope and complete that deferred. The fields pendingRequest and
 * pendingCaptureFile are the state shared between capture and those callbacks. Until bind has run,
 * capture returns null, and unbind ends any open request with null.
 */
package com.garlalin.agent.android.camera

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CameraCaptureCoordinator : CameraCaptureRequester {
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    @Volatile
    private var getContentLauncher: ActivityResultLauncher<String>? = null
    /**
     * Holds the deferred that the open picker will complete. A completed one left here is treated
     * as free by capture.
     */
    private var pendingRequest: CompletableDeferred<CameraCaptureResult?>? = null
    /**
     * Holds the file the camera app writes into for the current capture. The camera callback
     * detaches it before using it.
     */
    private var pendingCaptureFile: File? = null

    fun bind(
        context: Context,
        takePictureLauncher: ActivityResultLauncher<Uri>,
        photoLibraryLauncher: ActivityResultLauncher<String>
    ) {
        appContext = context.applicationContext
        this.takePictureLauncher = takePictureLauncher
        this.getContentLauncher = photoLibraryLauncher
    }

    fun unbind(
        takePictureLauncher: ActivityResultLauncher<Uri>,
        photoLibraryLauncher: ActivityResultLauncher<String>
    ) {
        // An unbind whose launchers were already replaced by a newer bind leaves all state in place.
        if (this.takePictureLauncher !== takePictureLauncher && this.getContentLauncher !== photoLibraryLauncher) {
            return
        }
        if (this.takePictureLauncher === takePictureLauncher) {
            this.takePictureLauncher = null
        }
        if (this.getContentLauncher === photoLibraryLauncher) {
            this.getContentLauncher = null
        }
        // Any unbind that matches at least one launcher drops the context and deletes the unused
        // camera file. It also completes the open request with null, so a suspended capture
        // resumes with null.
        appContext = null
        pendingCaptureFile?.delete()
        pendingCaptureFile = null
        pendingRequest?.complete(null)
        pendingRequest = null
    }

    fun onCameraResult(success: Boolean) {
        val request = pendingRequest
        val captureFile = pendingCaptureFile
        // The file is detached first. On failure it is deleted below; on success it is kept and
        // becomes the result's path.
        pendingCaptureFile = null
        if (!success || request == null || captureFile == null || !captureFile.exists()) {
            captureFile?.delete()
            request?.complete(null)
            pendingRequest = null
            return
        }

        // Reading happens off the caller's thread. A read failure becomes a null result rather
        // than an exception for the awaiting caller.
        scope.launch {
            val result = runCatching {
                val bytes = captureFile.readBytes()
                CameraCaptureResult(
                    path = captureFile.absolutePath,
                    bytes = bytes,
                    sourceLabel = "Camera"
                )
            }.getOrNull()
            request.complete(result)
            // Clears the slot only if a newer request has not already replaced it.
            mutex.withLock { if (pendingRequest === request) pendingRequest = null }
        }
    }

    fun onPhotoLibraryResult(uri: Uri?) {
        // Without a bound context the content cannot be read, so any open request ends with null.
        val context = appContext ?: run {
            pendingRequest?.complete(null)
            pendingRequest = null
            return
        }
        val request = pendingRequest
        if (uri == null || request == null) {
            request?.complete(null)
            pendingRequest = null
            return
        }

        scope.launch {
            val result = runCatching {
                // A null stream from the resolver yields a null result. Otherwise the bytes are
                // copied into a file under filesDir, so the result has a local path.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return@runCatching null
                // Example: "image/PNG" lowercases to "image/png" and gives "png". A null or
                // unlisted type falls back to "jpg".
                val extension = extensionForMimeType(context.contentResolver.getType(uri))
                val targetFile = createImageFile(context, prefix = "library", extension = extension)
                targetFile.writeBytes(bytes)
                CameraCaptureResult(
                    path = targetFile.absolutePath,
                    bytes = bytes,
                    sourceLabel = "Photo library"
                )
            }.getOrNull()
            request.complete(result)
            mutex.withLock { if (pendingRequest === request) pendingRequest = null }
        }
    }

    override suspend fun capture(useCamera: Boolean): CameraCaptureResult? {
        val context = appContext ?: return null
        // Callers arriving while a request is still open share it instead of launching a new picker.
        val (request, shouldLaunch) = mutex.withLock {
            val existing = pendingRequest
            // An incomplete request means a picker is already open, so this caller joins it and
            // launches nothing.
            if (existing != null && !existing.isCompleted) {
                existing to false
            } else {
                CompletableDeferred<CameraCaptureResult?>().also {
                    pendingRequest = it
                } to true
            }
        }

        if (shouldLaunch) {
            if (useCamera) {
                // When the needed launcher is missing, this call returns null.
                val launcher = takePictureLauncher ?: return null
                val file = createImageFile(context, prefix = "camera", extension = "jpg")
                pendingCaptureFile = file
                // The authority is the package name with ".fileprovider" appended. The camera app
                // writes the photo into the file behind this URI.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                // If launching fails, the shared deferred completes exceptionally, so every caller
                // awaiting it gets the exception.
                runCatching { launcher.launch(uri) }.onFailure {
                    pendingCaptureFile?.delete()
                    pendingCaptureFile = null
                    request.completeExceptionally(it)
                }
            } else {
                val launcher = getContentLauncher ?: return null
                runCatching { launcher.launch("image/*") }.onFailure {
                    request.completeExceptionally(it)
                }
            }
        }
        // Both the launching caller and any joined callers suspend here until a result callback,
        // unbind or a launch failure completes the deferred.
        return request.await()
    }

    private fun createImageFile(context: Context, prefix: String, extension: String): File {
        // mkdirs runs on every call and has no effect once the directory exists.
        val directory = File(context.filesDir, "Camera").apply { mkdirs() }
        val timestamp = System.currentTimeMillis()
        // A name looks like camera_<millis>_<8 UUID chars>.jpg. The UUID part keeps two files
        // created in the same millisecond distinct.
        val randomSuffix = UUID.randomUUID().toString().take(8)
        return File(directory, "${prefix}_${timestamp}_${randomSuffix}.$extension")
    }

    private fun extensionForMimeType(mimeType: String?): String {
        return when (mimeType?.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "jpg"
        }
    }
}
