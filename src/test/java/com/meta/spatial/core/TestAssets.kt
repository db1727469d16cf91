package com.meta.spatial.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import org.solrevo.host.pak.PakArchive

/** [base] with the given assets (path to bytes) in place of its own, packed as an apk in [dir]. */
fun contextWithAssets(base: Context, dir: File, assets: Map<String, ByteArray>): Context {
  // An asset-only apk is a zip, as a pak is.
  val apk = File.createTempFile("assets", ".apk", dir)
  PakArchive.write(apk, assets.mapKeys { "assets/${it.key}" }, emptySet())
  @Suppress("DEPRECATION") val manager = AssetManager().apply { addAssetPath(apk.path) }
  return object : ContextWrapper(base) {
    override fun getAssets() = manager
  }
}
