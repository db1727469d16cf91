package com.meta.spatial.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.jvm.JvmStatic

/**
 * Kotlin entry point for mounting `.pak` archives and reading their entries through the
 * native pak subsystem.
 */
public object PakManager {

  /** Result of a mount attempt, decoded from the native status code. */
  public enum class MountStatus(public val code: Int) {
    Ok(0),
    AlreadyMounted(1),
    OpenFailed(2),
    ManifestMissing(3),
    ManifestInvalid(4),
    SchemaTooNew(5),
    SchemaTooOld(6),
    EntryTooLarge(7),
    AggregateTooLarge(8),
    UnsafeEntryPath(9),
    EntryNameTooLong(10),
    SignatureKeyMissing(11),
    SignatureMissing(12),
    SignatureInvalid(13),
    EntryCrcMismatch(14),
    Unknown(-1);

    public val isOk: Boolean
      get() = this == Ok

    public companion object {
      public fun fromCode(code: Int): MountStatus =
          values().firstOrNull { it.code == code } ?: Unknown
    }
  }

  private const val SCHEME_PAK: String = ""

  private const val SHORTHAND_PREFIX: String = ""

  /** `file://` URI scheme accepted by [openInputStream] / [exists] dispatch. */
  private const val SCHEME_FILE: String = "file"

  /** `apk://` URI scheme accepted by [openInputStream] / [exists] dispatch. */
  private const val SCHEME_APK: String = "apk"

  /**
   * Mounts a `.pak` archive from an absolute filesystem path under logical name
   * [name].
   *
   * @param name the mount handle.
   * @param absPath absolute filesystem path.
   * @return the decoded [MountStatus]; [MountStatus.Ok] is success.
   */
  public fun mount(name: String, absPath: String): MountStatus =
      MountStatus.fromCode(nativeMount(name, absPath))

  /** Mounts a `.pak` archive from a [File]. */
  public fun mount(name: String, file: File): MountStatus =
      mount(name, file.absolutePath)

  /** Unmounts the named pack. */
  public fun unmount(name: String): Boolean = nativeUnmount(name)

  /** Returns true if the named pack is currently mounted. */
  public fun isMounted(name: String): Boolean = nativeIsMounted(name)

  /** Sets the schema ceiling applied when mounting. */
  public fun setSchemaCeiling(ceiling: Long): Unit = nativeSetSchemaCeiling(ceiling)

  /** Sets the key used for mount-time signature checks. */
  public fun setSignatureKey(key: ByteArray): Unit = nativeSetSignatureKey(key)

  /** Returns true if a signature key is currently loaded. */
  public fun hasSignatureKey(): Boolean = nativeHasSignatureKey()

  /** Returns true if [uri] resolves to an entry currently visible in a mounted pak. */
  public fun exists(uri: String): Boolean = nativeExists(uri)

  /** Reads the entire payload of [uri] into a [ByteArray], or returns null. */
  public fun readWhole(uri: String): ByteArray? = nativeReadWhole(uri)

  /** Physical file region (file path + offset + size) of a pak entry. */
  public data class EntryRegion(
      val filePath: String,
      val offset: Long,
      val size: Long,
      val isStore: Boolean,
  )

  /** Resolves [uri] to its physical file region (file path + offset + size). */
  public fun getEntryRegion(uri: String): EntryRegion? = nativeGetEntryRegion(uri)

  /**
   * Maps `[offset, offset+size)` of the underlying .pak file read-only when the entry is
   * stored; returns null if the entry is missing or not stored.
   */
  @Throws(IOException::class)
  public fun mapWhole(uri: String): MappedByteBuffer? {
    val r = nativeGetEntryRegion(uri) ?: return null
    if (!r.isStore) return null
    return RandomAccessFile(r.filePath, "r").use { raf ->
      raf.channel.map(FileChannel.MapMode.READ_ONLY, r.offset, r.size)
    }
  }

