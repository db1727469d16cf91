/*
 * Tests GLXF document loading and hot reload on JSON files written to a temporary folder. inflate
 * builds a GLXFInfo from a document's assets and nodes. The reload manager uses inflate both for
 * whole documents and, through a lambda that records each result in nested, for nested ones.
 * describe renders the entity graph as one string so each reload can be compared at once, and
 * blocking runs the suspend calls to completion on the test thread. The first test goes from v1 to
 * v2 to v3 keeping entities, then from v1 to v2 recreating them. The second shows that unreadable
 * input fails before any entity changes.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GLXFTest {
  @get:Rule val tmp = TemporaryFolder()
  private val entities = GLXFEntityManager()
  private val factory = GLXFNodeFactory(entities)
  private val loader = GLXFFileLoader(RuntimeEnvironment.getApplication())
  /**
   * Every call makes a fresh entity and ignores the node JSON.
   */
  private val create: (JSONObject?) -> Entity = { Entity.create() }
  private val nested = mutableListOf<GLXFInfo>()
  /**
   * The fourth argument loads a nested document under an existing root entity, and keeps each
   * result in nested for inspection.
   */
  private val reloader =
      GLXFReloadManager(
          loader,
          entities,
          factory,
          { uri, root, key, make -> inflate(loader.loadGLXFContent(uri), uri, root, key, make).also { nested.add(it) } },
          ::inflate,
      )

  @Test
  fun parsesADocumentAndReloadsItKeepingOrRecreatingEntities() = blocking {
    val v1 =
        doc("v1", "a.glb", "b.glb") {
          """{"name": "base", "asset": 0, "children": [1, 2], "translation": [1, 2, 3]},
             {"name": "lamp", "asset": 1}, {"name": "crate", "children": [3]}, {"name": "box", "asset": 1},
             {"name": "gone", "asset": 0}"""
        }
    // Added node 5 under base; crate leaves base and turns leaf, freeing box, which turns internal;
    // lamp's asset becomes a nested document; gone is renamed.
    val v2 =
        doc("v2", "a.glb", "b.glb", "inner.glxf") {
          """{"name": "base", "asset": 0, "children": [1, 5], "translation": [0, 1, 0]},
             {"name": "lamp", "asset": 2}, {"name": "crate"}, {"name": "box", "asset": 1, "children": [4]},
             {"name": "renamed", "asset": 0}, {"name": "new", "asset": 1}"""
        }
    // Nodes 4 and 5 removed; lamp and box lose their assets; base's child lamp turns internal and
    // takes box.
    val v3 =
        doc("v3", "a.glb") {
          """{"name": "base", "asset": 0, "children": [1]}, {"name": "lamp", "children": [3]}, {"name": "crate"},
             {"name": "box"}"""
        }
    // inner.glxf is only written here; v2's lamp names it as asset 2, so it is loaded during the
    // reload.
    doc("inner", "d.glb") { """{"name": "inner", "asset": 0}""" }

    val info = inflate(loader.loadGLXFContent(v1), v1, null, "scene", create)
    // For example, base@^:a.glb[1,2] reads as: base sits under the root, has mesh a.glb, and has
    // its children at node indices 1 and 2.
    assertEquals("base@^:a.glb[1,2] lamp@0:b.glb crate@0:-[3] box@2:b.glb gone@^:a.glb", describe(info))
    // The bare name b.glb is resolved against the document's own folder, giving a file URI inside
    // tmp.
    assertEquals(Uri.fromFile(File(tmp.root, "b.glb")), info.nodes[1].entity.getComponent<Mesh>().mesh)

    val firstEntities = info.nodes.map { it.entity }
    // Diffs v1 against v2 and updates info in place instead of building a new one.
    reloader.reloadGLXFInfoFromFile(info, GLXFReloadType.KEEP_EXISTING_ENTITIES, v1, v2, MeshManager())
    val v2Graph = "base@^:a.glb[1,5] lamp@0:- crate@^:- box@^:b.glb[4] renamed@3:a.glb new@0:b.glb"
    assertEquals(v2Graph, describe(info))
    // The first five nodes keep their entities by index, including gone, now renamed; only new
    // gets a fresh entity.
    assertEquals(firstEntities, info.nodes.take(5).map { it.entity })
    assertEquals(setOf("base", "lamp", "crate", "box", "renamed", "new"), info.nodesByName.keys)
    // v2's translation (0, 1, 0) replaces v1's (1, 2, 3) on the kept base entity.
    assertEquals(Vector3(0f, 1f, 0f), info.nodes[0].entity.getComponent<Transform>().transform.t)
    val inner = nested.single()
    // lamp's asset is now a document, so lamp shows no mesh, and its entity becomes the root of
    // the single nested document.
    assertTrue(inner.rootEntity == info.nodes[1].entity && describe(inner) == "inner@^:d.glb")

    // These belong to the nodes v3 drops and to the nested document that lamp no longer names.
    val dropped = info.nodes.drop(4).map { it.entity } + inner.nodes[0].entity
    reloader.reloadGLXFInfoFromFile(info, GLXFReloadType.KEEP_EXISTING_ENTITIES, v1, v3, MeshManager())
    // box, index 3, now hangs under lamp, index 1, instead of the root, and lamp lists it as its
    // child.
    assertEquals("base@^:a.glb[1] lamp@0:-[3] crate@^:- box@1:-", describe(info))
    assertEquals(setOf("base", "lamp", "crate", "box"), info.nodesByName.keys)
    assertTrue(dropped.none(::alive))

    var loaded: GLXFInfo? = null
    info.onLoaded = { loaded = it }
    val oldEntities = info.nodes.map { it.entity }
    // This mode delivers a new GLXFInfo through onLoaded instead of changing info in place, and
    // the new one carries over keyName and the callback.
    reloader.reloadGLXFInfoFromFile(info, GLXFReloadType.DELETE_AND_RECREATE_ENTITIES, v1, v2, MeshManager())
    assertEquals(v2Graph, describe(loaded!!))
    // None of the entities from before recreation survive it.
    assertTrue(oldEntities.none(::alive) && loaded!!.keyName == "scene" && loaded!!.onLoaded === info.onLoaded)
  }

  @Test
  fun refusesWhatItCannotReadBeforeTouchingAnEntity() = blocking {
    val v1 = doc("v1", "a.glb") { """{"name": "base", "children": [1]}, {"name": "lamp", "asset": 0}""" }
    val info = inflate(loader.loadGLXFContent(v1), v1, null, null, create)
    val missing = Uri.fromFile(File(tmp.root, "missing.glxf"))
    // Every reload type must fail on the missing file with FileNotFoundException.
    for (type in GLXFReloadType.values()) {
      assertThrows(FileNotFoundException::class.java) {
        blocking { reloader.reloadGLXFInfoFromFile(info, type, v1, missing, MeshManager()) }
      }
    }
    // After all the failed reloads, the graph still reads exactly as v1 built it.
    assertEquals("base@^:-[1] lamp@0:a.glb", describe(info))

    var made = 0
    // A node that has both a matrix and a translation is rejected with IllegalArgumentException.
    val matrixAndTranslation = JSONArray("""[{"matrix": [1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1], "translation": [0,0,0]}]""")
    assertThrows(IllegalArgumentException::class.java) {
      blocking { factory.parseNodes(matrixAndTranslation, v1, info.assets, info.rootEntity, mutableMapOf(), mutableMapOf(), mutableMapOf()) { made++; Entity.create() } }
    }
    // made stays 0, so the rejection happens before any entity is created.
    assertEquals(0, made)
  }

  /** What the SDK's GLXF manager does with a document: its assets and nodes, under [root] or a new root. */
  private suspend fun inflate(json: JSONObject, uri: Uri, root: Entity?, keyName: String?, make: (JSONObject?) -> Entity): GLXFInfo {
    // A document without assets gets an empty list, but nodes are required: getJSONArray throws
    // when they are missing.
    val assets = GLXFManagerAssetUtils.parseAssets(json.optJSONArray("assets") ?: JSONArray(), uri)
    // Without a given root, make(null) builds one.
    val info = GLXFInfo(uri, root ?: make(null), keyName, make, assets = assets)
    info.nodes =
        factory
            .parseNodes(json.getJSONArray("nodes"), uri, assets, info.rootEntity, info.nodeMap, info.nodesByName, info.entityIdToEntityMap, make)
            .toMutableList()
    return info
  }

  private fun doc(name: String, vararg assets: String, nodes: () -> String): Uri {
    val file = File(tmp.root, "$name.glxf")
    // Assets are written in vararg order, so a node's asset index is its position in that list.
    file.writeText("""{"assets": [${assets.joinToString { """{"uri": "$it"}""" }}], "nodes": [${nodes()}]}""")
    return Uri.fromFile(file)
  }

  /** Each node as name@parent (^ for the root):mesh file[children], read from the entities. */
  private fun describe(info: GLXFInfo): String =
      info.nodes.joinToString(" ") { node ->
        val entity = node.entity
        val parent = entity.getComponent<TransformParent>().entity
        // The parent's index among info.nodes, or -1 when the parent is not one of them.
        val at = if (parent == info.rootEntity) "^" else info.nodes.indexOfFirst { it.entity == parent }.toString()
        // A missing Mesh component reads as null and is shown as -.
        val mesh = (entity.getComponentFromKClass(Mesh::class) as Mesh?)?.mesh?.lastPathSegment ?: "-"
        val children = if (node is GLXFInternalNode) node.children.joinToString(",", "[", "]") { info.nodes.indexOf(it).toString() } else ""
        "${entity.getComponent<Named>().name}@$at:$mesh$children"
      }

  /**
   * An entity counts as deleted once it no longer has a TransformParent.
   */
  private fun alive(entity: Entity) = entity.getComponentFromKClass(TransformParent::class) != null

  private fun blocking(block: suspend () -> Unit) {
    var result: Result<Unit>? = null
    // With no dispatcher, the block runs on this thread; if it has not finished by the time
    // startCoroutine returns, result!! throws.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    result!!.getOrThrow()
  }
}
