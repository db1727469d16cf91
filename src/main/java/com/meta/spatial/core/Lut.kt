package com.meta.spatial.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException

/** Color lookup table class. */
class Lut(val dimension: Int = 16) {

  val table = IntArray(dimension * dimension * dimension)

  init {
    if (!(dimension == 16 || dimension == 32)) {
      throw AssertionError("Assertion failed")
    }
  }

  /** Sets a mapping for a particular source entry. */
  fun setMapping(srcR: Int, srcG: Int, srcB: Int, toR: Int, toG: Int, toB: Int) {
    if (srcR < 0 || srcR > dimension - 1) {
      throw Exception("srcR = $srcR is out of range of 0..${dimension - 1}")
    }
    if (srcG < 0 || srcG > dimension - 1) {
      throw Exception("srcG = $srcG is out of range of 0..${dimension - 1}")
    }
    if (srcB < 0 || srcB > dimension - 1) {
      throw Exception("srcB = $srcB is out of range of 0..${dimension - 1}")
    }
    val indx = srcB * dimension * dimension + srcG * dimension + srcR
    table[indx] =
        (0xFF shl 24) or // A = 255 (Alpha value is set to 255 as a standard)
            // Each channel is held to 0..255, so a value over 255 cannot spill into the next one.
            (toR.coerceIn(0, 255)) or
            (toG.coerceIn(0, 255) shl 8) or
            (toB.coerceIn(0, 255) shl 16)
  }

  companion object {

    fun fromBitmap(bitmap: Bitmap): Lut? {
      try {
        val dimension: Int
        dimension =
            if (bitmap.width == 256 && bitmap.height == 16) {
              16
            } else if (bitmap.width == 1024 && bitmap.height == 32) {
              32
            } else {
              throw Exception("LUT.fromBitmap: bitmap is an unsupported size!")
            }
        val lut = Lut(dimension)
        bitmap.getPixels(lut.table, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        // Swap channels so that it's format is BPP_32_ABGR8
        for (i in lut.table.indices) {
          val pixel = lut.table[i]
          val r = Color.red(pixel)
          val g = Color.green(pixel)
          val b = Color.blue(pixel)
          val a = Color.alpha(pixel)
          lut.table[i] = (a shl 24) or (b shl 16) or (g shl 8) or r
        }

        return lut
      } catch (e: IOException) {
        println("Error reading image file: ${e.message}")
      } catch (e: Exception) {
        println("Error creating LUT: ${e.message}")
      }
      return null
    }

    /** Returns a LUT from RGB scale factors. */
    fun fromScale(scale: Vector3): Lut {
      val lut = Lut()
      for (r in 0..15) {
        for (g in 0..15) {
          for (b in 0..15) {
            lut.setMapping(r, g, b, (scale.x * (r * 16 + r)).toInt(), (scale.y * (g * 16 + g)).toInt(), (scale.z * (b * 16 + b)).toInt())
          }
        }
      }
      return lut
    }
  }
}
