// Stand-in for the Meta Spatial SDK's GLXF support (com.meta.spatial.toolkit), which the registries
// here do not serve: the node graph types, the document info, reading a document, asset and
// transform parsing from the document's JSON, the entity manager that makes node entities and
// deletes them (with the documents nested in them), and the mesh manager.
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** An entry of a document's "assets"; its uri is resolved against the document's. */
data class GLXFAsset(val uri: Uri) {
  companion object {
    private val NULL = GLXFAsset(Uri.EMPTY)

    /** The asset of a node that names none. */
    fun nullGLXFAsset(): GLXFAsset = NULL
  }
}

sealed class GLXFNode(val entity: Entity, var transform: Transform, var name: String?, var asset: GLXFAsset)

/** A node with "children": their indices in the document and their nodes in the listed order. */
class GLXFInternalNode(entity: Entity, transform: Transform, name: String?, asset: GLXFAsset) :
    GLXFNode(entity, transform, name, asset) {
  /** False once the node was found among another node's children. */
  var root = true
  val childrenIndices: MutableSet<Int> = LinkedHashSet()
  var children: MutableList<GLXFNode> = mutableListOf()
}

class GLXFLeafNode(entity: Entity, transform: Transform, name: String?, asset: GLXFAsset) :
    GLXFNode(entity, transform, name, asset)

enum class GLXFReloadType {
  DELETE_AND_RECREATE_ENTITIES,
  KEEP_EXISTING_ENTITIES,
}

/** A loaded document: its nodes (in document order) and the lookups by entity, name and entity_id. */
class GLXFInfo(
    val uri: Uri,
    val rootEntity: Entity,
    val keyName: String?,
    val overrideCreateEntity: (JSONObject?) -> Entity,
    var onLoaded: (GLXFInfo) -> Unit = {},
    var assets: List<GLXFAsset> = emptyList(),
    var nodes: MutableList<GLXFNode> = mutableListOf(),
    val nodeMap: MutableMap<Entity, GLXFNode> = mutableMapOf(),
    val nodesByName: MutableMap<String, GLXFNode> = mutableMapOf(),
    val entityIdToEntityMap: MutableMap<String, Entity> = mutableMapOf(),
)

/** Reads a document's JSON from a file, apk, asset or pak URI. */
class GLXFFileLoader(private val context: Context) {
  fun loadGLXFContent(uri: Uri): JSONObject =
      JSONObject(PakManager.openInputStream(context, uri).use { it.readBytes().decodeToString() })
}

object GLXFManager {
  fun isSupportedGLXFExtension(path: String?): Boolean = path?.endsWith(".glxf", ignoreCase = true) == true
}

object GLXFManagerAssetUtils {
  /** Throws when [index] is given and is not an index of the [count] assets. */
  fun verifyAssetProperty(index: Int?, count: Int) {
    if (index != null && index !in 0 until count) {
      throw IllegalArgumentException("asset index $index is outside the $count assets")
    }
  }

  /** The assets' "uri"s, relative ones resolved against the directory of [baseUri]. */
  fun parseAssets(assetsJson: JSONArray, baseUri: Uri): List<GLXFAsset> =
      (0 until assetsJson.length()).map { GLXFAsset(resolve(baseUri, assetsJson.getJSONObject(it).getString("uri"))) }

  /** The indices whose asset differs between the two lists (or exists in one only). */
  fun getChangedAssetsSet(oldAssets: List<GLXFAsset>, newAssets: List<GLXFAsset>): Set<Int> =
      (0 until maxOf(oldAssets.size, newAssets.size)).filter { oldAssets.getOrNull(it) != newAssets.getOrNull(it) }.toSet()

  /** A nested document's GLXF component for a GLXF asset, a Mesh for any other. */
  fun getComponentFromGLXFAsset(asset: GLXFAsset): ComponentBase =
      if (GLXFManager.isSupportedGLXFExtension(asset.uri.path)) GLXF(asset.uri) else Mesh(asset.uri)

  private fun resolve(base: Uri, reference: String): Uri {
    if (Uri.parse(reference).scheme != null) return Uri.parse(reference)
    val basePath = base.path.orEmpty()
    val path =
        if (reference.startsWith("/") || '/' !in basePath) reference
        else basePath.substringBeforeLast('/') + "/" + reference
    return base.buildUpon().path(path).query(null).fragment(null).build()
  }
}

object GLXFManagerTransformUtils {
  /** The node's pose: "translation" and "rotation" (x, y, z, w), or the pose part of its column-major "matrix". */
  fun createGLXFNodeTransform(obj: JSONObject): Transform {
    val matrix = obj.optJSONArray("matrix")
    if (matrix != null) {
      val m = FloatArray(16) { matrix.getDouble(it).toFloat() }
      val s = scaleOf(obj)
      return Transform(Pose(Vector3(m[12], m[13], m[14]), rotationOf(m, s)))
    }
    val t = obj.optJSONArray("translation")
    val r = obj.optJSONArray("rotation")
    return Transform(
        Pose(
            if (t == null) Vector3(0f, 0f, 0f) else Vector3(f(t, 0), f(t, 1), f(t, 2)),
            if (r == null) Quaternion() else Quaternion(f(r, 3), f(r, 0), f(r, 1), f(r, 2)),
        ))
  }

  /** Sets the node's pose and scale from the reloaded JSON, on the node and its entity. */
  fun reloadGLXFNodeTransformOnNode(node: GLXFNode, obj: JSONObject) {
    node.transform = createGLXFNodeTransform(obj)
    node.entity.setComponent(node.transform)
    node.entity.setComponent(Scale(scaleOf(obj)))
  }

