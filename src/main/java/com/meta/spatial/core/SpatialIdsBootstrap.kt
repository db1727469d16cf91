/*
 * Reads a JSON asset with two objects, "components" and "attributes", each mapping names to
 * integers, and passes both maps to SpatialIdRegistry.install. installIfPresent reads the text,
 * parse splits it into the two maps, and toIntMap converts each object key by key.
 */
package com.meta.spatial.core

import android.content.Context
import android.util.Log
import java.io.FileNotFoundException
import org.json.JSONException
import org.json.JSONObject

/** Installs `spatial_ids.json` from the application's assets into [SpatialIdRegistry]. */
public object SpatialIdsBootstrap {
  private const val TAG: String = "SpatialIdsBootstrap"
  public const val ASSET_PATH: String = "spatial_ids.json"

  /** Returns true if the asset was found and loaded; false otherwise. */
  public fun installIfPresent(context: Context): Boolean {
    // A missing asset returns false without logging. Any other read failure is logged by exception
    // class name and also returns false.
    val json = try {
      context.assets.open(ASSET_PATH).use { it.bufferedReader().readText() }
    } catch (e: FileNotFoundException) {
      return false
    } catch (e: Exception) {
      Log.w(TAG, "installIfPresent skipped (${e.javaClass.simpleName}); asset not loaded")
      return false
    }
    // JSON errors raised by parse are not caught here and propagate to the caller.
    val (components, attributes) = parse(json)
    SpatialIdRegistry.install(components, attributes)
    return true
  }

  @SpatialSDKInternalTestingAPI
  public fun parse(json: String): Pair<Map<String, Int>, Map<String, Int>> {
    val obj = JSONObject(json)
    val components = obj.getJSONObject("components").toIntMap()
    val attributes = obj.getJSONObject("attributes").toIntMap()
    return components to attributes
  }

  @Throws(JSONException::class)
  private fun JSONObject.toIntMap(): Map<String, Int> {
    val out = HashMap<String, Int>(length())
    val it = keys()
    while (it.hasNext()) {
      val k = it.next()
      // getInt throws JSONException when a value can't be read as a number.
      out[k] = getInt(k)
    }
    return out
  }
}
