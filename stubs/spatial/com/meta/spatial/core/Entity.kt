// Stand-in for the Meta Spatial SDK's entities and components (com.meta.spatial.core), which the
// registries here do not serve: the data model keeps every entity's components by entity id and
// component type id (ids given out by the component manager in order of first use); pools lend
// component instances to read an entity's data into; the scene an entity belongs to hears of
// component changes and of its destruction; EntityContext gives the component manager and the
// running activity's systems.
package com.meta.spatial.core

import com.meta.spatial.toolkit.AppSystemActivity
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

/** A component's data; subclasses are the component types. */
abstract class ComponentBase {
  /** The pool this instance was borrowed from, until it is recycled. */
  internal var pool: ComponentPool<*>? = null

  /** Gives a borrowed instance back to its pool; an instance made by its constructor is left alone. */
  fun recycle() {
    val from = pool ?: return
    pool = null
    from.giveBack(this)
  }
}

class Entity internal constructor(val id: Long) {
  /** The owner told of component changes and destruction (a scene's panel layer). */
  internal var owner: EntityOwner? = null

  val dataModel: DataModel
    get() = DataModel.scene

  fun setComponent(component: ComponentBase): Entity {
    dataModel.write(id, EntityContext.componentManager.typeID(component::class), component)
    owner?.componentChanged(this, component)
    return this
  }

  @JvmName("getComponentFromKClass\$xplat_aether_libs_aether_CoreAndRuntimeForAAR")
  fun getComponentFromKClass(kClass: KClass<out ComponentBase>): ComponentBase? =
      dataModel.read(id, EntityContext.componentManager.typeID(kClass))

  inline fun <reified T : ComponentBase> getComponent(): T = getComponentFromKClass(T::class) as T

  /** Copies this entity's component of type [typeId] into [component]; null when it has none. */
  fun tryReadIntoComponent(component: ComponentBase, typeId: Int): ComponentBase? {
    val stored = dataModel.read(id, typeId) ?: return null
    var type: Class<*>? = stored.javaClass
    while (type != null && type != ComponentBase::class.java) {
      for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers)) continue
        field.isAccessible = true
        field.set(component, field.get(stored))
      }
      type = type.superclass
    }
    return component
  }

  fun destroy() {
    dataModel.removeAll(id)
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

  inline fun <reified T : SystemBase> findSystem(): T? = tryFindSystem(T::class)
}

/** The components of every entity, by entity id and component type id, and the component pools. */
class DataModel internal constructor() {
  private val components = HashMap<Long, HashMap<Int, ComponentBase>>()
  private val pools = HashMap<KClass<*>, ComponentPool<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : ComponentBase> getOrCreatePool(kClass: KClass<T>): ComponentPool<T> =
      synchronized(pools) { pools.getOrPut(kClass) { ComponentPool(kClass) } as ComponentPool<T> }

  /** True when entity [entityId] has a component of type [typeId]. */
  fun hasKey(entityId: Long, typeId: Int): Boolean = read(entityId, typeId) != null

  internal fun read(entityId: Long, typeId: Int): ComponentBase? =
      synchronized(components) { components[entityId]?.get(typeId) }

  internal fun write(entityId: Long, typeId: Int, component: ComponentBase) {
    synchronized(components) { components.getOrPut(entityId) { HashMap() }[typeId] = component }
  }

  internal fun remove(entityId: Long, typeId: Int) {
    synchronized(components) { components[entityId]?.remove(typeId) }
  }

  internal fun removeAll(entityId: Long) {
    synchronized(components) { components.remove(entityId) }
  }

  internal companion object {
    val scene = DataModel()
  }
}

/** Instances of one component type, lent out to read an entity's data into and given back by recycle. */
class ComponentPool<T : ComponentBase> internal constructor(private val kClass: KClass<T>) {
  private val free = ArrayDeque<T>()

  /** An instance to read entity [entityId]'s component into: a recycled one, or a new one. */
  fun borrow(entityId: Long): T {
    val instance = synchronized(free) { free.removeLastOrNull() } ?: kClass.java.getDeclaredConstructor().newInstance()
    instance.pool = this
    return instance
  }

  internal fun giveBack(component: ComponentBase) {
    synchronized(free) { free.addLast(kClass.java.cast(component)) }
  }
}

/** Gives out the type id of each component class, in order of first use. */
class ComponentManager internal constructor() {
  private val ids = HashMap<KClass<*>, Int>()

  fun typeID(kClass: KClass<out ComponentBase>): Int = synchronized(ids) { ids.getOrPut(kClass) { ids.size + 1 } }
}

/** The component manager, and the systems of the running spatial activity (null when none runs). */
object EntityContext {
  internal val componentManager = ComponentManager()

  fun getComponentManager(): ComponentManager? = componentManager

  fun getSystemManager(): SystemManager? = AppSystemActivity.running?.systemManager
}
