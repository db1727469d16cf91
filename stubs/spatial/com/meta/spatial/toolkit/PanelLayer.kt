// Stand-in for the Meta Spatial SDK's panel rendering (com.meta.spatial.toolkit), which the
// registries here do not serve. Panels are shown as ordinary views in the activity's window: a
// panel's view is sized from its settings (quad metres times dp per metre) and drawn where its pose
// puts it in the sight of a viewer seated at the origin, eyes 1 m above the floor, looking along +z
// with a 90-degree field of view (the window's width); TransformParent nests poses, Scale scales.
// createPanelEntity and fromGLB are the SDK's entity extensions; PanelCreationSystem is the system
// that removes an entity's panel.
@file:JvmName("EntityExtensionsKt")

package com.meta.spatial.toolkit

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityOwner
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject

/** Creates the entity of panel [registrationId] with its pose and components. */
fun Entity.Companion.createPanelEntity(
    registrationId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity {
  val activity = checkNotNull(AppSystemActivity.running) { "no spatial activity is running" }
  return activity.panelLayer.createPanel(registrationId, arrayOf(transform, *components))
}

/** Creates an entity showing the model of [mesh] (models are not drawn here). */
fun Entity.Companion.fromGLB(mesh: Mesh, vararg components: ComponentBase): Entity =
    Entity.create(mesh, *components)

/** The activity's panel system: [delete] removes the panel of an entity, which itself stays. */
class PanelCreationSystem internal constructor(private val layer: PanelLayer) : SystemBase() {
  fun delete(entity: Entity) = layer.destroyed(entity)
}

internal class PanelLayer(private val activity: AppSystemActivity) : EntityOwner {
  val root = FrameLayout(activity).apply { setBackgroundColor(Color.rgb(40, 40, 44)) }
  private val panels = LinkedHashMap<Entity, Panel>()

  init {
    root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> panels.forEach { (e, p) -> place(e, p) } }
  }

  private class Panel(val sceneObject: PanelSceneObject, val settings: UIPanelSettings)

  fun createPanel(registrationId: Int, components: Array<ComponentBase>): Entity {
    val registration =
        activity.panelRegistrations[registrationId]
            ?: throw IllegalArgumentException("no panel registered with id $registrationId")
    val entity = Entity.create(*components)
    val view: View
    val attach: (PanelSceneObject) -> Unit
    when (registration) {
      is ViewPanelRegistration -> {
        view = registration.viewCreator(entity, activity)
        attach = { registration.panelCreator(view, it, entity) }
      }
      is ActivityPanelRegistration -> {
        val activityClass = registration.activityClass(entity)
        // The panel hosts an activity of this app: it must be declared, as on the device.
        activity.packageManager.getActivityInfo(ComponentName(activity, activityClass), 0)
        activity.startActivity(Intent(activity, activityClass))
        view = labelledFrame(activityClass.simpleName)
        attach = { registration.panelCreator(it, entity) }
      }
      else -> throw IllegalArgumentException("unknown registration $registration")
    }
    val settings = registration.settingsCreator(entity) as UIPanelSettings
    val panel = Panel(PanelSceneObject(entity, view), settings)
    view.visibility = View.GONE
    root.addView(view, FrameLayout.LayoutParams(px(settings.shape.width, settings), px(settings.shape.height, settings), Gravity.CENTER))
    panels[entity] = panel
    activity.scene.panelSceneObjects.add(panel.sceneObject)
    entity.owner = this
    place(entity, panel)
    // The panel's scene object arrives after the entity.
    root.post {
      if (panels[entity] === panel) {
        view.visibility = View.VISIBLE
        attach(panel.sceneObject)
      }
    }
    return entity
  }

  override fun componentChanged(entity: Entity, component: ComponentBase) {
    if (component is Transform || component is Scale || component is TransformParent) {
      root.post { panels.forEach { (e, p) -> place(e, p) } }
    }
  }

  override fun destroyed(entity: Entity) {
    val panel = panels.remove(entity) ?: return
    activity.scene.panelSceneObjects.remove(panel.sceneObject)
    root.post { root.removeView(panel.sceneObject.view) }
  }

  private fun place(entity: Entity, panel: Panel) {
    val pose = worldPose(entity) ?: return
    val focal = root.width / 2f
    if (focal <= 0f || pose.t.z < NEAREST_METERS) return
    val view = panel.sceneObject.view
    val perMeter = focal / pose.t.z
    view.translationX = pose.t.x * perMeter
    view.translationY = -(pose.t.y - EYE_HEIGHT_METERS) * perMeter
    val scale = (entity.getComponentFromKClass(Scale::class) as Scale?)?.scale
    val viewScale = perMeter / px(1f, panel.settings)
    view.scaleX = (scale?.x ?: 1f) * viewScale
    view.scaleY = (scale?.y ?: 1f) * viewScale
  }

  private fun worldPose(entity: Entity, depth: Int = 0): Pose? {
    val local = (entity.getComponentFromKClass(Transform::class) as Transform?)?.transform ?: return null
    val parent = entity.getComponentFromKClass(TransformParent::class) as TransformParent?
    if (parent == null || depth > 8) return local
    val base = worldPose(parent.entity, depth + 1) ?: return local
    return Pose(base.t + base.q * local.t, base.q * local.q)
  }

  private fun labelledFrame(label: String): View =
      FrameLayout(activity).apply {
        setBackgroundColor(Color.rgb(12, 12, 12))
        addView(
            TextView(activity).apply {
              text = label
              setTextColor(Color.WHITE)
              gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      }

  private fun px(meters: Float, settings: UIPanelSettings): Int =
      (meters * settings.display.dpPerMeter * activity.resources.displayMetrics.density).toInt()

  private companion object {
    const val EYE_HEIGHT_METERS = 1.0f
    const val NEAREST_METERS = 0.1f
  }
}
