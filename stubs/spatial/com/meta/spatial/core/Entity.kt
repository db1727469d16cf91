// Stand-in for the Meta Spatial SDK's entities and components (com.meta.spatial.core), which the
// registries here do not serve: an entity keeps its components by class; the scene it belongs to
// hears of component changes and of its destruction.
package com.meta.spatial.core

import kotlin.reflect.KClass

/** A component's data; subclasses are the component types. */
abstract class ComponentBase

class Entity internal constructor(val id: Long) {
  private val components = LinkedHashMap<KClass<out ComponentBase>, ComponentBase>()
  /** The owner told of component changes and destruction (a scene's panel layer). */
  internal var owner: EntityOwner? = null

  fun setComponent(component: ComponentBase): Entity {
    synchronized(components) { components[component::class] = component }
    owner?.componentChanged(this, component)
    return this
  }

  @JvmName("getComponentFromKClass\$xplat_aether_libs_aether_CoreAndRuntimeForAAR")
  fun getComponentFromKClass(kClass: KClass<out ComponentBase>): ComponentBase? =
      synchronized(components) { components[kClass] }

  inline fun <reified T : ComponentBase> getComponent(): T = getComponentFromKClass(T::class) as T

  fun destroy() {
    synchronized(components) { components.clear() }
    owner?.destroyed(this)
    owner = null
  }

  companion object {
    private var nextId = 1L

    /** A new entity with [components]; the device makes its input entities (hands, controllers) so. */
    @JvmStatic
    @Synchronized
    fun create(vararg components: ComponentBase): Entity {
      val entity = Entity(nextId++)
      components.forEach { entity.setComponent(it) }
      return entity
    }
  }
}

internal interface EntityOwner {
  fun componentChanged(entity: Entity, component: ComponentBase)

  fun destroyed(entity: Entity)
}

/** A feature an activity registers; it brings the systems it runs. */
interface SpatialFeature {
  fun systems(): List<SystemBase> = emptyList()
}

abstract class SystemBase

class SystemManager {
  private val systems = ArrayList<SystemBase>()

  internal fun register(system: SystemBase) {
    systems.add(system)
  }

  fun <T : SystemBase> tryFindSystem(kClass: KClass<T>): T? =
      systems.firstOrNull { kClass.isInstance(it) }?.let { kClass.java.cast(it) }
}
