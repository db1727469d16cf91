package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONArray
import org.json.JSONObject

// Factory/Builder chain that builds the GLXF Node graph (GLXFInternalNode, GLXFLeafNode, etc)
internal class GLXFNodeFactory(private val entityManager: GLXFEntityManager) {

  data class NodeParsingContext(
      val jsonArray: JSONArray,
      val uri: Uri,
      val assets: List<GLXFAsset>,
      val rootEntity: Entity,
      val nodeMap: MutableMap<Entity, GLXFNode>,
      val nodesByName: MutableMap<String, GLXFNode>,
      val entityIdToEntityMap: MutableMap<String, Entity>,
      val overrideCreateEntity: (JSONObject) -> Entity,
      val parentPakName: String? = null,
  )

  suspend fun parseNodes(
      jsonArray: JSONArray,
      uri: Uri,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      nodeMap: MutableMap<Entity, GLXFNode>,
      nodesByName: MutableMap<String, GLXFNode>,
      entityIdToEntityMap: MutableMap<String, Entity>,
      overrideCreateEntity: (JSONObject) -> Entity,
  ): List<GLXFNode> {
    /**
     * Only "pak" URIs pass their host down as the parent pak name; every other scheme gives null.
     */
    val parentPakName = if (uri.scheme == "pak") uri.host else null
    val parsingContext =
        NodeParsingContext(
            jsonArray,
            uri,
            assets,
            rootEntity,
            nodeMap,
            nodesByName,
            entityIdToEntityMap,
            overrideCreateEntity,
            parentPakName,
        )

    /**
     * One slot per JSON node, indexed as in the file, so a node inflated early as someone's child
     * can be found and reused when the loop reaches its own index.
     */
    val nodeList = MutableList<GLXFNode?>(jsonArray.length()) { null }
    for (nodeIndex in 0 until jsonArray.length()) {
      parseNode(nodeIndex, nodeList, parsingContext)
    }

    /**
     * Runs only after every node is inflated, so each "entity_id" is in the map before any
     * attribute reference is resolved against it.
     */
    entityManager.setupEntityAttributeReferences(entityIdToEntityMap)
    return makeGLXFListNonNullable(nodeList)
  }

  suspend fun parseNode(
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext,
  ) {
    // First, we parse all information in this GLXF node
    val node = inflateNode(parsingContext.rootEntity, nodeIndex, nodeList, parsingContext)
    parsingContext.nodeMap[node.entity] = node

    // Every node that has a defined name is recorded by that name.
    val entity = node.entity
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val id = componentManager.typeID(Named::class)
    val pool = entity.dataModel.getOrCreatePool(Named::class)
    val name = entity.tryReadIntoComponent(pool.borrow(entity.id), id) as Named?
    if (name != null) {
      val nodeName = name.name
      if (nodeName != null) {
        // A duplicate name replaces the earlier node in the map.
        parsingContext.nodesByName.put(nodeName, node)
        name.recycle()
      }
    }
  }

  private suspend fun inflateNode(
      parent: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext,
  ): GLXFNode {

    // If this node was already inflated, it is reused. It is attached to the given parent
    // unless that parent is the root Entity of the parsing context.
    val existingNode = nodeList[nodeIndex]
    if (existingNode != null) {
      // When the top-level loop reaches a node that was already inflated as a child, the parent
      // passed is the root, so the parent set during child inflation is kept.
      if (parent != parsingContext.rootEntity) {
        existingNode.entity.setComponent(TransformParent(parent))
      }
      return existingNode
    }

    // Inflate components from the JSON object
    val obj = parsingContext.jsonArray.getJSONObject(nodeIndex)
    // Runs before the entity is created, so an invalid node throws without leaving a half-built
    // entity.
    checkGLXFNodeIsValid(obj)
    val entity =
        entityManager.createEntityWithComponents(
            obj,
            parent,
            parsingContext.assets,
            parsingContext.rootEntity,
            parsingContext.overrideCreateEntity,
            parsingContext.parentPakName,
        )

    // If there is an entity reference defined, add it to the map so other entities can refer to it
    val entityId = obj.optJSONObject("extras")?.optJSONObject("meta_spatial")?.optString("entity_id")
    // An empty or absent id is not recorded; a duplicate id overwrites the earlier entity.
    if (!entityId.isNullOrEmpty()) {
      parsingContext.entityIdToEntityMap[entityId] = entity
    }

    // At this point, we may have two types of nodes (internal vs leaf), based on the content
    // of the JSON. If this node contains references to child nodes, it is an internal node
    // and additional recursive inflation is necessary. If the node does not have a value
    // for "children", that indicates that it contains no children and is a leaf node.
    if (!obj.has("children")) {
      return inflateLeafNode(obj, entity, nodeIndex, nodeList, parsingContext.assets)
    }
    return inflateInternalNode(obj, entity, nodeIndex, nodeList, parsingContext)
  }

