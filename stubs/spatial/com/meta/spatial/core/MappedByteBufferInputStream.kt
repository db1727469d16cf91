// Stand-in for the Meta Spatial SDK's MappedByteBufferInputStream (com.meta.spatial.core), which
// the registries here do not serve: an InputStream over a mapped file region.
package com.meta.spatial.core

import java.io.InputStream
import java.nio.MappedByteBuffer

/** Reads [buffer] from its position to its limit. */
class MappedByteBufferInputStream(private val buffer: MappedByteBuffer) : InputStream() {
  override fun read(): Int = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else -1

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    java.util.Objects.checkFromIndexSize(off, len, b.size)
    if (len == 0) return 0
    if (!buffer.hasRemaining()) return -1
    val n = minOf(len, buffer.remaining())
    buffer.get(b, off, n)
    return n
  }

  override fun available(): Int = buffer.remaining()
}
