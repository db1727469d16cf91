/*
 * Checks a colour lookup table built three ways: by setting single mappings, by scaling each
 * channel, and by reading a bitmap strip. Each is checked against its packed ABGR entries, and
 * each input it refuses is checked too.
 */
package com.meta.spatial.core

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LutTest {
  @Test
  fun mapsEntriesScalesAndReadsBitmaps() {
    val lut = Lut(16)
    lut.setMapping(1, 2, 3, 10, 20, 30)
    // Index b * 256 + g * 16 + r holds ABGR.
    assertEquals(0xFF1E140A.toInt(), lut.table[3 * 256 + 2 * 16 + 1])
    assertThrows(Exception::class.java) { lut.setMapping(16, 0, 0, 0, 0, 0) }
    assertThrows(AssertionError::class.java) { Lut(8) }

    val scaled = Lut.fromScale(Vector3(1f, 0.5f, 0f))
    // Entry 4095 is r = g = b = 15, the last of 16 cubed entries. Scales 1, 0.5 and 0 turn that
    // full channel value into 255, 127 and 0.
    assertEquals(0xFF007FFF.toInt(), scaled.table[4095])
    assertEquals(0xFF000000.toInt(), scaled.table[0])
    // A scale above 1 saturates the channel and leaves its neighbours alone.
    assertEquals(0xFF0000FF.toInt(), Lut.fromScale(Vector3(2f, 1f, 1f)).table[15])

    val bitmap = Bitmap.createBitmap(1024, 32, Bitmap.Config.ARGB_8888)
    bitmap.setPixel(5, 1, Color.rgb(1, 2, 3))
    val read = Lut.fromBitmap(bitmap)!!
    assertEquals(32, read.dimension)
    // Pixel (5, 1) of the 1024-wide strip lands at entry 1024 + 5, and its RGB bytes come back in
    // reversed ABGR order.
    assertEquals(0xFF030201.toInt(), read.table[1024 + 5])
    assertNull(Lut.fromBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
  }
}
