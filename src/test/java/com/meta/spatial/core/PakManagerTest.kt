package com.meta.spatial.core

import android.net.Uri
import com.meta.spatial.okhttp3.OkHttpPakDownloader
import com.meta.spatial.runtime.PakDownloadManager
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solrevo.host.pak.PakArchive

@RunWith(RobolectricTestRunner::class)
class PakManagerTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun mountsAPakAndReadsStoredAndDeflatedEntries() {
    val blob = ByteArray(5000) { (it % 251).toByte() }
    val pak = tmp.newFile("demo.pak")
    // Only bin/blob is in the third argument, and it is the entry mapWhole later refuses, so that
    // set names the entries written deflated; hello.txt is stored.
    PakArchive.write(pak, mapOf("docs/hello.txt" to "hello pak".toByteArray(), "bin/blob" to blob), setOf("bin/blob"))
    val manager = PakDownloadManager(OkHttpPakDownloader())
    // A path that does not exist reports OpenFailed instead of throwing, and a second mount under
    // a taken name reports AlreadyMounted.
    assertEquals(PakManager.MountStatus.OpenFailed, manager.tryMount("gone", File(tmp.root, "gone.pak")))
    assertEquals(PakManager.MountStatus.Ok, manager.tryMount("demo", pak))
    assertEquals(PakManager.MountStatus.AlreadyMounted, manager.tryMount("demo", pak))
    val hello = "pak://demo/docs/hello.txt"
    val blobUri = "pak://demo/bin/blob"

    assertTrue(PakManager.isMounted("demo") && PakManager.exists(hello) && !PakManager.exists("pak://demo/x"))
    // The stored entry's region points into the pak file itself, with size 9, the length of "hello
    // pak".
    assertTrue(PakManager.getEntryRegion(hello)!!.let { it.isStore && it.size == 9L && it.filePath == pak.path })
    assertEquals("hello pak", Charsets.UTF_8.decode(PakManager.mapWhole(hello)!!).toString())
    // mapWhole gives null for the deflated entry, while readWhole still inflates it to the
    // original 5000 bytes.
    assertNull(PakManager.mapWhole(blobUri))
    assertArrayEquals(blob, PakManager.readWhole(blobUri))
    val chunk = ByteArray(8)
    // The buffer offset is 2, the entry position 4996 and the length 6, but only 4 of the 5000
    // bytes remain. Those 4 land at buffer indices 2 to 5, the call returns 4, and the buffer
    // bytes around them stay zero.
    assertEquals(4, PakManager.readChunk(blobUri, chunk, 2, 4996, 6))
    assertArrayEquals(byteArrayOf(0, 0) + blob.copyOfRange(4996, 5000) + byteArrayOf(0, 0), chunk)
    // Stored entries stream from the mapped region, deflated ones from the whole payload.
    assertEquals("hello pak", PakManager.openInputStream(app, Uri.parse(hello)).use { it.readBytes().decodeToString() })
    assertArrayEquals(blob, PakManager.openInputStream(app, Uri.parse(blobUri)).use { it.readBytes() })
    assertTrue(PakManager.exists(app, Uri.parse(blobUri)))

    assertTrue(PakManager.unmount("demo"))
    // After unmount, the same URI is unknown: exists answers false and openInputStream throws
    // FileNotFoundException.
    assertFalse(PakManager.exists(app, Uri.parse(hello)))
    assertThrows(FileNotFoundException::class.java) { PakManager.openInputStream(app, Uri.parse(hello)) }
  }

  @Test
  fun opensFileApkAndAssetUris() {
    val context = contextWithAssets(app, tmp.root, mapOf("ui/a.txt" to "asset".toByteArray()))
    val file = tmp.newFile("f.txt").apply { writeText("file") }
    // Opens each URI through PakManager and decodes the whole stream as text.
    val read = { uri: String -> PakManager.openInputStream(context, Uri.parse(uri)).use { it.readBytes().decodeToString() } }

    assertEquals("file", read(Uri.fromFile(file).toString()))
    assertEquals("asset", read("apk:///ui/a.txt"))
    assertEquals("asset", read("ui/a.txt"))
    for (uri in listOf(Uri.fromFile(file).toString(), "apk:///ui/a.txt", "ui/a.txt")) {
      assertTrue(uri, PakManager.exists(context, Uri.parse(uri)))
    }
    // Missing files and missing assets answer false, and so does an ftp URI, which openInputStream
    // rejects with IllegalArgumentException instead.
    for (uri in listOf(Uri.fromFile(File(tmp.root, "no")).toString(), "apk:///ui/b.txt", "ui/b.txt", "ftp://h/x")) {
      assertFalse(uri, PakManager.exists(context, Uri.parse(uri)))
    }
    assertThrows(IllegalArgumentException::class.java) { read("ftp://h/x") }
  }
}
