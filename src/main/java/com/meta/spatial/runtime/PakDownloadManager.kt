package com.meta.spatial.runtime

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages HTTP downloads of PAK files with progress reporting, resumable partial downloads,
 * file-level locking, disk-space checking, optional validation, and a public `tryMount`
 * helper for mounting a downloaded PAK.
 */
class PakDownloadManager(
    private val downloader: PakDownloader,
    private val minimumDiskSpaceBytes: Long = 100L * 1024 * 1024,
    private val executor: Executor = defaultExecutor(),
) {

  /**
   * Keyed by pakName; lockedFiles is keyed by destination absolute path, so two names aimed at one
   * file collide on the lock, not here.
   */
  private val activeDownloads = ConcurrentHashMap<String, DownloadHandle>()
  private val lockedFiles = ConcurrentHashMap<String, DownloadHandle>()

  private val logger =
      com.meta.spatial.core.SpatialLogger.scoped(
          com.meta.spatial.core.SpatialLogger.Category.NETWORK,
          "PakDownloadManager",
      )

  // Lazy so destroy() before first use does not allocate threads.
  private val validatorExecutorLazy: Lazy<ExecutorService> = lazy {
    // Daemon threads do not keep the process alive when other threads exit.
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "PakDownload-Validator").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY - 1
      }
    }
  }

  private val validatorExecutor: ExecutorService
    get() = validatorExecutorLazy.value

  /**
   * Starts a download and returns its [DownloadHandle].
   *
   * If a download for [DownloadRequest.pakName] is already active and the caller's
   * [DownloadRequest] is distinct, the caller's request is **dropped** and the existing
   * in-flight handle is returned. To start a new download under the same [pakName], call
   * [cleanupAndAwait] first to await the prior worker's drain.
   */
  fun start(request: DownloadRequest): DownloadHandle {
    // A blank pakName throws IllegalArgumentException rather than returning a failed handle.
    require(request.pakName.isNotBlank()) { "DownloadRequest.pakName must be non-blank" }

    // Reject non-HTTP(S) schemes synchronously with a failed handle.
    val scheme = request.uri.scheme?.lowercase(java.util.Locale.ROOT)
    // A URI with no scheme gives a null scheme and fails here too. This handle is never
    // registered, so getHandle returns null for it and cleanup cannot find it.
    if (scheme != "http" && scheme != "https") {
      val failedHandle = DownloadHandle(request)
      failedHandle.transitionTo(
          DownloadState.Failed(
              DownloadError.InvalidUri(
                  request.uri,
                  "Unsupported scheme '$scheme' (only http and https are allowed)",
              )
          )
      )
      return failedHandle
    }

    // computeIfAbsent keeps at most one handle per pakName; the mapping function, and with it the
    // worker launch, runs only for the caller that inserts.
    val handle =
        activeDownloads.computeIfAbsent(request.pakName) {
          val newHandle = DownloadHandle(request)

          // This warning is logged only when a new handle is created, not for deduplicated calls.
          if (request.expectedSizeBytes == null && request.validator == null) {
            if (com.meta.spatial.core.SpatialLogger
                .isLoggable(com.meta.spatial.core.SpatialLogger.Level.WARN, logger.category)) {
              com.meta.spatial.core.SpatialLogger.log(
                  com.meta.spatial.core.SpatialLogger.Level.WARN,
                  logger.category,
                  logger.scopeName,
                  "No expectedSizeBytes or validator set — incomplete downloads cannot be detected",
                  mapOf("pakName" to request.pakName),
              )
            }
          }

          if (com.meta.spatial.core.SpatialLogger
              .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
            com.meta.spatial.core.SpatialLogger.log(
                com.meta.spatial.core.SpatialLogger.Level.INFO,
                logger.category,
                logger.scopeName,
                "Download started",
                mapOf("pakName" to request.pakName, "uri" to request.uri.toString()),
            )
          }

          CompletableFuture.runAsync(
              {
                try {
                  executeDownload(newHandle, request)
                } catch (t: Throwable) {
                  // Errors and other non-Exception throwables are wrapped because
                  // DownloadError.Unknown takes an Exception.
                  val ex = if (t is Exception) t else RuntimeException(t)
                  newHandle.transitionTo(DownloadState.Failed(DownloadError.Unknown(ex)))
                } finally {
                  // Both removals are conditional on the value, so a newer handle registered under
                  // the same pakName or path after cleanup is left in place when this worker
                  // finishes.
                  activeDownloads.remove(request.pakName, newHandle)
                  // The lock is keyed by absolute destination path and is only released if this
                  // handle still owns it.
                  lockedFiles.remove(request.destinationFile.absolutePath, newHandle)
                }
              },
              executor,
          )

          newHandle
        }

    // If a handle already existed for this pakName with a different request, the caller's
    // `request` was ignored; warn about it.
    if (handle.request !== request && handle.request != request) {
      if (com.meta.spatial.core.SpatialLogger
          .isLoggable(com.meta.spatial.core.SpatialLogger.Level.WARN, logger.category)) {
        com.meta.spatial.core.SpatialLogger.log(
            com.meta.spatial.core.SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Deduplicated start() for pakName ignored caller's distinct request",
            mapOf(
                "pakName" to request.pakName,
                "existingUri" to handle.request.uri.toString(),
                "newUri" to request.uri.toString(),
            ),
        )
      }
    }
    return handle
  }

  /**
   * Returns the in-flight [DownloadHandle] for [pakName], or null when no download is active
   * for that name.
   */
  fun getHandle(pakName: String): DownloadHandle? = activeDownloads[pakName]

  /**
   * Validates the file at [request]'s [DownloadRequest.destinationFile] against the request's
   * size and validator. Returns null when valid, or a [DownloadError] describing the failure.
   */
  fun validateFile(request: DownloadRequest): DownloadError? {
    val file = request.destinationFile
    // A missing file is reported as an IoError, not as a size mismatch.
    if (!file.exists()) return DownloadError.IoError(java.io.FileNotFoundException(file.absolutePath), file)

    request.expectedSizeBytes?.let { expected ->
      val actual = file.length()
      // The size check runs first, so the validator only ever sees files of the expected size.
      if (actual != expected) return DownloadError.SizeMismatch(expected, actual)
    }

    val validator = request.validator ?: return null
    return try {
      // The validator returns null for a valid file, or the DownloadError to report.
      validator(file)
    } catch (t: Throwable) {
      DownloadError.ValidationFailed("Validator threw: ${t.javaClass.simpleName}: ${t.message}")
    }
  }

  /**
   * Mounts `file` via `PakManager.mount` and returns the resulting
   * [PakManager.MountStatus]. Returns `OpenFailed` when the file is missing.
   */
  fun tryMount(pakName: String, file: File): com.meta.spatial.core.PakManager.MountStatus {
    // A missing file returns OpenFailed without calling PakManager.mount.
    if (!file.exists()) {
      if (com.meta.spatial.core.SpatialLogger
          .isLoggable(com.meta.spatial.core.SpatialLogger.Level.ERROR, logger.category)) {
        com.meta.spatial.core.SpatialLogger.log(
            com.meta.spatial.core.SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "File missing at mount time",
            mapOf("pakName" to pakName, "file" to file.absolutePath),
        )
      }
      return com.meta.spatial.core.PakManager.MountStatus.OpenFailed
    }
    if (com.meta.spatial.core.SpatialLogger
        .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
      com.meta.spatial.core.SpatialLogger.log(
          com.meta.spatial.core.SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Attempting mount",
          mapOf("pakName" to pakName, "file" to file.absolutePath),
      )
    }
    val status = com.meta.spatial.core.PakManager.mount(pakName, file)
    if (!status.isOk) {
      if (com.meta.spatial.core.SpatialLogger
          .isLoggable(com.meta.spatial.core.SpatialLogger.Level.ERROR, logger.category)) {
        com.meta.spatial.core.SpatialLogger.log(
            com.meta.spatial.core.SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Mount failed",
            mapOf("pakName" to pakName, "status" to status.name),
        )
      }
    }
    return status
  }

  /**
   * Cancels the active download for [pakName] (if any), releases its [lockedFiles] entry,
   * deletes partial `.tmp` files, and deletes the final [file] if it is a `.pak` file.
   * Returns `true` if the final file was deleted.
   */
  fun cleanup(pakName: String, file: File): Boolean {
    // The handle is looked up by pakName, and its lock is released for the given file's path only
    // if that handle owns it.
    val handle = activeDownloads[pakName]
    handle?.cancel()
    if (handle != null) {
      activeDownloads.remove(pakName, handle)
      lockedFiles.remove(file.absolutePath, handle)
    }

    // Delete the primary .tmp.
    val tmpFile = File(file.parentFile, "${file.name}.tmp")
    // The .pak.tmp check restricts this delete to staging files of .pak destinations.
    if (tmpFile.isFile && tmpFile.name.endsWith(".pak.tmp")) tmpFile.delete()

    // Opportunistic same-name .tmp partial sweep.
    file.parentFile
        ?.takeIf { it.isDirectory }
        ?.let { parent ->
          val prefix = "${file.name}."
          // listFiles returns null on an I/O error, in which case the sweep is skipped. The
          // prefix-and-suffix match also removes alternate partials such as foo.pak.123.tmp.
          parent.listFiles()?.forEach { partial ->
            if (partial.isFile &&
                partial.name.startsWith(prefix) &&
                partial.name.endsWith(".tmp")) {
              partial.delete()
            }
          }
        }

    // Delete the final PAK too.
    if (file.isFile && file.extension == "pak") {
      val removed = file.delete()
      if (removed) {
        if (com.meta.spatial.core.SpatialLogger
            .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
          com.meta.spatial.core.SpatialLogger.log(
              com.meta.spatial.core.SpatialLogger.Level.INFO,
              logger.category,
              logger.scopeName,
              "Cleaned up",
              mapOf("pakName" to pakName, "file" to file.absolutePath),
          )
        }
      }
      return removed
    }
    return false
  }

  /**
   * Returns a best-effort estimate of available disk space as `Long` bytes (matching
   * [DownloadError.DiskFull]'s actual/expected-bytes type), or `null` if the parent
   * directory is unavailable / unsized.
   *
   * Returns `null` when the destination's parent directory does not exist or `StatFs`
   * throws `IllegalArgumentException` for a bad mount point. The disk-space gate in
   * [executeDownload] treats `null` as "cannot probe → proceed".
   */
  fun availableDiskSpace(destination: File): Long? {
    val parent = destination.parentFile ?: return null
    if (!parent.exists()) return null
    return try {
      val available = android.os.StatFs(parent.absolutePath).availableBytes
      // A zero or negative reading also returns null, so the disk-space gate proceeds rather than
      // failing.
      if (available > 0) available else null
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * Runs [cleanup] for [pakName] and [file], then, if a download was in flight, waits up to
   * [timeoutMs]ms for its worker to finish.
   *
   * This method does NOT spawn a new thread.
   *
   * Returns `true` if the final file was removed, `false` otherwise.
   */
  fun cleanupAndAwait(pakName: String, file: File, timeoutMs: Long = 5_000L): Boolean {
    // Captured before cleanup, because cleanup removes the entry from activeDownloads.
    val priorHandle = activeDownloads[pakName]
    val deleted = cleanup(pakName, file)
    if (priorHandle != null && !priorHandle.isTerminated) {
      try {
        // Waits on the worker's future; the worker's finally block has run once this returns
        // normally.
        priorHandle.future.get(timeoutMs, TimeUnit.MILLISECONDS)
      } catch (_: java.util.concurrent.TimeoutException) {
        if (com.meta.spatial.core.SpatialLogger
            .isLoggable(com.meta.spatial.core.SpatialLogger.Level.WARN, logger.category)) {
          com.meta.spatial.core.SpatialLogger.log(
              com.meta.spatial.core.SpatialLogger.Level.WARN,
              logger.category,
              logger.scopeName,
              "cleanupAndAwait timed out waiting for worker to drain",
              mapOf("pakName" to pakName, "timeoutMs" to timeoutMs.toString()),
          )
        }
      } catch (_: InterruptedException) {
        // Restores the interrupt flag so callers can still see the interruption.
        Thread.currentThread().interrupt()
      } catch (_: Exception) {
        // A worker that failed counts as drained.
      }
    }
    return deleted
  }

  /**
   * fsyncs the directory containing [file] so the rename's directory-entry update is
   * persisted before reported success. Best-effort: any failure is swallowed.
   */
  private fun fsyncParentDir(file: File) {
    val parent = file.parentFile ?: return
    var fd: java.io.FileDescriptor? = null
    try {
      // The directory is opened read-only just to obtain a descriptor that fsync accepts.
      fd = android.system.Os.open(parent.absolutePath, android.system.OsConstants.O_RDONLY, 0)
      android.system.Os.fsync(fd)
    } catch (_: Throwable) {
      // Best-effort.
    } finally {
      try {
        fd?.let { android.system.Os.close(it) }
      } catch (_: Throwable) {}
    }
  }

  /** Cancels all active downloads and cleans up resources. */
  @Synchronized
  fun destroy() {
    // Cancellation is requested but not awaited; workers still running reach their finally block
    // after the maps are cleared, where their conditional removals find nothing.
    for ((_, handle) in activeDownloads) {
      handle.cancel()
    }
    activeDownloads.clear()
    lockedFiles.clear()
    // Checked so that destroy does not create the validator thread only to shut it down.
    if (validatorExecutorLazy.isInitialized()) {
      validatorExecutor.shutdownNow()
    }
    if (com.meta.spatial.core.SpatialLogger
        .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
      com.meta.spatial.core.SpatialLogger.log(
          com.meta.spatial.core.SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Destroyed",
          emptyMap(),
      )
    }
  }

  // ---------------------------------------------------------------------------
  // Download Execution
  // ---------------------------------------------------------------------------

  private fun executeDownload(handle: DownloadHandle, request: DownloadRequest) {
    val destFile = request.destinationFile

    // Validate parent directory
    val parentDir = destFile.parentFile
    if (parentDir == null || !parentDir.exists()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  FileNotFoundException("Parent directory does not exist: $parentDir"),
                  destFile,
              )
          )
      )
      return
    }

    // Check write permissions
    if (!parentDir.canWrite()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException("Parent directory is not writable: $parentDir"),
                  destFile,
              )
          )
      )
      return
    }

    // Refuse a download whose destination path is held by a directory the manager doesn't own.
    val destPathIsDir = destFile.exists() && destFile.isDirectory

    if (destPathIsDir) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "Destination path already exists as a directory (not owned by download " +
                          "manager): ${destFile.absolutePath}"
                  ),
                  destFile,
              )
          )
      )
      return
    }

    // Acquire file lock
    val lockPath = destFile.absolutePath
    // putIfAbsent is the lock acquisition; a second handle for the same path fails instead of
    // writing into the same staging file.
    val existingLock = lockedFiles.putIfAbsent(lockPath, handle)
    // An entry that is this same handle counts as already held by us and proceeds.
    if (existingLock != null && existingLock !== handle) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "File already locked by download '${existingLock.request.pakName}': $lockPath"
                  ),
                  destFile,
              )
          )
      )
      return
    }

    // Resolve the staging file: `<final>.tmp`, or `<final>.<nanoTime>.tmp` when that path is
    // a directory.
    var effectiveTmpFile = File(parentDir, "${destFile.name}$TMP_SUFFIX")
    if (effectiveTmpFile.exists() && effectiveTmpFile.isDirectory) {
      if (com.meta.spatial.core.SpatialLogger
          .isLoggable(com.meta.spatial.core.SpatialLogger.Level.WARN, logger.category)) {
        com.meta.spatial.core.SpatialLogger.log(
            com.meta.spatial.core.SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Preferred tmp path is a directory (not ours), using alternate",
            mapOf("blocked" to effectiveTmpFile.absolutePath),
        )
      }
      // The alternate name has the form foo.pak.123.tmp, which TMP_REGEX and
      // ALT_PARTIAL_SUFFIX_REGEX recognise, so cleanupStalePartials can map it back to foo.pak and
      // respect its lock.
      effectiveTmpFile = File(parentDir, "${destFile.name}.${System.nanoTime()}$TMP_SUFFIX")
    }

    // Resume detection
    var resumeFromByte =
        if (request.allowResume && effectiveTmpFile.exists()) effectiveTmpFile.length() else 0L
    // A partial file of length zero is treated the same as no partial file, and the resume
    // validator is not consulted.
    if (resumeFromByte > 0L) {
      // Let the caller validate the partial file; without a `resumeValidator` the byte
      // length is trusted as-is.
      val resumeValid = request.resumeValidator?.invoke(effectiveTmpFile, resumeFromByte) ?: true
      if (!resumeValid) {
        if (com.meta.spatial.core.SpatialLogger
            .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
          com.meta.spatial.core.SpatialLogger.log(
              com.meta.spatial.core.SpatialLogger.Level.INFO,
              logger.category,
              logger.scopeName,
              "Resume rejected by validator, restarting",
              mapOf("pakName" to request.pakName),
          )
        }
        effectiveTmpFile.delete()
        resumeFromByte = 0L
      } else {
        if (com.meta.spatial.core.SpatialLogger
            .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
          com.meta.spatial.core.SpatialLogger.log(
              com.meta.spatial.core.SpatialLogger.Level.INFO,
              logger.category,
              logger.scopeName,
              "Resuming download",
              mapOf("pakName" to request.pakName, "resumeFrom" to resumeFromByte.toString()),
          )
        }
      }
    }

    // Disk-space pre-flight: require room for the bytes still to download
    // (`expected - resumeFromByte`, coerced at 0) plus the minimum reserve. When
    // `availableDiskSpace` returns `null` the check is skipped.
    request.expectedSizeBytes?.let { expected ->
      val requiredSpace = (expected - resumeFromByte).coerceAtLeast(0L)
      val availableSpace = availableDiskSpace(destFile)
      // Example: expected 500 MiB, resumed at 200 MiB, reserve 100 MiB needs at least 400 MiB
      // free. If the partial file is already longer than expected, only the reserve is required.
      if (availableSpace != null && availableSpace < minimumDiskSpaceBytes + requiredSpace) {
        // The error reports the resume offset as the actual bytes and the expected size.
        handle.transitionTo(DownloadState.Failed(DownloadError.DiskFull(resumeFromByte, expected)))
        return
      }
    }

    // Speed tracking starts from the resume offset.
    val speedTracker = SpeedTracker(resumeFromByte)

    // Last byte offset known to be safe to resume from; bytes before the resume offset are
    // already on disk.
    val lastSafeByte = java.util.concurrent.atomic.AtomicLong(resumeFromByte)

    val sink = DownloadSink(resumeFromByte, handle, lastSafeByte, this, destFile, speedTracker, effectiveTmpFile, request)

    // Emit initial progress state, carrying the resume offset, before the downloader opens
    // the connection.
    handle.transitionTo(
        DownloadState.Downloading(
            DownloadProgress(
                bytesDownloaded = resumeFromByte,
                totalBytes = request.expectedSizeBytes,
                bytesPerSecond = 0,
                resumeFromByte = resumeFromByte,
            )
        )
    )

    // Cancellation checkpoint before downloader.download(): if the download was cancelled
    // during the prep window, stop here rather than opening the connection.
    if (handle.isCancelled) {
      handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
      return
    }

    downloader.download(
        request.uri,
        effectiveTmpFile,
        resumeFromByte,
        sink,
        headers = request.headers,
        refreshAuthHeaders = request.refreshAuthHeaders,
    )
  }

  /** Promotes a `.tmp` file to its final destination via `renameTo`, falling back to copying
   *  into a `.publish` staging file next to the destination and renaming that into place. */
  internal fun finalizeRename(tmpFile: File, destFile: File): Boolean {
    // renameTo can fail, for example across filesystems or when the destination cannot be
    // replaced, which is why the copy fallback exists.
    if (tmpFile.renameTo(destFile)) {
      fsyncParentDir(destFile)
      return true
    }
    // Fallback: copy into a sibling of `destFile` and rename from there.
    val originalTmpLength = tmpFile.length()
    val parent = destFile.parentFile ?: return false
    // The nanoTime name matches PUBLISH_REGEX, so a staging file left behind is swept by
    // cleanupStalePartials once stale.
    val publishFile = File(parent, "${destFile.name}.${System.nanoTime()}.publish")
    val copyOk =
        try {
          tmpFile.inputStream().use { input ->
            publishFile.outputStream().use { out ->
              input.copyTo(out)
              // Post-copy fsync for durability.
              try {
                // A failed sync does not fail the copy; only the length comparison below decides
                // copyOk.
                out.fd.sync()
              } catch (_: java.io.IOException) {}
            }
          }
          publishFile.length() == originalTmpLength
        } catch (e: java.io.IOException) {
          if (com.meta.spatial.core.SpatialLogger.isLoggable(
              com.meta.spatial.core.SpatialLogger.Level.ERROR, logger.category)) {
            com.meta.spatial.core.SpatialLogger.log(
                com.meta.spatial.core.SpatialLogger.Level.ERROR,
                logger.category,
                logger.scopeName,
                "finalizeRename copy fallback failed",
                mapOf(
                    "tmp" to tmpFile.absolutePath,
                    "dest" to destFile.absolutePath,
                    "error" to e.toString(),
                ),
            )
          }
          false
        }
    if (!copyOk) {
      publishFile.delete()
      return false
    }
    // Rename the staging file into place; if that fails, delete the existing destination and
    // try once more.
    if (publishFile.renameTo(destFile)) {
      // The temporary file is deleted only after the published copy is in place, so a failure
      // before this point keeps the download recoverable.
      tmpFile.delete()
      fsyncParentDir(destFile)
      return true
    }
    // After this delete a failed second rename leaves no destination file; the data survives only
    // in publishFile.
    if (destFile.isFile) destFile.delete()
    if (publishFile.renameTo(destFile)) {
      tmpFile.delete()
      fsyncParentDir(destFile)
      return true
    }
    // Both rename attempts failed and the destination is already gone. The staging copy is
    // kept and its location logged.
    if (com.meta.spatial.core.SpatialLogger
        .isLoggable(com.meta.spatial.core.SpatialLogger.Level.ERROR, logger.category)) {
      com.meta.spatial.core.SpatialLogger.log(
          com.meta.spatial.core.SpatialLogger.Level.ERROR,
          logger.category,
          logger.scopeName,
          "finalizeRename publish rename failed; destination was deleted before publish, " +
              "staging file preserved at ${publishFile.absolutePath}",
          mapOf("dest" to destFile.absolutePath, "stage" to publishFile.absolutePath),
      )
    }
    return false
  }

  /**
   * Truncates the partial download file to [safeBytes] so any bytes past the last resume-safe
   * offset are discarded. No-op when the file is missing, already at-or-under [safeBytes],
   * or [safeBytes] is negative. Any `IOException` is swallowed.
   */
  internal fun truncateToSafeOffset(file: File, safeBytes: Long) {
    if (!file.exists()) return
    val length = file.length()
    // Example: a 10 MiB file with safeBytes of 8 MiB is cut to 8 MiB; with safeBytes of 12 MiB
    // nothing changes.
    if (length <= safeBytes || safeBytes < 0) return
    try {
      // setLength with a smaller value drops every byte past safeBytes.
      java.io.RandomAccessFile(file, "rw").use { it.setLength(safeBytes) }
      if (com.meta.spatial.core.SpatialLogger
          .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
        com.meta.spatial.core.SpatialLogger.log(
            com.meta.spatial.core.SpatialLogger.Level.INFO,
            logger.category,
            logger.scopeName,
            "Truncated partial file to safe offset",
            mapOf(
                "file" to file.name,
                "from" to length.toString(),
                "to" to safeBytes.toString(),
            ),
        )
      }
    } catch (_: java.io.IOException) {
      // Best-effort.
    }
  }

  /** Runs the configured validator (if any) bounded by [DownloadRequest.validatorTimeoutMs]. */
  internal fun runValidation(
      request: DownloadRequest,
      file: File,
  ): DownloadError? {
    if (!file.exists()) {
      return DownloadError.IoError(
          java.io.FileNotFoundException("File missing after download: ${file.absolutePath}"),
          file,
      )
    }
    request.expectedSizeBytes?.let { expected ->
      val actual = file.length()
      if (actual != expected) return DownloadError.SizeMismatch(expected, actual)
    }
    val rawValidator = request.validator ?: return null

    val timeoutMs = request.validatorTimeoutMs
    // Without a timeout the validator blocks whichever thread called runValidation.
    if (timeoutMs == null) {
      // No timeout: run the validator on the calling thread.
      return try {
        rawValidator(file)
      } catch (t: Throwable) {
        DownloadError.ValidationFailed("Validator threw: ${t.javaClass.simpleName}: ${t.message}")
      }
    }

    // Run the validator on the validator executor and wait at most `timeoutMs`.
    val future: java.util.concurrent.Future<DownloadError?> =
        validatorExecutor.submit(
            Callable<DownloadError?> {
              try {
                rawValidator(file)
              } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                // Keep the interrupt flag and report a validation failure instead of letting
                // the InterruptedException propagate via ExecutionException.
                DownloadError.ValidationFailed("Validator interrupted (likely timeout)")
              } catch (t: Throwable) {
                DownloadError.ValidationFailed("Validator threw: ${t.javaClass.simpleName}: ${t.message}")
              }
            }
        )
    return try {
      future.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: java.util.concurrent.TimeoutException) {
      // cancel(true) interrupts the validator thread; the Callable turns that interruption into a
      // ValidationFailed result that nobody reads.
      future.cancel(true)
      DownloadError.ValidationFailed("Validator timed out after ${timeoutMs}ms")
    } catch (e: java.util.concurrent.ExecutionException) {
      // Should be unreachable since the Callable catches Throwable, but defensive.
      val cause = e.cause
      DownloadError.ValidationFailed(
          "Validator threw: ${cause?.javaClass?.simpleName}: ${cause?.message}"
      )
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      DownloadError.ValidationFailed("Validator wait interrupted")
    }
  }

  /** Classifies a caught exception into a [DownloadError]. */
  internal fun classifyException(exception: Exception, request: DownloadRequest): DownloadError {
    return when (exception) {
      is InterruptedException -> DownloadError.Cancelled
      is HttpStatusException ->
          DownloadError.NetworkFailure(
              exception,
              exception.statusCode,
          )
      is java.net.UnknownHostException,
      is java.net.ConnectException,
      is java.net.SocketTimeoutException,
      is java.net.SocketException ->
          DownloadError.NetworkFailure(exception, null)
      is IOException -> {
        // Check for disk full
        val message = exception.message ?: ""
        // Disk-full is detected only from the message text; an IOException without either phrase
        // becomes IoError.
        if (message.contains("No space left") || message.contains("ENOSPC")) {
          // Actual bytes are the length of the final destination file, and 0 when it does not
          // exist.
          val actualBytes = if (request.destinationFile.exists()) request.destinationFile.length() else 0L
          DownloadError.DiskFull(actualBytes, request.expectedSizeBytes)
        } else {
          DownloadError.IoError(exception, request.destinationFile)
        }
      }
      else -> DownloadError.Unknown(exception)
    }
  }

  // ---------------------------------------------------------------------------
  // Cleanup
  // ---------------------------------------------------------------------------

  /**
   * Scans [directory] for stale partial files and deletes them.
   *
   * Deletes both `.tmp` files (e.g. `foo.pak.tmp`) and `.publish` staging files
   * (e.g. `foo.pak.1234567.publish`).
   *
   * Files currently locked by an active download are not deleted (checked via
   * [lockedFiles]). Returns the count of files deleted.
   */
  fun cleanupStalePartials(directory: File, maxAgeMs: Long): Int {
    if (!directory.exists() || !directory.isDirectory) return 0
    // Example: maxAgeMs of 3_600_000 makes only files last modified more than one hour ago
    // eligible.
    val cutoff = System.currentTimeMillis() - maxAgeMs
    var deleted = 0

    directory.listFiles()?.forEach { file ->
      if (file.isFile &&
          file.lastModified() < cutoff &&
          (TMP_REGEX.matches(file.name) || PUBLISH_REGEX.matches(file.name))) {
        // Map the partial back to the destination path it belongs to: strip `.tmp` from
        // `foo.pak.tmp`, otherwise strip the `.N.tmp` / `.N.publish` suffix.
        val activePath =
            when {
              // Examples: foo.pak.tmp maps to foo.pak, and foo.pak.123.tmp or foo.pak.123.publish
              // also map to foo.pak.
              file.absolutePath.endsWith(".pak.tmp") -> file.absolutePath.removeSuffix(".tmp")
              else -> file.absolutePath.replace(ALT_PARTIAL_SUFFIX_REGEX, "")
            }
        // The lock check runs first, so a partial whose destination is locked is never deleted.
        if (!lockedFiles.containsKey(activePath) && file.delete()) {
          deleted++
          if (com.meta.spatial.core.SpatialLogger
              .isLoggable(com.meta.spatial.core.SpatialLogger.Level.INFO, logger.category)) {
            com.meta.spatial.core.SpatialLogger.log(
                com.meta.spatial.core.SpatialLogger.Level.INFO,
                logger.category,
                logger.scopeName,
                "Deleted stale partial",
                mapOf("file" to file.name),
            )
          }
        }
      }
    }

    return deleted
  }

  // ---------------------------------------------------------------------------
  // Speed Tracking
  // ---------------------------------------------------------------------------

  /**
   * Measures download speed over 2-second windows; the last measured rate is returned
   * until the next window completes.
   */
  private class SpeedTracker(initialBytes: Long = 0L) {
    private var windowStartTime: Long = System.nanoTime()
    private var windowStartBytes: Long = initialBytes
    private var lastSpeed: Long = 0L

    @Synchronized
    fun update(currentBytes: Long): Long {
      val now = System.nanoTime()
      val elapsed = now - windowStartTime
      // Until the first window completes, update returns 0 (or the rate from before the last
      // reset).
      if (elapsed >= SPEED_WINDOW_NS) {
        val deltaBytes = currentBytes - windowStartBytes
        // Example: 3_000_000 bytes over 2.5 s gives 3_000_000 * 1_000_000_000 / 2_500_000_000 =
        // 1_200_000 bytes per second. The product stays inside Long only while deltaBytes is below
        // about 9.2e9.
        lastSpeed = if (elapsed > 0) (deltaBytes * 1_000_000_000L) / elapsed else 0L
        windowStartTime = now
        windowStartBytes = currentBytes
      }
      return lastSpeed
    }

    /** Starts a new measurement window at [currentBytes] and clears the last speed. */
    @Synchronized
    fun reset(currentBytes: Long) {
      windowStartTime = System.nanoTime()
      windowStartBytes = currentBytes
      lastSpeed = 0L
    }
  }

  // ---------------------------------------------------------------------------
  // Download Sink
  // ---------------------------------------------------------------------------

  /**
   * Receives the downloader's callbacks for one download and drives its [handle]: throttled
   * progress, periodic disk-space checks, validation and publish on completion, and truncation
   * to the last safe offset plus error classification on failure.
   */
  private class DownloadSink(
      private val resumeFromByte: Long,
      private val handle: DownloadHandle,
      private val lastSafeByte: java.util.concurrent.atomic.AtomicLong,
      private val manager: PakDownloadManager,
      private val destFile: File,
      private val speedTracker: SpeedTracker,
      private val tmpFile: File,
      private val request: DownloadRequest,
  ) : PakDownloader.ProgressSink {
    // Set when the sink failed the handle itself (disk full); the downloader then stops.
    @Volatile private var stopped = false
    private var lastEmitBytes = resumeFromByte
    private var lastDiskCheckBytes = resumeFromByte

    override fun onProgress(bytesDownloaded: Long, totalBytes: Long?) {
      // Bytes going backwards mean the server answered a Range request with the whole file (200),
      // so the download restarted at 0.
      if (bytesDownloaded < lastSafeByte.getAndSet(bytesDownloaded)) {
        speedTracker.reset(bytesDownloaded)
        lastEmitBytes = 0L
        lastDiskCheckBytes = 0L
      }
      val total = totalBytes ?: request.expectedSizeBytes
      if (bytesDownloaded - lastDiskCheckBytes >= DISK_CHECK_INTERVAL_BYTES) {
        lastDiskCheckBytes = bytesDownloaded
        val remaining = total?.let { (it - bytesDownloaded).coerceAtLeast(0L) } ?: 0L
        val available = manager.availableDiskSpace(destFile)
        if (available != null && available < manager.minimumDiskSpaceBytes + remaining) {
          stopped = true
          handle.transitionTo(DownloadState.Failed(DownloadError.DiskFull(bytesDownloaded, total)))
          return
        }
      }
      if (bytesDownloaded - lastEmitBytes >= PROGRESS_EMIT_INTERVAL_BYTES) {
        lastEmitBytes = bytesDownloaded
        handle.transitionTo(
            DownloadState.Downloading(
                DownloadProgress(
                    bytesDownloaded = bytesDownloaded,
                    totalBytes = total,
                    bytesPerSecond = speedTracker.update(bytesDownloaded),
                    resumeFromByte = resumeFromByte,
                )
            )
        )
      }
    }

    override fun onComplete() {
      val error = manager.runValidation(request, tmpFile)
      when {
        error != null -> handle.transitionTo(DownloadState.Failed(error))
        !manager.finalizeRename(tmpFile, destFile) ->
            handle.transitionTo(
                DownloadState.Failed(
                    DownloadError.IoError(
                        IOException("Could not move ${tmpFile.absolutePath} into place"),
                        destFile,
                    )
                )
            )
        else -> handle.transitionTo(DownloadState.Completed(destFile))
      }
    }

    override fun onError(exception: Exception) {
      // Bytes past the last reported offset may be incomplete; drop them so a resume starts clean.
      manager.truncateToSafeOffset(tmpFile, lastSafeByte.get())
      if (!stopped) {
        handle.transitionTo(DownloadState.Failed(manager.classifyException(exception, request)))
      }
    }

    override fun isCancelled(): Boolean = handle.isCancelled || stopped
  }

  companion object {
    // Bytes written between disk-space checks.
    private const val DISK_CHECK_INTERVAL_BYTES = 5L * 1024 * 1024

    // Bytes written between progress emissions.
    private const val PROGRESS_EMIT_INTERVAL_BYTES = 256L * 1024

    // Length of the window over which download speed is measured.
    private const val SPEED_WINDOW_NS = 2_000_000_000L

    /**
     * Matches foo.pak.tmp and foo.pak.123.tmp, but not a .tmp that follows a name not ending in
     * .pak.
     */
    private val TMP_REGEX = Regex(""".*\.pak(\.\d+)?\.tmp""")
    // Staging files created by finalizeRename's copy fallback.
    private val PUBLISH_REGEX = Regex(""".*\.pak\.\d+\.publish""")

    // `.N.publish` / `.N.tmp` suffix, stripped to recover the destination `.pak` path that
    // holds a `lockedFiles` entry.
    private val ALT_PARTIAL_SUFFIX_REGEX = Regex("""\.\d+(\.publish|\.tmp)$""")

    /**
     * Suffix appended to the final PAK filename for the partial-download staging file.
     */
    const val TMP_SUFFIX = ".tmp"

    private fun defaultExecutor(): Executor {
      val counter = AtomicInteger(0)
      // A cached pool starts a thread per concurrent download and reuses idle ones; the counter
      // gives each thread a distinct name.
      return Executors.newCachedThreadPool { r ->
        Thread(r, "PakDownload-${counter.incrementAndGet()}").apply {
          // Daemon and below-normal priority so downloads neither block process exit nor compete
          // with foreground threads.
          isDaemon = true
          priority = Thread.NORM_PRIORITY - 1
        }
      }
    }
  }
}