  /** Moves [child] under [root] if its parent is still [oldParent]. */
  fun resetTransformParent(child: Entity, oldParent: Entity, root: Entity) {
    val parent = child.getComponentFromKClass(TransformParent::class) as TransformParent?
    if (parent?.entity == oldParent) {
      child.setComponent(TransformParent(root))
    }
  }

  /** The node's "scale", or the column lengths of its "matrix"; 1 when it has neither. */
  internal fun scaleOf(obj: JSONObject): Vector3 {
    val matrix = obj.optJSONArray("matrix")
    if (matrix != null) {
      fun column(c: Int) = sqrt((0..2).sumOf { matrix.getDouble(c * 4 + it).let { v -> v * v } }).toFloat()
      return Vector3(column(0), column(1), column(2))
    }
    val s = obj.optJSONArray("scale") ?: return Vector3(1f, 1f, 1f)
    return Vector3(f(s, 0), f(s, 1), f(s, 2))
  }

  private fun f(array: JSONArray, i: Int) = array.getDouble(i).toFloat()

  /** The rotation of a column-major matrix whose columns are scaled by [s]. */
  private fun rotationOf(m: FloatArray, s: Vector3): Quaternion {
    fun r(row: Int, col: Int) = m[col * 4 + row] / floatArrayOf(s.x, s.y, s.z)[col]
    val trace = r(0, 0) + r(1, 1) + r(2, 2)
    return when {
      trace > 0f -> {
        val k = sqrt(trace + 1f) * 2f
        Quaternion(k / 4f, (r(2, 1) - r(1, 2)) / k, (r(0, 2) - r(2, 0)) / k, (r(1, 0) - r(0, 1)) / k)
      }
      r(0, 0) > r(1, 1) && r(0, 0) > r(2, 2) -> {
        val k = sqrt(1f + r(0, 0) - r(1, 1) - r(2, 2)) * 2f
        Quaternion((r(2, 1) - r(1, 2)) / k, k / 4f, (r(0, 1) + r(1, 0)) / k, (r(0, 2) + r(2, 0)) / k)
      }
      r(1, 1) > r(2, 2) -> {
        val k = sqrt(1f + r(1, 1) - r(0, 0) - r(2, 2)) * 2f
        Quaternion((r(0, 2) - r(2, 0)) / k, (r(0, 1) + r(1, 0)) / k, k / 4f, (r(1, 2) + r(2, 1)) / k)
      }
      else -> {
        val k = sqrt(1f + r(2, 2) - r(0, 0) - r(1, 1)) * 2f
        Quaternion((r(1, 0) - r(0, 1)) / k, (r(0, 2) + r(2, 0)) / k, (r(1, 2) + r(2, 1)) / k, k / 4f)
      }
    }
  }
}

/** Makes the entities of a document's nodes and deletes them; it knows each one's document root. */
class GLXFEntityManager {
  private val documentRoots = LinkedHashMap<Entity, Entity>()

  /**
   * Resolves attribute references to "entity_id"s. The stand-in builds no component with an entity
   * attribute from node JSON (only name, pose, scale, parent and asset), so none is left to resolve.
   */
  fun setupEntityAttributeReferences(entityIdToEntityMap: Map<String, Entity>) {}

  /**
   * The node's entity (from [overrideCreateEntity]) under [parent], with its pose, scale, name and
   * asset (a Mesh, or the GLXF component of a nested document). The assets are already resolved
   * against the document's URI, so those of a document from the pak [parentPakName] name that pak.
   */
  fun createEntityWithComponents(
      obj: JSONObject,
      parent: Entity,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      overrideCreateEntity: (JSONObject) -> Entity,
      parentPakName: String?,
  ): Entity {
    val assetIndex = if (obj.has("asset")) obj.getInt("asset") else null
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
    val entity = overrideCreateEntity(obj)
    entity.setComponent(TransformParent(parent))
    entity.setComponent(GLXFManagerTransformUtils.createGLXFNodeTransform(obj))
    entity.setComponent(Scale(GLXFManagerTransformUtils.scaleOf(obj)))
    obj.optString("name", null)?.let { entity.setComponent(Named(it)) }
    if (assetIndex != null) {
      entity.setComponent(GLXFManagerAssetUtils.getComponentFromGLXFAsset(assets[assetIndex]))
    }
    synchronized(documentRoots) { documentRoots[entity] = rootEntity }
    return entity
  }

  /** Deletes [entity] with every entity of the documents loaded into it. */
  fun deleteGLXFEntity(entity: Entity, onComplete: (() -> Unit)? = null) {
    removeGLXFInfoFromEntity(entity, mutableSetOf())
    synchronized(documentRoots) { documentRoots.remove(entity) }
    entity.destroy()
    onComplete?.invoke()
  }

  /** Deletes the entities of the document loaded into [entity] (and of those nested in them) and its GLXF component. */
  fun removeGLXFInfoFromEntity(entity: Entity, visited: MutableSet<Entity>) {
    if (!visited.add(entity)) return
    val members = synchronized(documentRoots) { documentRoots.filterValues { it == entity }.keys.toList() }
    for (member in members) {
      removeGLXFInfoFromEntity(member, visited)
      synchronized(documentRoots) { documentRoots.remove(member) }
      member.destroy()
    }
    entity.dataModel.remove(entity.id, EntityContext.componentManager.typeID(GLXF::class))
  }
}

/** The scene's meshes: deleting an entity's mesh takes its Mesh component away. */
class MeshManager {
  fun deleteMeshForEntity(entity: Entity) {
    entity.dataModel.remove(entity.id, EntityContext.componentManager.typeID(Mesh::class))
  }
}