  /**
   * Returns a read-only [AssetFileDescriptor] over the entry's region; returns null if the
   * entry is missing or not stored.
   */
  @Throws(FileNotFoundException::class)
  public fun openAssetFileDescriptor(uri: String): AssetFileDescriptor? {
    val r = nativeGetEntryRegion(uri) ?: return null
    if (!r.isStore) return null
    val pfd = ParcelFileDescriptor.open(File(r.filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    return AssetFileDescriptor(pfd, r.offset, r.size)
  }

  /**
   * Reads up to `count` bytes from `uri` into `dst[dstOffset..]` starting at
   * `srcOffset` within the entry.
   */
  public fun readChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int =
      nativeReadChunk(uri, dst, dstOffset, srcOffset, count)

  /**
   * Returns [uri] unchanged unless it starts with the shorthand prefix; otherwise
   * returns the rest of it qualified with [pakName].
   */
  public fun qualify(pakName: String, uri: String): String {
    if (!uri.startsWith("")) return uri
    val rest = uri.substring(8)
    return "$pakName/$rest"
  }

  /**
   * Scheme-aware InputStream dispatch. Dispatches on the URI's scheme:
   *   - `file://path`: opened via the ContentResolver.
   *   - `pak://pack/entry`: mapped from a mounted pak, or read whole if it can't be mapped.
   *   - `apk://entry`: opened from the application's assets.
   *   - schemeless: the whole URI is opened from the application's assets.
   * Throws [FileNotFoundException] if the URI doesn't resolve, or
   * [IllegalArgumentException] for unsupported schemes.
   */
  @Throws(IOException::class)
  public fun openInputStream(context: Context, uri: Uri): InputStream {
    return when (uri.scheme) {
      SCHEME_FILE -> context.contentResolver.openInputStream(uri)
          ?: throw FileNotFoundException("file:// open returned null: $uri")
      "pak" -> {
        val pakBytes = mapWhole(uri.toString())
        if (pakBytes != null) {
          MappedByteBufferInputStream(pakBytes)
        } else {
          val wholeBytes = nativeReadWhole(uri.toString())
              ?: throw FileNotFoundException("pak entry not found: $uri")
          ByteArrayInputStream(wholeBytes)
        }
      }
      SCHEME_APK -> {
        val name = (uri.path ?: "").trimStart('/')
        context.assets.open(name)
      }
      null -> context.assets.open(uri.toString())
      else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
    }
  }

  /**
   * Scheme-aware existence check, symmetric to [openInputStream]. For
   * `apk://` and schemeless URIs, probes the assets. For `pak://`, asks the
   * native side. Unknown schemes return false.
   */
  public fun exists(context: Context, uri: Uri): Boolean {
    return when (uri.scheme) {
      SCHEME_FILE -> uri.path?.let { File(it).exists() } ?: false
      "pak" -> nativeExists(uri.toString())
      SCHEME_APK -> {
        val name = (uri.path ?: "").trimStart('/')
        try { context.assets.open(name).use { true } } catch (e: IOException) { false }
      }
      null -> {
        try { context.assets.open(uri.toString()).use { true } } catch (e: IOException) { false }
      }
      else -> false
    }
  }

  // ── JNI ───────────────────────────────────────────────────────────────────
  @JvmStatic private external fun nativeMount(name: String, absPath: String): Int
  @JvmStatic private external fun nativeUnmount(name: String): Boolean
  @JvmStatic private external fun nativeIsMounted(name: String): Boolean
  @JvmStatic private external fun nativeSetSchemaCeiling(ceiling: Long)
  @JvmStatic private external fun nativeSetSignatureKey(key: ByteArray)
  @JvmStatic private external fun nativeHasSignatureKey(): Boolean
  @JvmStatic private external fun nativeExists(uri: String): Boolean
  @JvmStatic private external fun nativeReadWhole(uri: String): ByteArray?
  @JvmStatic private external fun nativeGetEntryRegion(uri: String): EntryRegion?
  @JvmStatic private external fun nativeReadChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int
}
