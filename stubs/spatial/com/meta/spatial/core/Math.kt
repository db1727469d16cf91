// Stand-in for the Meta Spatial SDK's math types (com.meta.spatial.core), which the registries here
// do not serve: vectors, quaternions and poses with the members the app calls, doing the real math.
package com.meta.spatial.core

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Vector2(val x: Float, val y: Float)

data class Vector3(val x: Float, val y: Float, val z: Float) {
  operator fun plus(other: Vector3) = Vector3(x + other.x, y + other.y, z + other.z)

  operator fun minus(other: Vector3) = Vector3(x - other.x, y - other.y, z - other.z)
}

data class Vector4(val x: Float, val y: Float, val z: Float, val w: Float)

/** A rotation quaternion (w, x, y, z); the three-argument form takes Euler degrees. */
data class Quaternion(val w: Float, val x: Float, val y: Float, val z: Float) {
  constructor() : this(1f, 0f, 0f, 0f)

  /** Pitch about X, yaw about Y and roll about Z, in degrees, applied as yaw * pitch * roll. */
  constructor(
      pitch: Float,
      yaw: Float,
      roll: Float,
  ) : this(fromEuler(pitch, yaw, roll))

  private constructor(q: Quaternion) : this(q.w, q.x, q.y, q.z)

  fun norm(): Float = sqrt(w * w + x * x + y * y + z * z)

  fun normalize(): Quaternion {
    val n = norm()
    return if (n == 0f) Quaternion() else Quaternion(w / n, x / n, y / n, z / n)
  }

  fun inverse(): Quaternion {
    val n2 = w * w + x * x + y * y + z * z
    return if (n2 == 0f) Quaternion() else Quaternion(w / n2, -x / n2, -y / n2, -z / n2)
  }

  operator fun times(q: Quaternion) =
      Quaternion(
          w * q.w - x * q.x - y * q.y - z * q.z,
          w * q.x + x * q.w + y * q.z - z * q.y,
          w * q.y - x * q.z + y * q.w + z * q.x,
          w * q.z + x * q.y - y * q.x + z * q.w,
      )

  /** Rotates the vector by this (unit) quaternion. */
  operator fun times(v: Vector3): Vector3 {
    val r = this * Quaternion(0f, v.x, v.y, v.z) * inverse()
    return Vector3(r.x, r.y, r.z)
  }

  /** Euler degrees (pitch, yaw, roll) in the order the three-argument constructor takes them. */
  fun toEuler(): Vector3 {
    val q = normalize()
    val pitch = asin((2f * (q.w * q.x - q.y * q.z)).coerceIn(-1f, 1f))
    val yaw = atan2(2f * (q.x * q.z + q.w * q.y), 1f - 2f * (q.x * q.x + q.y * q.y))
    val roll = atan2(2f * (q.x * q.y + q.w * q.z), 1f - 2f * (q.x * q.x + q.z * q.z))
    return Vector3(Math.toDegrees(pitch.toDouble()).toFloat(), Math.toDegrees(yaw.toDouble()).toFloat(), Math.toDegrees(roll.toDouble()).toFloat())
  }

  /** True when the rotation from this to [other] is at most [degrees]. */
  fun isWithinAngleDegrees(other: Quaternion, degrees: Float): Boolean {
    val a = normalize()
    val b = other.normalize()
    val dot = abs(a.w * b.w + a.x * b.x + a.y * b.y + a.z * b.z).coerceAtMost(1f)
    return Math.toDegrees(2.0 * acos(dot.toDouble())) <= degrees
  }

  private companion object {
    fun fromEuler(pitch: Float, yaw: Float, roll: Float): Quaternion {
      fun half(degrees: Float) = Math.toRadians(degrees.toDouble()).toFloat() / 2f
      val p = half(pitch)
      val y = half(yaw)
      val r = half(roll)
      return Quaternion(cos(y), 0f, sin(y), 0f) *
          Quaternion(cos(p), sin(p), 0f, 0f) *
          Quaternion(cos(r), 0f, 0f, sin(r))
    }
  }
}

data class Pose(val t: Vector3, val q: Quaternion)
