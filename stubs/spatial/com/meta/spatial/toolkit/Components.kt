// Stand-in for the Meta Spatial SDK's toolkit components (com.meta.spatial.toolkit), which the
// registries here do not serve: pose, parent, scale, mesh, name, GLXF document and the controller
// marker.
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/** The entity's pose, relative to its TransformParent when it has one. */
class Transform(var transform: Pose) : ComponentBase()

class TransformParent(var entity: Entity) : ComponentBase()

class Scale(var scale: Vector3) : ComponentBase()

enum class MeshCollision {
  NoCollision,
}

/** A model loaded from [mesh]. */
class Mesh(var mesh: Uri, var collision: MeshCollision = MeshCollision.NoCollision) : ComponentBase()

class Named(var name: String? = null) : ComponentBase()

/** A GLXF document loaded into the entity from [uri]. */
class GLXF(var uri: Uri) : ComponentBase()

/** Marks an input entity that is a controller (not a hand). */
class Controller : ComponentBase()
