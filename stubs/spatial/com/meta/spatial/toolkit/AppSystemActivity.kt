// Stand-in for the Meta Spatial SDK's activity base (com.meta.spatial.toolkit.AppSystemActivity),
// which the registries here do not serve. It runs the lifecycle the app relies on: features and
// panels are registered from onCreate, onSceneReady follows once the scene is up, onSceneTick runs
// every frame on the main looper while the activity is resumed. The renderer's part is played by
// the activity's window: each panel is an ordinary view in it (see PanelLayer), and its panel system
// is among the activity's systems.
package com.meta.spatial.toolkit

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemManager
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset

abstract class AppSystemActivity : Activity() {
  val scene = Scene()
  val systemManager = SystemManager()
  private val registrations = LinkedHashMap<Int, PanelRegistration>()
  val panelRegistrations: Map<Int, PanelRegistration>
    get() = registrations

  internal lateinit var panelLayer: PanelLayer
  private val handler = Handler(Looper.getMainLooper())
  private var sceneIsReady = false
  private var resumed = false
  private var ticking = false
  private val tick =
      object : Runnable {
        override fun run() {
          if (!ticking) return
          onSceneTick()
          handler.postDelayed(this, FRAME_MILLIS)
        }
      }

  open fun registerFeatures(): List<SpatialFeature> = emptyList()

  open fun registerPanels(): List<PanelRegistration> = emptyList()

  open fun onSceneReady() {}

  open fun onSceneTick() {}

  /** The user (or the system) recentred the view. */
  open fun onRecenter(isUserInitiated: Boolean) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    running = this
    SceneAudioAsset.assets = assets
    panelLayer = PanelLayer(this)
    setContentView(panelLayer.root)
    systemManager.register(PanelCreationSystem(panelLayer))
    registerFeatures().forEach { feature -> feature.systems().forEach(systemManager::register) }
    registerPanels().forEach { registrations[it.registrationId] = it }
    // The scene comes up after onCreate has returned.
    handler.post {
      if (!isFinishing && !isDestroyed) {
        sceneIsReady = true
        onSceneReady()
        startTicking()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    startTicking()
  }

  override fun onPause() {
    resumed = false
    stopTicking()
    super.onPause()
  }

  override fun onDestroy() {
    stopTicking()
    if (running === this) running = null
    super.onDestroy()
  }

  private fun startTicking() {
    if (ticking || !resumed || !sceneIsReady || isFinishing || isDestroyed) return
    ticking = true
    handler.postDelayed(tick, FRAME_MILLIS)
  }

  private fun stopTicking() {
    ticking = false
    handler.removeCallbacks(tick)
  }

  internal companion object {
    const val FRAME_MILLIS = 16L
    /** The activity whose scene new panels join. */
    var running: AppSystemActivity? = null
  }
}
