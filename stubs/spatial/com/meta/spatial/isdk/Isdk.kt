// Stand-in for the Meta Spatial SDK's Interaction SDK layer (com.meta.spatial.isdk), which the
// registries here do not serve: the input systems (a run delivers pointer events to the observers
// and grabs, drags and scrolls to the input listener and the grabbed panel, as the device would),
// and the grab, resize and handle components of movable panels.
package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.SpatialInterface
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform

/** Holds the listener that sees panel input first. */
class IsdkInputListenerSystem : SystemBase() {
  @Volatile
  var inputListener: InputListener? = null
    private set

  fun setInputListener(listener: InputListener) {
    inputListener = listener
  }

  /** The device's input path: [source] grabs the panel (or lets it go), as a grip press does. */
  fun deliverGrab(panel: PanelSceneObject, source: Entity, grabbed: Boolean) {
    val grabbable = panel.entity.getComponentFromKClass(IsdkGrabbable::class) as IsdkGrabbable?
    if (grabbable != null && grabbable.enabled) {
      grabbable.grabState = if (grabbed) IsdkGrabState.Grabbed else IsdkGrabState.NotGrabbed
    }
    val type = if (grabbed) PointerEventType.Select else PointerEventType.Unselect
    inputListener?.onInput(panel, HitInfo(), source, type.id, SemanticType.Grab.id, System.nanoTime())
  }

  /** The device's input path: a grabbed [panel] follows the hand that holds it to [pose]. */
  fun deliverDrag(panel: PanelSceneObject, pose: Pose) {
    val grabbable = panel.entity.getComponentFromKClass(IsdkGrabbable::class) as IsdkGrabbable?
    if (grabbable?.grabState == IsdkGrabState.Grabbed) panel.entity.setComponent(Transform(pose))
  }

  /** The device's input path: [source]'s thumbstick moves by [delta] while it points at [panel]. */
  fun deliverScroll(panel: PanelSceneObject, source: Entity, delta: Vector2) {
    inputListener?.onPointerEvent(panel, HitInfo(), PointerEventType.Hover.id, source, delta, SemanticType.Scroll.id)
  }
}

enum class InteractionEventSourceBehavior {
  FAR_FIELD_HOVER_SIGNAL_ACTUATE,
}

/** Reports every pointer event to its observers. */
class IsdkSystem : SystemBase() {
  private val observers = java.util.concurrent.CopyOnWriteArrayList<(PointerEvent) -> Unit>()

  fun registerObserver(observer: (PointerEvent) -> Unit) {
    observers.add(observer)
  }

  fun unregisterObserver(observer: (PointerEvent) -> Unit) {
    observers.remove(observer)
  }

  /** A controller's ray hovers and actuates from afar; a hand's pinch is not classified here. */
  fun getInteractionEventSourceBehavior(event: PointerEvent): InteractionEventSourceBehavior? =
      if (event.source.getComponentFromKClass(Controller::class) != null)
          InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE
      else null

  /** The device's input path: hands [event] to every observer. */
  fun deliver(event: PointerEvent) {
    observers.forEach { it(event) }
  }
}

enum class IsdkGrabState {
  Grabbed,
  NotGrabbed,
}

class IsdkGrabbable(var enabled: Boolean) : ComponentBase() {
  var grabState = IsdkGrabState.NotGrabbed
}

/** Edge and corner grab handles of a panel, with their hit sizes and colour. */
class IsdkPanelGrabHandle(val edgeSize: Vector4?, val cornerSize: Vector4?) : ComponentBase() {
  constructor() : this(null, null)

  var color: Vector4? = null
}

enum class ResizeMode {
  Simple,
}

enum class ResizeCornerState {
  NONE,
}

class IsdkPanelResize(
    var enabled: Boolean,
    val mode: ResizeMode,
    val minSize: Vector2,
    val maxSize: Vector2,
    val keepAspectRatio: Boolean,
) : ComponentBase() {
  var activeResizeCorner = ResizeCornerState.NONE
}

object IsdkPanelHandleHaptics {
  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, source: Entity) {
    spatialInterface.hapticPulses.add(source)
  }
}
