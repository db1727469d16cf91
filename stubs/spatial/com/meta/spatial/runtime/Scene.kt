// Stand-in for the Meta Spatial SDK's runtime scene (com.meta.spatial.runtime), which the
// registries here do not serve: the scene records its reference space, passthrough, LUT and the
// sounds played; scene objects stand for panels shown as views in the activity's window.
package com.meta.spatial.runtime

import android.os.Looper
import android.view.Surface
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Lut

enum class ReferenceSpace {
  LOCAL_FLOOR
}

/** The device's spatial services (audio, haptics); it records the haptic pulses played. */
class SpatialInterface {
  val hapticPulses: MutableList<Entity> = java.util.Collections.synchronizedList(ArrayList())
}

class Scene {
  val spatialInterface = SpatialInterface()
  var referenceSpace: ReferenceSpace? = null
    private set
  var passthroughEnabled = false
    private set
  var passthroughLut: Lut? = null
    private set
  /** Every sound played: asset, entity and volume. */
  val soundsPlayed: MutableList<Triple<SceneAudioAsset, Entity, Float>> = ArrayList()
  /** The panels in the scene, oldest first. */
  val panelSceneObjects: MutableList<PanelSceneObject> = java.util.concurrent.CopyOnWriteArrayList()

  fun setReferenceSpace(space: ReferenceSpace) {
    referenceSpace = space
  }

  fun enablePassthrough(enabled: Boolean) {
    passthroughEnabled = enabled
  }

  fun setPassthroughLUT(lut: Lut?) {
    passthroughLut = lut
  }

  fun playSound(asset: SceneAudioAsset, entity: Entity, volume: Float) {
    soundsPlayed.add(Triple(asset, entity, volume))
  }
}

/** An audio asset loaded from the app's assets; a missing file loads as null. */
class SceneAudioAsset private constructor(val path: String, val handle: Long) {
  val canBeSpatialized = true
  var destroyed = false
    private set

  fun destroy() {
    destroyed = true
  }

  companion object {
    private var spatialInterface: SpatialInterface? = null
    private var nextHandle = 1L
    /** Where assets are read; the running activity sets it. */
    internal var assets: android.content.res.AssetManager? = null

    fun setSpatialInterface(spatialInterface: SpatialInterface) {
      this.spatialInterface = spatialInterface
    }

    @Synchronized
    fun loadLocalFile(path: String): SceneAudioAsset? {
      val exists = try {
        assets?.open(path)?.close() != null
      } catch (e: java.io.IOException) {
        false
      }
      return if (exists) SceneAudioAsset(path, nextHandle++) else null
    }
  }
}

open class SceneObject

/** A panel of [entity] in the scene: here, [view] in the activity's window. */
class PanelSceneObject(val entity: Entity, val view: View) : SceneObject() {
  fun setIsVisible(visible: Boolean) {
    val show = Runnable { view.visibility = if (visible) View.VISIBLE else View.GONE }
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else view.post(show)
  }

  /** The panel's render surface; views draw into the window here, so there is none. */
  fun surface(): Surface? = null
}
