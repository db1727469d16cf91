package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.toolkit.GLXFNodeFactory.NodeParsingContext
import org.json.JSONArray
import org.json.JSONObject

/** Handles reloading and updating of GLXF files at runtime. */
internal class GLXFReloadManager(
    private val fileLoader: GLXFFileLoader,
    private val entityManager: GLXFEntityManager,
    private val nodeFactory: GLXFNodeFactory,
    private val createGLXFInfoCall:
        suspend (
            fileName: Uri,
            internalFileScene: Entity?,
            keyName: String?,
            overrideCreateEntity: (JSONObject?) -> Entity,
        ) -> GLXFInfo,
    private val createGLXFInfoWithContentsCall:
        suspend (
            jsonContents: JSONObject,
            fileName: Uri,
            internalFileScene: Entity?,
            keyName: String?,
            overrideCreateEntity: (JSONObject?) -> Entity,
        ) -> GLXFInfo,
) {

    /**
     * Re-loads and parses the specified GLXF file to update a currently loaded GLXF information.
     *
     * @param info The current `GLXFInfo` object representing the loaded GLXF file.
     * @param reloadType The type of reload operation (`KEEP_EXISTING_ENTITIES` or
     *   `DELETE_AND_RECREATE_ENTITIES`).
     * @param oldFileName The URI of the currently loaded GLXF file.
     * @param newFileName The URI of the GLXF file to load the new contents from.
     * @param meshManager Manages the mesh assets of the entities during the reload operation.
     */
    suspend fun reloadGLXFInfoFromFile(
        info: GLXFInfo,
        reloadType: GLXFReloadType,
        oldFileName: Uri,
        newFileName: Uri,
        meshManager: MeshManager,
    ) {
        // Contents come from newFileName, and this runs before anything is deleted, so if it
        // throws, every entity is left as it was.
        val loadedContents = fileLoader.loadGLXFContent(newFileName)
        val onLoadedCall: (GLXFInfo) -> Unit
        val overrideCreateEntityCall = info.overrideCreateEntity

        when (reloadType) {
            GLXFReloadType.DELETE_AND_RECREATE_ENTITIES -> {
                // Kept from the old info because that info's root entity is deleted just below.
                onLoadedCall = info.onLoaded
                entityManager.deleteGLXFEntity(info.rootEntity, onComplete = null)
                // Passing null asks the override for a bare root entity that is not tied to any
                // node JSON.
                val rootEntity = info.overrideCreateEntity(null)
                val keyName = info.keyName // Also save the keyName

                // Create the new GLXF document with a completed onLoaded in the same file
                // scene.
                val newGLXFInfo =
                    createGLXFInfoWithContentsCall(
                        loadedContents,
                        oldFileName,
                        rootEntity,
                        keyName,
                        overrideCreateEntityCall,
                    )
                // The saved callback runs here with the new info, and is only attached after this
                // call.
                onLoadedCall(newGLXFInfo)
                newGLXFInfo.onLoaded = onLoadedCall
            }
            GLXFReloadType.KEEP_EXISTING_ENTITIES -> {
                // A missing "assets" array counts as empty, so every node asset is dropped.
                val assetsJSON: JSONArray = loadedContents.optJSONArray("assets") ?: JSONArray()
                val nodesJSON: JSONArray = loadedContents.getJSONArray("nodes") ?: JSONArray()

                // Asset URIs resolve against oldFileName, while nodeParsingContext below uses
                // newFileName.
                val assets = GLXFManagerAssetUtils.parseAssets(assetsJSON, oldFileName)
                val changedAssets = GLXFManagerAssetUtils.getChangedAssetsSet(info.assets, assets)
                val nodeParsingContext =
                    NodeParsingContext(
                        nodesJSON,
                        newFileName,
                        assets,
                        info.rootEntity,
                        info.nodeMap,
                        info.nodesByName,
                        info.entityIdToEntityMap,
                        overrideCreateEntityCall,
                    )
                // info.nodes must have an entry for every JSON index before updateReloadedNodes
                // reads info.nodes[i]. Without this step, any added node would be out of bounds.
                if (nodesJSON.length() > info.nodes.size) {
                    // If the count was increased, add new nodes to info.nodes
                    info.nodes = parseExtraNodes(info.nodes, nodeParsingContext).toMutableList()
                    // Newly parsed entities are now in entityIdToEntityMap, so attribute
                    // references to them can be resolved.
                    entityManager.setupEntityAttributeReferences(info.entityIdToEntityMap)
                }

                // From here on, iterate over info.nodes to go over the existing nodes,
                // and reload them
                updateReloadedNodes(
                    info,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    overrideCreateEntityCall,
                )
                // Runs after the update, so nodes beyond the new count are still in info.nodes
                // while surviving nodes are reparented.
                if (nodesJSON.length() < info.nodes.size) {
                    // If the count was decreased, remove extra nodes
                    removeExtraNodes(info, nodesJSON.length())
                }

                // Finally, replace assets in info with the new ones
                info.assets = assets
            }
        }
    }

    /**
     * This method is responsible for adding new nodes whose indices are higher than the current
     * nodes list, making sure to properly add them as children of existing nodes if necessary.
     */
    private suspend fun parseExtraNodes(
        currentNodes: List<GLXFNode>,
        parsingContext: NodeParsingContext,
    ): List<GLXFNode> {
        // The list is sized to the new node count. Slots stay null until they are filled by
        // copying or parsing.
        val nodes = MutableList<GLXFNode?>(parsingContext.jsonArray.length()) { null }

        // Keep the nodes that already exist
        for (i in currentNodes.indices) {
            // Existing nodes keep their index, so their entities survive the reload.
            nodes[i] = currentNodes[i]
        }
        // Parse new extra nodes
        for (i in currentNodes.size until parsingContext.jsonArray.length()) {
            nodeFactory.parseNode(i, nodes, parsingContext)
        }

        return nodeFactory.makeGLXFListNonNullable(nodes)
    }

    /** This method iterates over the nodes created from the first GLXF parsing in the info.nodes */
    private suspend fun updateReloadedNodes(
        info: GLXFInfo,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // Shared by the whole recursion, so a node first reached as a child is not processed again
        // by the outer loop.
        val visitedNodes = mutableSetOf<Int>()

        for (i in 0 until nodesJSON.length()) {
            updateReloadedNode(
                info,
                nodesJSON,
                assets,
                changedAssets,
                meshManager,
                i,
                visitedNodes,
                overrideCreateEntity,
            )
        }
    }

    /** Reloads the structure, asset, transform and name of a single node. */
    private suspend fun updateReloadedNode(
        info: GLXFInfo,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        i: Int,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // Marked before recursing into children, so a children cycle in the JSON ends here instead
        // of recursing forever.
        if (visitedNodes.contains(i)) {
            return
        }
        visitedNodes.add(i)

        val jsonNode = nodesJSON.getJSONObject(i)
        nodeFactory.checkGLXFNodeIsValid(jsonNode)
        var node = info.nodes[i]

        // There are four cases. With children: an internal node updates them, a leaf is promoted.
        // Without children: an internal node is demoted and its children are reparented to the
        // root, a leaf stays a leaf.
        if (jsonNode.has("children")) {
            if (node is GLXFInternalNode) {
                reloadInternalNodeContents(
                    node,
                    info,
                    i,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    visitedNodes,
                    overrideCreateEntity,
                )
            } else {
                node =
                    reloadLeafNodeAsInternalNode(
                        node as GLXFLeafNode,
                        info,
                        i,
                        nodesJSON,
                        assets,
                        changedAssets,
                        meshManager,
                        visitedNodes,
                        overrideCreateEntity,
                    )
            }
        } else {
            // "children" isn't in the form of "children": null, but instead
            // is left out altogether when it's not defined
            if (node is GLXFInternalNode) {
                removeChildrenNodes(
                    node,
                    node.childrenIndices,
                    info,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    visitedNodes,
                    overrideCreateEntity,
                )
                // If the node was an internal node structured like {"children":[1],
                // "asset":0}, convert it to a leaf node.
                node = GLXFLeafNode(node.entity, node.transform, node.name, node.asset)
            }
        }
        // An absent "asset" drops the nested GLXF info and the mesh, and leaves a null asset.
        if (!jsonNode.has("asset")) {
            if (node.asset != GLXFAsset.nullGLXFAsset()) {
                entityManager.removeGLXFInfoFromEntity(node.entity, mutableSetOf())
                meshManager.deleteMeshForEntity(node.entity)
                node.asset = GLXFAsset.nullGLXFAsset()
            }
        } else {
            val assetIndex: Int? = if (jsonNode.has("asset")) jsonNode.getInt("asset") else null
            // The index is checked against assets.size before assets[assetIndex] is read.
            GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
            val asset = if (assetIndex != null) assets[assetIndex] else GLXFAsset.nullGLXFAsset()

            reloadLeafNodeContents(node, asset, meshManager, info.uri, overrideCreateEntity)
        }
        // Reload transform
        GLXFManagerTransformUtils.reloadGLXFNodeTransformOnNode(node, jsonNode)
        // Reload name.
        reloadGLXFNodeName(node, jsonNode, info)

        // Update instance properties.
        info.nodeMap[node.entity] = node
        // The node object may have been replaced by a leaf or internal conversion. nodeMap is
        // keyed by entity, which does not change across conversions.
        info.nodes[i] = node
    }

    /**
     * Reloads and updates the contents of a leaf node in a GLXF document based on new JSON data.
     */
    private suspend fun reloadLeafNodeContents(
        node: GLXFNode,
        asset: GLXFAsset,
        meshManager: MeshManager,
        baseUri: Uri,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // Only the path is compared. An asset whose path is unchanged is left alone, even if its
        // file content changed.
        if (asset.uri.path != node.asset.uri.path) {
            // If the nested scene has been replaced with a new one, delete the known nodes.
            if (node.asset.uri.path != null &&
                GLXFManager.isSupportedGLXFExtension(node.asset.uri.path)
            ) {
                // The old asset was a nested GLXF, so its loaded info is removed. Otherwise the
                // mesh and any panel on the entity are deleted.
                entityManager.removeGLXFInfoFromEntity(node.entity, mutableSetOf())
            } else {
                meshManager.deleteMeshForEntity(node.entity)
                EntityContext.getSystemManager()
                    ?.findSystem<PanelCreationSystem>()
                    ?.delete(node.entity)
            }

            if (asset.uri.path != null && GLXFManager.isSupportedGLXFExtension(asset.uri.path)) {
                // The nested GLXF is loaded into this node's entity instead of into a new root.
                createGLXFInfoCall(asset.uri, node.entity, null, overrideCreateEntity)
            } else if (asset.uri.path != null) {
                val entity = node.entity
                val componentManager = requireNotNull(EntityContext.getComponentManager())
                // Reuse the existing Mesh component when the entity already has one
                if (entity.dataModel.hasKey(entity.id, componentManager.typeID(Mesh::class))) {
                    val mesh = entity.getComponent<Mesh>()
                    mesh.mesh =
                        Uri.parse(
                            if (baseUri.scheme != null)
                                "${baseUri.scheme}://${if(baseUri.scheme == "apk") "/" else ""}" +
                                    "${asset.uri.path}"
                            else asset.uri.path
                        )
                    // The changed Mesh is written back with setComponent.
                    node.entity.setComponent(mesh)
                } else {
                    entity.setComponent(
                        Mesh(
                            Uri.parse(
                                if (baseUri.scheme != null)
                                    "${baseUri.scheme}://${if(baseUri.scheme == "apk") "/" else ""}" + "${asset.uri.path}"
                                else asset.uri.path
                            )
                        )
                    )
                }
            }
        }

        // Update the node's asset reference.
        node.asset = asset
    }

    /**
     * This method is responsible for reloading an internal node, for when a node switches its
     * format from {"children": [...], "asset": ...}to {"asset": ...}.
     */
    private suspend fun reloadInternalNodeAsLeafNode(
        node: GLXFInternalNode,
        info: GLXFInfo,
        i: Int,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ): GLXFNode {

        val jsonNode = nodesJSON.getJSONObject(i)
        val assetIndex: Int? = if (jsonNode.has("asset")) jsonNode.getInt("asset") else null
        // The index is validated before the children are removed, so a bad index leaves the
        // children in place.
        GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
        // Remove all children nodes of node from GLXF Info
        removeChildrenNodes(
            node,
            node.childrenIndices,
            info,
            nodesJSON,
            assets,
            changedAssets,
            meshManager,
            visitedNodes,
            overrideCreateEntity,
        )
        // When the JSON has no "asset", the leaf gets the null asset.
        var asset = GLXFAsset.nullGLXFAsset()
        if (assetIndex != null) {
            asset = assets[assetIndex]
            // If the newly referenced asset is a GLXF, create a new info in the
            // entity and override the current
            val component = GLXFManagerAssetUtils.getComponentFromGLXFAsset(asset)
            if (component is GLXF) {
                createGLXFInfoCall(asset.uri, node.entity, null, overrideCreateEntity)
            }
            node.entity.setComponent(component)
            // Recycled only after setComponent has taken the component.
            component.recycle()
        }

        // Replace the internal node with a leaf node holding the new asset
        info.nodes[i] = GLXFLeafNode(node.entity, node.transform, node.name, asset)
        return info.nodes[i]
    }

    /**
     * This method is responsible for reloading the children of an internal node that still has
     * children after the reload, adding new children and removing the ones that are gone.
     */
    private suspend fun reloadInternalNodeContents(
        internalNode: GLXFInternalNode,
        info: GLXFInfo,
        i: Int,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        val jsonNode = nodesJSON.getJSONObject(i)
        val childrenJSON = jsonNode.getJSONArray("children")
        val childrenIndices = internalNode.childrenIndices
        // Every old child starts as a removal candidate. Children still listed in the JSON are
        // struck off below.
        val childrenToRemove = childrenIndices.toMutableSet()

        // Verify if any nodes were added to children
        val childrenNodes = mutableListOf<GLXFNode>()
        for (j in 0 until childrenJSON.length()) {
            val currentChild = childrenJSON.getInt(j)
            // childrenIndices is the node's own collection, and addNewChildNode adds to it. A
            // repeated index in childrenJSON therefore counts as existing the second time.
            if (!childrenIndices.contains(currentChild)) {
                addNewChildNode(
                    internalNode,
                    currentChild,
                    info,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    visitedNodes,
                    overrideCreateEntity,
                )
            } else {
                // If child already existed in the node, don't remove it from the
                // array.
                childrenToRemove.remove(currentChild)
                updateReloadedNode(
                    info,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    currentChild,
                    visitedNodes,
                    overrideCreateEntity,
                )
            }
            // Read after the update, so this is the current node object for that index. An index
            // outside info.nodes throws.
            childrenNodes.add(info.nodes[currentChild])
        }

        // Verify if any nodes were removed from children
        if (childrenToRemove.isNotEmpty()) {
            // Dropped from the parent's indices before removeChildrenNodes reparents those
            // entities to the root.
            childrenIndices.removeAll(childrenToRemove)

            removeChildrenNodes(
                internalNode,
                childrenToRemove,
                info,
                nodesJSON,
                assets,
                changedAssets,
                meshManager,
                visitedNodes,
                overrideCreateEntity,
            )
        }
        // Replaces whatever addNewChildNode appended, so the order follows childrenJSON.
        internalNode.children = childrenNodes
    }

    /**
     * This method is responsible for reloading a leaf node, for when a node switches its format
     * from {"asset": ...}to {"children": [...], "asset": ...}.
     */
    private suspend fun reloadLeafNodeAsInternalNode(
        node: GLXFLeafNode,
        info: GLXFInfo,
        i: Int,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ): GLXFNode {
        // Replace the LeafNode with an InternalNode
        info.nodes[i] = GLXFInternalNode(node.entity, node.transform, node.name, node.asset)

        // Stored in info.nodes first, so a lookup of index i during the child recursion finds the
        // internal node.
        val internalNode = info.nodes[i] as GLXFInternalNode
        val jsonNode = nodesJSON.getJSONObject(i)
        val childrenJSON = jsonNode.getJSONArray("children")

        for (j in 0 until childrenJSON.length()) {
            val currentChild = childrenJSON.getInt(j)
            // Every listed child is new to this node. addNewChildNode updates each child before
            // parenting it.
            addNewChildNode(
                internalNode,
                currentChild,
                info,
                nodesJSON,
                assets,
                changedAssets,
                meshManager,
                visitedNodes,
                overrideCreateEntity,
            )
        }
        return internalNode
    }

    private suspend fun reloadGLXFNodeName(
        node: GLXFNode,
        jsonNode: JSONObject,
        info: GLXFInfo,
    ) {
        if (isGLXFNodeNameDifferent(node, jsonNode)) {
            // A missing "name" gives null rather than an empty string.
            val newName: String? = jsonNode.optString("name", null)
            if (newName != null) {
                node.entity.setComponent(Named(newName))
                // When two nodes share a name, the last one written wins.
                info.nodesByName[newName] = node
            } else {
                node.entity.setComponent(Named())
            }
            // The old name is dropped only while it still maps to this node, so a name that another
            // node took earlier in this reload (two nodes swapping names) keeps its entry.
            if (info.nodesByName[node.name] === node) info.nodesByName.remove(node.name)
            node.name = newName
        }
    }

    private fun removeExtraNodes(info: GLXFInfo, newCount: Int) {
        // Walks down from the end, so removeAt indices stay valid. With 5 nodes and newCount 3,
        // indices 4 and 3 are removed.
        for (i in info.nodes.indices.reversed()) {
            if (newCount > i) {
                break
            }
            val extraNode = info.nodes.removeAt(i)
            if (extraNode is GLXFInternalNode) {
                for (child in extraNode.children) {
                    // Children are moved under the root before their parent entity is destroyed.
                    GLXFManagerTransformUtils.resetTransformParent(
                        child.entity,
                        extraNode.entity,
                        info.rootEntity,
                    )
                }
                extraNode.children.clear()
                extraNode.childrenIndices.clear()
            }
            extraNode.entity.destroy()
            info.nodeMap.remove(extraNode.entity)
            // A surviving node may have taken this name during the reload, so its entry stays.
            if (extraNode.name != null && info.nodesByName[extraNode.name] === extraNode) {
                info.nodesByName.remove(extraNode.name)
            }
        }
    }

    private suspend fun addNewChildNode(
        parentNode: GLXFInternalNode,
        currentChild: Int,
        info: GLXFInfo,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // The child is updated first, because it may be replaced by a conversion. The parent link
        // is then set on the current node.
        updateReloadedNode(
            info,
            nodesJSON,
            assets,
            changedAssets,
            meshManager,
            currentChild,
            visitedNodes,
            overrideCreateEntity,
        )
        info.nodes[currentChild].entity.setComponent(TransformParent(parentNode.entity))
        parentNode.childrenIndices.add(currentChild)
        parentNode.children.add(info.nodes[currentChild])
    }

    private suspend fun removeChildrenNodes(
        parentNode: GLXFNode,
        childrenToRemove: Set<Int>,
        info: GLXFInfo,
        nodesJSON: JSONArray,
        assets: List<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        visitedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        for (child in childrenToRemove) {
            // Indices beyond the new node count are skipped. Those nodes are handled by
            // removeExtraNodes after the update.
            if (child >= 0 && child < nodesJSON.length()) {
                // Reloaded first, so info.nodes[child] is the current node before its parent is
                // reset.
                updateReloadedNode(
                    info,
                    nodesJSON,
                    assets,
                    changedAssets,
                    meshManager,
                    child,
                    visitedNodes,
                    overrideCreateEntity,
                )
                val childNodeEntity = info.nodes[child].entity
                GLXFManagerTransformUtils.resetTransformParent(
                    childNodeEntity,
                    parentNode.entity,
                    info.rootEntity,
                )
            }
        }
    }

    /**
     * Determines if the name of an existing GLXFNode differs from the name specified in a new JSON
     * representation of the node.
     */
    private fun isGLXFNodeNameDifferent(node: GLXFNode, jsonNode: JSONObject): Boolean {
        // A missing name is null, so a null node name matches a node with no "name" key.
        return node.name != jsonNode.optString("name", null)
    }
}
