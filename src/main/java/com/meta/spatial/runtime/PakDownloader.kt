package com.meta.spatial.runtime

import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * Blocking download of a PAK from a URI into a local file.
 */
interface PakDownloader {
  /**
   * Blocking GET of [uri] into [outFile], starting at [resumeFromByte].
   *
   * Progress, completion and errors are reported through [sink].
   */
  @Throws(IOException::class)
  fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
  )

  /**
   * Same as [download] but also takes request [headers]. Default implementation ignores
   * [headers] and delegates to the simpler overload.
   */
  @Throws(IOException::class)
  fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
  ) {
    // Headers are dropped here, so an implementation that overrides only the simple overload sends
    // requests without them.
    download(uri, outFile, resumeFromByte, sink)
  }

  /**
   * Same as [download] but additionally accepts a [refreshAuthHeaders] closure that yields
   * fresh request headers.
   *
   * Default implementation ignores [refreshAuthHeaders] and delegates to the overload that
   * takes [headers].
   */
  @Throws(IOException::class)
  fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((statusCode: Int) -> Map<String, String>?)?,
  ) {
    // The closure is never called here, so headers are not refreshed unless an implementation
    // overrides this overload.
    download(uri, outFile, resumeFromByte, sink, headers)
  }

  /**
   * Receives progress, completion and error callbacks from a download, and tells the
   * downloader whether it has been cancelled.
   */
  interface ProgressSink {
    /**
     * totalBytes is nullable, so receivers must handle progress reports that carry no total.
     */
    fun onProgress(bytesDownloaded: Long, totalBytes: Long?)

    fun onComplete()

    fun onError(exception: Exception)

    /**
     * The downloader asks this to learn whether the download has been cancelled.
     */
    fun isCancelled(): Boolean
  }
}
