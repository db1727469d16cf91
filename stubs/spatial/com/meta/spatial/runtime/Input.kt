// Stand-in for the Meta Spatial SDK's input types (com.meta.spatial.runtime), which the registries
// here do not serve: pointer events as the device reports them and the listener that sees panel
// input first.
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

enum class PointerEventType(val id: Int) {
  Select(1),
  Unselect(2),
  Cancel(3),
  Hover(4),
}

enum class SemanticType(val id: Int) {
  Grab(1),
  Scroll(2),
}

/** Where a ray met a scene object. */
class HitInfo

/** One pointer event: its type and semantic ids, the input entity and any scroll delta. */
class PointerEvent(val type: Int, val semanticType: Int, val source: Entity, val scrollInfo: Vector2?)

/** Sees input on scene objects before the panels; onInput returning true consumes the event. */
interface InputListener {
  fun onInput(
      sceneObject: SceneObject,
      hitInfo: HitInfo,
      source: Entity,
      eventType: Int,
      semantic: Int,
      nanoseconds: Long,
  ): Boolean

  fun onPointerEvent(
      sceneObject: SceneObject,
      hitInfo: HitInfo,
      eventType: Int,
      source: Entity,
      delta: Vector2,
      semantic: Int,
  )

  fun stopInput(sceneObject: SceneObject, source: Entity, nanoseconds: Long)
}
