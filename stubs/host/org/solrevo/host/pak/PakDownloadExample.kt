// The README's example (not a test: its name keeps it out of the normal run). It serves a pak from
// a local HTTP server, downloads it with PakDownloadManager, mounts it and reads an entry:
//   mvn -B test -Dtest=PakDownloadExample -Dsurefire.failIfNoSpecifiedTests=false
package org.solrevo.host.pak

import android.net.Uri
import com.meta.spatial.core.PakManager
import com.meta.spatial.okhttp3.OkHttpPakDownloader
import com.meta.spatial.runtime.DownloadRequest
import com.meta.spatial.runtime.DownloadState
import com.meta.spatial.runtime.PakDownloadManager
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PakDownloadExample {
  @Test
  fun downloadMountAndRead() {
    val dir = Files.createTempDirectory("pak-example").toFile()
    val served = File(dir, "served.pak")
    PakArchive.write(served, mapOf("greeting.txt" to "Hello from a downloaded pak".toByteArray()), emptySet())
    MockWebServer().use { server ->
      server.start(InetAddress.getByName("127.0.0.1"), 0)
      server.enqueue(MockResponse().setBody(Buffer().write(served.readBytes())))
      val url = "http://127.0.0.1:${server.port}/demo.pak"

      val manager = PakDownloadManager(OkHttpPakDownloader())
      val dest = File(dir, "demo.pak")
      val handle = manager.start(DownloadRequest("demo", Uri.parse(url), dest, served.length()))
      val state = handle.future.get(30, TimeUnit.SECONDS)
      println("downloaded $url: $state")
      check(state is DownloadState.Completed)

      val status = manager.tryMount("demo", dest)
      println("mounted demo.pak as 'demo': $status")
      check(status.isOk)
      val uri = Uri.parse("pak://demo/greeting.txt")
      val text = PakManager.openInputStream(RuntimeEnvironment.getApplication(), uri).use { it.readBytes().decodeToString() }
      println("read $uri: \"$text\"")
      PakManager.unmount("demo")
    }
    dir.deleteRecursively()
  }
}
