/*
 * Drives OkHttpPakDownloader against a local MockWebServer and records its callbacks in a Sink.
 * One test covers the single header refresh after a 401 or 403. The other covers a 206 resume
 * whose body falls short of its Content-Range.
 */
package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.HttpStatusException
import com.meta.spatial.runtime.PakDownloader
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OkHttpPakDownloaderTest {
  @get:Rule val tmp = TemporaryFolder()
  /**
   * Port 0 lets the system choose a free port, which uri reads back on every use.
   */
  private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
  private val uri get() = Uri.parse("http://127.0.0.1:${server.port}/p.pak")

  @After fun stop() = server.shutdown()

  /**
   * Keeps only the completion flag and the last error; progress is ignored and cancellation is
   * never requested.
   */
  private class Sink : PakDownloader.ProgressSink {
    var completed = false
    var error: Exception? = null

    override fun onProgress(bytesDownloaded: Long, totalBytes: Long?) {}

    override fun onComplete() {
      completed = true
    }

    override fun onError(exception: Exception) {
      error = exception
    }

    override fun isCancelled() = false
  }

  @Test
  fun refreshesHeadersOnceOn401Or403() {
    val out = tmp.newFile()
    val codes = mutableListOf<Int>()
    // Records each refusal code and always returns the same replacement header, so the server's
    // requests show which header went out.
    val refresh = { code: Int -> codes += code; mapOf("Authorization" to "new") }
    server.enqueue(MockResponse().setResponseCode(401))
    server.enqueue(MockResponse().setBody("pak"))
    val ok = Sink()
    // The 0 is the resume offset; with 100 below, it becomes a Range request.
    OkHttpPakDownloader().download(uri, out, 0, ok, mapOf("Authorization" to "old"), refresh)
    assertTrue(ok.completed)
    assertEquals("pak", out.readText())
    // The requests are taken in order: the first carried the old header, the retry carried the
    // refreshed one.
    assertEquals(listOf("old", "new"), List(2) { server.takeRequest().getHeader("Authorization") })

    // The refreshed headers get one try: a second refusal is reported.
    server.enqueue(MockResponse().setResponseCode(403))
    server.enqueue(MockResponse().setResponseCode(403))
    val refused = Sink()
    OkHttpPakDownloader().download(uri, out, 0, refused, mapOf("Authorization" to "old"), refresh)
    assertEquals(403, (refused.error as HttpStatusException).statusCode)
    // The first run added 401 and the second run added 403, so refresh ran once per download and
    // not again for the second 403.
    assertEquals(listOf(401, 403), codes)
  }

  @Test
  fun reportsABodyThatEndsBeforeItsContentRange() {
    // The 100 bytes already on disk stand for the part fetched earlier, matching the offset of 100
    // passed below.
    val out = tmp.newFile().apply { writeBytes(ByteArray(100)) }
    server.enqueue(
        MockResponse()
            .setResponseCode(206)
            .setHeader("Content-Range", "bytes 100-999/1000")
            .setBody(Buffer().write(ByteArray(400))))
    val sink = Sink()
    OkHttpPakDownloader().download(uri, out, 100, sink)
    assertEquals("bytes=100-", server.takeRequest().getHeader("Range"))
    // The server promised bytes 100 to 999 of 1000 but sent only 400, so 100 + 400 = 500 of 1000
    // arrived.
    assertTrue(sink.error!!.message!!.startsWith("Truncated response: got 500 of 1000"))
    // The 400 bytes that did arrive are still appended after the first 100.
    assertEquals(500L, out.length())
    assertTrue(!sink.completed)
  }
}
