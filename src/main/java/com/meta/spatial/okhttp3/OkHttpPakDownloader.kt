package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.HttpStatusException
import com.meta.spatial.runtime.PakDownloader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-based implementation of [PakDownloader].
 *
 * Downloads a pak from a remote URI via plain HTTP/HTTPS and streams it to a
 * local file. Supports resume via HTTP Range requests: when `resumeFromByte`
 * is positive, sends an initial `Range: bytes=N-` header. The server may honor
 * it with a 206 Partial Content (resume from `resumeFromByte`), or ignore it
 * and return a 200 with the full body (we then restart from zero by deleting
 * the destination file). Any other unsuccessful status is surfaced via
 * [PakDownloader.ProgressSink.onError] as [HttpStatusException].
 *
 * Callers that need to refresh an auth header mid-download (for example, a
 * 401/403 from a remote host after an initial header was minted) should pass
 * a `refreshAuthHeaders` callback. When the download attempt fails with 401
 * or 403, the callback is invoked once with the status code; if it returns
 * a non-null map of headers, the download is retried with those headers
 * (still honoring the resume offset). If the callback is null, returns null,
 * throws, or already retried once, the auth failure is surfaced via
 * [PakDownloader.ProgressSink.onError] as [HttpStatusException].
 *
 * After writing the last byte, the download only succeeds if the number of
 * bytes written reaches the expected length from the response's
 * `Content-Range` (206) or `Content-Length` (200). A server that closes the
 * connection early without an exception is detected by that mismatch and
 * surfaced via [PakDownloader.ProgressSink.onError] rather than silently
 * accepted as a complete pak.
 */
