// Stand-in for the Meta Spatial SDK's SpatialLogger (com.meta.spatial.core), which the registries
// here do not serve: structured log lines by category and scope, written to android.util.Log.
package com.meta.spatial.core

import android.util.Log

object SpatialLogger {
  enum class Category {
    NETWORK,
  }

  enum class Level(val priority: Int) {
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
  }

  /** A logger bound to one category and scope name. */
  class Scoped(val category: Category, val scopeName: String)

  fun scoped(category: Category, scopeName: String): Scoped = Scoped(category, scopeName)

  fun isLoggable(level: Level, category: Category): Boolean =
      Log.isLoggable(tag(category), level.priority)

  /** Logs "[scope] message k=v ..." under the category's tag. */
  fun log(
      level: Level,
      category: Category,
      scopeName: String,
      message: String,
      fields: Map<String, String>,
  ) {
    val extra = fields.entries.joinToString("") { " ${it.key}=${it.value}" }
    Log.println(level.priority, tag(category), "[$scopeName] $message$extra")
  }

  private fun tag(category: Category): String = "Spatial.${category.name}"
}
