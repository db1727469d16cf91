/*
 * Checks that SpatialIdsBootstrap fills SpatialIdRegistry from a JSON asset of component and
 * attribute ids, and that it reports false when the asset is absent.
 */
package com.meta.spatial.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpatialIdsBootstrapTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun installsIdsFromTheAssetWhenPresent() {
    val app = RuntimeEnvironment.getApplication()
    // The bare application carries no asset at ASSET_PATH, so nothing is installed.
    assertFalse(SpatialIdsBootstrap.installIfPresent(app))

    // Each name maps to an integer id, and the registry is read back by those same names.
    val json = """{"components": {"Transform": 7}, "attributes": {"Transform.position": 70}}"""
    val context = contextWithAssets(app, tmp.root, mapOf(SpatialIdsBootstrap.ASSET_PATH to json.toByteArray()))
    assertTrue(SpatialIdsBootstrap.installIfPresent(context))
    assertEquals(7, SpatialIdRegistry.componentId("Transform"))
    assertEquals(70, SpatialIdRegistry.attributeId("Transform.position"))
  }
}