public class OkHttpPakDownloader(
    private val client: OkHttpClient = OkHttpClient(),
) : PakDownloader {

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
  ) {
    download(uri, outFile, resumeFromByte, sink, emptyMap(), refreshAuthHeaders = null)
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
  ) {
    download(uri, outFile, resumeFromByte, sink, headers, refreshAuthHeaders = null)
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((Int) -> Map<String, String>?)?,
  ) {
    var currentHeaders = headers
    // At most one auth refresh per call.
    var refreshBudget = 1
    while (true) {
      when (val outcome = doDownload(uri, outFile, resumeFromByte, sink, currentHeaders)) {
        is DownloadOutcome.Success -> {
          sink.onComplete()
          return
        }
        is DownloadOutcome.Error -> {
          sink.onError(outcome.exception)
          return
        }
        is DownloadOutcome.Cancelled -> return
        is DownloadOutcome.AuthFailure -> {
          if (refreshAuthHeaders == null || refreshBudget <= 0) {
            sink.onError(HttpStatusException(outcome.statusCode, uri.toString()))
            return
          }
          // A throwing callback is treated like one that returned null, so the
          // failure still goes through onError.
          val refreshed = runCatching { refreshAuthHeaders(outcome.statusCode) }.getOrNull()
          if (refreshed == null) {
            sink.onError(HttpStatusException(outcome.statusCode, uri.toString()))
            return
          }
          // Budget is spent only once new headers are obtained. A second 401/403 then surfaces as
          // an error.
          refreshBudget--
          currentHeaders = refreshed
        }
      }
    }
  }

  /**
   * Makes one request attempt. It never calls onComplete, and it calls onError only on
   * cancellation.
   */
  private fun doDownload(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
  ): DownloadOutcome {
    val requestBuilder = Request.Builder().url(uri.toString())
    headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
    // A zero or negative offset sends no Range header and expects a full body.
    if (resumeFromByte > 0) {
      requestBuilder.addHeader("Range", "bytes=$resumeFromByte-")
    }

    val response = try {
      client.newCall(requestBuilder.build()).execute()
    } catch (e: java.io.IOException) {
      // Network failures are not retried, even when a refresh callback is given.
      return DownloadOutcome.Error(e)
    }

    // Auth statuses are checked before the generic failure branch so they can trigger a header
    // refresh. The response is closed before any retry.
    return response.use { resp ->
      if (resp.code == 401 || resp.code == 403) {
        return@use DownloadOutcome.AuthFailure(resp.code)
      }
      if (!resp.isSuccessful && resp.code != 206) {
        return@use DownloadOutcome.Error(HttpStatusException(resp.code, uri.toString()))
      }

      val isPartialContent = resp.code == 206
      val body = resp.body
          ?: return@use DownloadOutcome.Error(IOException("Empty response body for $uri"))

      val responseContentLength: Long = body.contentLength()

      val totalSize: Long? = if (isPartialContent) {
        val contentRange = resp.header("Content-Range")
        // Verify the server resumed at the offset we asked for, not some
        // different offset (would leave a gap or overwrite earlier bytes).
        val rangeStart = contentRange
            ?.removePrefix("bytes ")
            ?.substringBefore("-", "")
            ?.toLongOrNull()
        // A missing or unparsable Content-Range start is accepted as is; only an explicit mismatch
        // is rejected.
        if (rangeStart != null && rangeStart != resumeFromByte) {
          return@use DownloadOutcome.Error(
              IOException("Server Content-Range start $rangeStart does not match requested " +
                  "resume offset $resumeFromByte")
          )
        }
        // For "bytes 1000-4999/5000" the total is 5000. If the total is missing or "*", it is the
        // body length plus the offset (4000 + 1000 = 5000). An unknown length (-1) gives null,
        // which skips the truncation check.
        contentRange?.substringAfter("/")?.toLongOrNull()
            ?: if (responseContentLength > 0) responseContentLength + resumeFromByte else null
      } else {
        // Full body (e.g. the server ignored the Range header): if we had a
        // partial file, we need to restart from zero.
        if (responseContentLength > 0) responseContentLength else null
      }

      // A full 200 body restarts the file from zero, so any earlier partial file is removed. This
      // matters on cancel, where the trim below is skipped and stale tail bytes would otherwise
      // remain.
      if (!isPartialContent) {
        if (outFile.exists()) outFile.delete()
      }
      val start = if (isPartialContent) resumeFromByte else 0L

      // This is an absolute file offset that includes the resumed prefix, so progress and the
      // truncation check compare against the full pak size.
      var bytesProcessed = start

      // Any I/O failure while opening, writing or closing the file ends the
      // attempt with an error outcome.
      val writeOutcome: DownloadOutcome? = try {
        RandomAccessFile(outFile, "rw").use { raf ->
          raf.seek(bytesProcessed)

          val buffer = ByteArray(BUFFER_SIZE)
          val inputStream: InputStream = body.byteStream()

          while (true) {
            // Cancellation reports onError here itself, and the Cancelled outcome makes the caller
            // return without a second callback. Trimming and sync are skipped, so the partial file
            // keeps its bytes for a later resume.
            if (sink.isCancelled()) {
              sink.onError(InterruptedException("Download cancelled"))
              return@use DownloadOutcome.Cancelled
            }

            val bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) break

            raf.write(buffer, 0, bytesRead)

            bytesProcessed += bytesRead
            // Called once per buffer read, so roughly every 8 KiB.
            sink.onProgress(bytesProcessed, totalSize)
          }

          // Trim file to currently processed bytes and flush to disk.
          raf.setLength(bytesProcessed)
          // Data must be on disk before the caller gets onComplete.
          raf.fd.sync()
          null
        }
      } catch (ioe: IOException) {
        DownloadOutcome.Error(ioe)
      }

      // Null means the read loop reached end of stream without cancellation or I/O failure.
      if (writeOutcome != null) return@use writeOutcome

      // A server can close the stream early without raising an exception; the
      // read loop above would just see -1 and exit. Compare what we actually
      // wrote against the length the response promised.
      if (totalSize != null && bytesProcessed < totalSize) {
        return@use DownloadOutcome.Error(
            IOException("Truncated response: got $bytesProcessed of $totalSize bytes " +
                "(server closed early)")
        )
      }

      DownloadOutcome.Success
    }
  }

  private sealed class DownloadOutcome {
    object Success : DownloadOutcome()
    object Cancelled : DownloadOutcome()
    data class Error(val exception: Exception) : DownloadOutcome()
    data class AuthFailure(val statusCode: Int) : DownloadOutcome()
  }

  companion object {
    private const val BUFFER_SIZE = 8 * 1024
  }
}
