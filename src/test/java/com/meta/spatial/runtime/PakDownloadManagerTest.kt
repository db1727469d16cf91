/*
 * Tests PakDownloadManager over OkHttpPakDownloader against a local MockWebServer. It covers whole
 * downloads with progress, size and validator checks, resuming or restarting a .tmp partial,
 * failure states, cancellation, and sweeping old partial files. Most tests give the manager an
 * executor that only queues work, and download() runs that queue on the test thread after
 * subscribing. The last test uses the default executor and a throttled body, so a download is
 * still running while the sweep and the cancel happen. Every final state is read from the handle's
 * future.
 */
package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.okhttp3.OkHttpPakDownloader
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PakDownloadManagerTest {
  @get:Rule val tmp = TemporaryFolder()
  private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
  private val url get() = Uri.parse("http://127.0.0.1:${server.port}/p.pak")
  /**
   * 600 000 bytes covers two 256 KiB progress steps after the initial report, since 600 000 / 262
   * 144 is about 2.3. The varying byte pattern makes a misplaced range show up in the byte
   * comparisons.
   */
  private val body = ByteArray(600_000) { (it * 31 % 253).toByte() }
  private val size = body.size.toLong()

  // Workers run on the test thread once the listener is in place, so every state is seen.
  private val queued = ArrayDeque<Runnable>()
  private val manager = PakDownloadManager(OkHttpPakDownloader(), executor = { queued += it })

  @After fun stop() = server.shutdown()

  /**
   * Start, then subscribe, then drain the queued workers. The 10-second bound on the future turns
   * a stuck download into a test failure instead of a hang.
   */
  private fun download(request: DownloadRequest): Pair<DownloadState, List<DownloadProgress>> {
    val handle = manager.start(request)
    val progress = mutableListOf<DownloadProgress>()
    // Only Downloading states carry progress; the terminal state comes from the future instead.
    handle.addListener { if (it is DownloadState.Downloading) progress += it.progress }
    while (queued.isNotEmpty()) queued.removeFirst().run()
    return handle.future.get(10, SECONDS) to progress
  }

  private fun full() = MockResponse().setBody(Buffer().write(body))

  @Test
  fun downloadsWithProgressThenChecksSizeAndValidator() {
    server.enqueue(full())
    val dest = File(tmp.root, "a.pak")
    // The validator returns null to accept the finished file, or a DownloadError to reject it.
    val valid = { f: File -> if (f.readBytes().contentEquals(body)) null else DownloadError.ValidationFailed("content") }
    val (state, progress) =
        download(DownloadRequest("a", url, dest, size, valid, validatorTimeoutMs = 5_000, headers = mapOf("X-Token" to "t")))
    assertEquals(DownloadState.Completed(dest), state)
    assertArrayEquals(body, dest.readBytes())
    // The partial sits beside the destination as a.pak.tmp and is gone once the download
    // completes.
    assertFalse(File(tmp.root, "a.pak.tmp").exists())
    assertEquals("t", server.takeRequest().getHeader("X-Token"))
    // The initial report, then one per 256 KiB.
    assertEquals(listOf(0L, 1L, 2L), progress.map { it.bytesDownloaded / (256 * 1024) })
    // Every report carries the full 600 000 bytes as its total.
    assertTrue(progress.all { it.totalBytes == size })
  }

  @Test
  fun resumesAPartialOn206AndRestartsOn200() {
    val dest = File(tmp.root, "b.pak")
    val partial = File(tmp.root, "b.pak.tmp")
    val half = 300_000
    // The first half of the body stands as an earlier partial, so the request asks for the rest
    // from byte 300 000.
    partial.writeBytes(body.copyOf(half))
    server.enqueue(
        MockResponse()
            .setResponseCode(206)
            .setHeader("Content-Range", "bytes $half-${size - 1}/$size")
            .setBody(Buffer().write(body, half, body.size - half)))
    val request = DownloadRequest("b", url, dest, size)
    val (resumed, progress) = download(request)
    assertEquals(DownloadState.Completed(dest), resumed)
    assertArrayEquals(body, dest.readBytes())
    assertEquals("bytes=$half-", server.takeRequest().getHeader("Range"))
    // The first report already counts the 300 000 resumed bytes instead of starting at 0.
    assertEquals(DownloadProgress(half.toLong(), size, 0, half.toLong()), progress.first())

    // A server that ignores the Range sends the whole file: the stale partial is replaced and
    // progress starts over from 0.
    dest.delete()
    // A zeroed partial of the same length would corrupt the result if it were kept, so the byte
    // comparison below proves it was replaced.
    partial.writeBytes(ByteArray(half))
    server.enqueue(full())
    val (restarted, again) = download(request)
    assertEquals(DownloadState.Completed(dest), restarted)
    assertArrayEquals(body, dest.readBytes())
    assertEquals("bytes=$half-", server.takeRequest().getHeader("Range"))
    // The report after the first counts fewer than 300 000 bytes, so counting restarted from the
    // beginning of the full body.
    assertTrue(again[1].bytesDownloaded < half)
  }

  @Test
  fun reportsHttpErrorsBadSchemesAndRejectedFiles() {
    server.enqueue(MockResponse().setResponseCode(500))
    val (http, _) = download(DownloadRequest("c", url, File(tmp.root, "c.pak")))
    // An HTTP 500 ends as Failed, with a NetworkFailure that carries the status code.
    assertEquals(500, ((http as DownloadState.Failed).error as DownloadError.NetworkFailure).statusCode)

    // The ftp scheme fails at start: the future is already complete, since the unbounded get
    // returns without the queue being run, and no handle stays registered under c.
    val ftp = manager.start(DownloadRequest("c", Uri.parse("ftp://127.0.0.1/c.pak"), File(tmp.root, "c.pak")))
    assertTrue((ftp.future.get() as DownloadState.Failed).error is DownloadError.InvalidUri)
    assertNull(manager.getHandle("c"))

    val dest = File(tmp.root, "v.pak")
    server.enqueue(full())
    // The request expects 600 001 bytes and the server sends 600 000, so the mismatch carries
    // expected and actual in that order.
    val (short, _) = download(DownloadRequest("v", url, dest, size + 1))
    assertEquals(DownloadState.Failed(DownloadError.SizeMismatch(size + 1, size)), short)
    server.enqueue(full())
    val bad = DownloadError.ValidationFailed("bad magic")
    // Resume is off and the validator always rejects. The failure is the validator's own error,
    // and no destination file is left behind.
    val (rejected, _) = download(DownloadRequest("v", url, dest, allowResume = false, validator = { bad }))
    assertEquals(DownloadState.Failed(bad), rejected)
    assertFalse(dest.exists())
  }

  @Test
  fun cancelsAndCleansUpInFlightAndSweepsStalePartials() {
    // A manager on its default executor, so the download runs apart from the test thread, which
    // waits on the latch below.
    val manager = PakDownloadManager(OkHttpPakDownloader())
    // 16 KiB every 100 ms spreads 600 000 bytes over about 37 chunks, or nearly four seconds,
    // keeping the download in flight for the rest of the test.
    server.enqueue(full().throttleBody(16 * 1024, 100, MILLISECONDS))
    val dest = File(tmp.root, "d.pak")
    val handle = manager.start(DownloadRequest("d", url, dest))
    val running = CountDownLatch(1)
    handle.addListener { if (it is DownloadState.Downloading && it.progress.bytesDownloaded > 0) running.countDown() }
    assertTrue(running.await(10, SECONDS))

    // Two minutes old against the 60 000 ms limit makes these files candidates, while w.pak.tmp
    // keeps the current time and survives.
    val old = System.currentTimeMillis() - 120_000
    val names = listOf("x.pak.tmp", "y.pak.7.tmp", "z.pak.7.publish", "notes.tmp", "d.pak.5.tmp")
    val files = names.map { File(tmp.root, it).apply { writeText("-"); setLastModified(old) } }
    val fresh = File(tmp.root, "w.pak.tmp").apply { writeText("-") }
    // d.pak.5.tmp belongs to the locked d.pak, notes.tmp is no pak partial.
    assertEquals(3, manager.cleanupStalePartials(tmp.root, 60_000))
    assertEquals(listOf(false, false, false, true, true), files.map { it.exists() })
    assertTrue(fresh.exists())

    assertFalse(handle.isTerminated)
    // The download of d is cancelled here. By the time this call returns, the future is already
    // complete, since the get with a zero timeout succeeds.
    assertFalse(manager.cleanupAndAwait("d", dest))
    assertEquals(DownloadState.Failed(DownloadError.Cancelled), handle.future.get(0, SECONDS))
    // Cleaning up d removes both its own d.pak.tmp and the stale d.pak.5.tmp that the sweep
    // spared.
    assertFalse(File(tmp.root, "d.pak.tmp").exists() || files[4].exists())
    assertNull(manager.getHandle("d"))
  }
}
