// Stand-in for the Meta Spatial SDK's SpatialIdRegistry (com.meta.spatial.core), which the
// registries here do not serve: holds the component and attribute ids installed from
// spatial_ids.json.
package com.meta.spatial.core

object SpatialIdRegistry {
  @Volatile private var components: Map<String, Int> = emptyMap()
  @Volatile private var attributes: Map<String, Int> = emptyMap()

  /** Replaces the installed ids. */
  fun install(components: Map<String, Int>, attributes: Map<String, Int>) {
    this.components = components.toMap()
    this.attributes = attributes.toMap()
  }

  fun componentId(name: String): Int? = components[name]

  fun attributeId(name: String): Int? = attributes[name]
}
