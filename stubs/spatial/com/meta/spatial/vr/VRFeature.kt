// Stand-in for the Meta Spatial SDK's VR feature (com.meta.spatial.vr), which the registries here
// do not serve: it brings the headset's input systems (Interaction SDK) and locomotion.
package com.meta.spatial.vr

import android.app.Activity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.IsdkInputListenerSystem
import com.meta.spatial.isdk.IsdkSystem

enum class LocomotionControls {
  Right,
}

enum class VrInputSystemType {
  INTERACTION_SDK,
}

class LocomotionSystem : SystemBase() {
  var locomotionEnabled = true
    private set

  fun enableLocomotion(enabled: Boolean) {
    locomotionEnabled = enabled
  }
}

class VRFeature(
    val activity: Activity,
    val locomotionControls: LocomotionControls,
    val locomotionEnabled: Boolean,
    val inputSystemType: VrInputSystemType,
) : SpatialFeature {
  override fun systems(): List<SystemBase> =
      listOf(IsdkInputListenerSystem(), IsdkSystem(), LocomotionSystem())
}
