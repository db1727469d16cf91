// Stand-in for the Meta Spatial SDK's download model (com.meta.spatial.runtime), which the
// registries here do not serve: the request, handle, states, progress and errors that
// PakDownloadManager and OkHttpPakDownloader work with.
package com.meta.spatial.runtime

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

/** What to download and where; [validator] returns null for a valid file. */
data class DownloadRequest(
    val pakName: String,
    val uri: Uri,
    val destinationFile: File,
    val expectedSizeBytes: Long? = null,
    val validator: ((File) -> DownloadError?)? = null,
    val validatorTimeoutMs: Long? = null,
    val allowResume: Boolean = true,
    val resumeValidator: ((File, Long) -> Boolean)? = null,
    val headers: Map<String, String> = emptyMap(),
    val refreshAuthHeaders: ((Int) -> Map<String, String>?)? = null,
)

/** Progress of a download; [bytesDownloaded] counts from the start of the file. */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long?,
    val bytesPerSecond: Long,
    val resumeFromByte: Long,
)

sealed class DownloadState {
  data class Downloading(val progress: DownloadProgress) : DownloadState()

  /** Terminal: the file is in place at [file]. */
  data class Completed(val file: File) : DownloadState()

  /** Terminal. */
  data class Failed(val error: DownloadError) : DownloadState()
}

sealed class DownloadError {
  data class InvalidUri(val uri: Uri, val message: String) : DownloadError()

  data class Unknown(val exception: Exception) : DownloadError()

  data class IoError(val exception: IOException, val file: File) : DownloadError()

  data class SizeMismatch(val expected: Long, val actual: Long) : DownloadError()

  data class ValidationFailed(val message: String) : DownloadError()

  data class DiskFull(val actualBytes: Long, val expectedBytes: Long?) : DownloadError()

  data object Cancelled : DownloadError()

  data class NetworkFailure(val exception: Exception, val statusCode: Int?) : DownloadError()
}

/** An HTTP answer with a status that is not a success. */
class HttpStatusException(val statusCode: Int, val url: String) :
    IOException("HTTP $statusCode for $url")

/**
 * One download: the manager moves it from state to state, the caller watches it through
 * [addListener] or [future] and may [cancel] it.
 */
class DownloadHandle(val request: DownloadRequest) {
  private val listeners = CopyOnWriteArrayList<(DownloadState) -> Unit>()
  private val terminal = CompletableFuture<DownloadState>()

  /** Set by [cancel]; the worker sees it and ends the download. */
  @Volatile
  var isCancelled: Boolean = false
    private set

  /** True once the download has completed or failed. */
  val isTerminated: Boolean
    get() = terminal.isDone

  /** Completes with the terminal state. */
  val future: Future<DownloadState>
    get() = terminal

  /** Asks the worker to stop; the handle stays live until the worker reaches a terminal state. */
  fun cancel() {
    isCancelled = true
  }

  /** Calls [listener] with every state the handle takes from now on. */
  fun addListener(listener: (DownloadState) -> Unit) {
    listeners += listener
  }

  /** Moves to [state]; ignored once the handle is terminated. */
  @Synchronized
  fun transitionTo(state: DownloadState) {
    if (terminal.isDone) return
    listeners.forEach { it(state) }
    if (state !is DownloadState.Downloading) terminal.complete(state)
  }
}