  private suspend fun inflateInternalNode(
      obj: JSONObject,
      entity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext,
  ): GLXFInternalNode {
    val assetIndex = if (obj.has("asset")) obj.getInt("asset") else null
    // Checks the index against the asset count before the list lookup; with no "asset" key, the
    // null asset is used.
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, parsingContext.assets.size)
    val asset = if (assetIndex != null) parsingContext.assets[assetIndex] else GLXFAsset.nullGLXFAsset()

    // Construct a new instance
    val internalNode =
        GLXFInternalNode(
            entity,
            GLXFManagerTransformUtils.createGLXFNodeTransform(obj),
            obj.optString("name", null),
            asset,
        )
    // The slot is filled before the children are inflated, so a later reference to this index
    // reuses this node instead of inflating it again.
    nodeList[nodeIndex] = internalNode
    val childrenIndices = internalNode.childrenIndices

    // Now we recursively parse all child Entities
    val children = inflateChildren(obj, entity, nodeList, childrenIndices, parsingContext)
    internalNode.children = children
    return internalNode
  }

  private suspend fun inflateChildren(
      obj: JSONObject,
      entity: Entity,
      nodeList: MutableList<GLXFNode?>,
      childrenIndices: MutableSet<Int>,
      parsingContext: NodeParsingContext,
  ): MutableList<GLXFNode> {
    val children = mutableListOf<GLXFNode>()
    val childrenJsonArray = obj.getJSONArray("children")
    for (j in 0 until childrenJsonArray.length()) {
      val childIndex = childrenJsonArray.getInt(j)
      val childNode = inflateNode(entity, childIndex, nodeList, parsingContext)
      if (childNode is GLXFInternalNode) {
        // In GLXF JSON, every node gets declared. Even child nodes, and root nodes.
        // We don't want child nodes in the final GLXF node tree as root nodes,
        // because we do the entity transform parenting here.
        childNode.root = false
      }
      children.add(childNode)
      // The set drops repeated indices, while the children list keeps one entry per listed index.
      childrenIndices.add(childIndex)
    }
    return children
  }

  private fun inflateLeafNode(
      obj: JSONObject,
      entity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      assets: List<GLXFAsset>,
  ): GLXFNode {
    val assetIndex = if (obj.has("asset")) obj.getInt("asset") else null
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
    val asset = if (assetIndex != null) assets[assetIndex] else GLXFAsset.nullGLXFAsset()
    val leafNode =
        GLXFLeafNode(
            entity,
            GLXFManagerTransformUtils.createGLXFNodeTransform(obj),
            obj.optString("name", null),
            asset,
        )
    nodeList[nodeIndex] = leafNode
    return leafNode
  }

  fun makeGLXFListNonNullable(nodeList: List<GLXFNode?>): List<GLXFNode> {
    val nonNullNodeList = nodeList.filterNotNull()
    // Throws if any slot was never filled; the returned list keeps the JSON node order.
    if (nonNullNodeList.size != nodeList.size) {
      throw IllegalStateException(
          "Inflation failed, node list size: ${nodeList.size} does not match ${nonNullNodeList.size}",
      )
    }
    return nonNullNodeList.toMutableList()
  }

  fun checkGLXFNodeIsValid(nodeJson: JSONObject) {
    // A matrix and translation, rotation or scale are mutually exclusive; any pair of them is
    // rejected.
    if (nodeJson.has("matrix") &&
        (nodeJson.has("translation") || nodeJson.has("rotation") || nodeJson.has("scale"))) {
      throw IllegalArgumentException(
          """A "matrix" property value cannot be defined with any other transformation properties (translation, rotation, or scale)""",
      )
    }
  }
}
