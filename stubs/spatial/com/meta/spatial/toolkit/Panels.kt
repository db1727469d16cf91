// Stand-in for the Meta Spatial SDK's panel registrations and settings (com.meta.spatial.toolkit),
// which the registries here do not serve: a registration names how a panel's content is made
// (a view, or an activity) and its settings; the quad size and dp per metre size the panel.
package com.meta.spatial.toolkit

import android.app.Activity
import android.content.Context
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.PanelSceneObject

abstract class PanelRegistration internal constructor(
    val registrationId: Int,
    internal val settingsCreator: (Entity) -> PanelSettings,
)

class ViewPanelRegistration(
    registrationId: Int,
    internal val viewCreator: (Entity, Context) -> View,
    settingsCreator: (Entity) -> PanelSettings,
    internal val panelCreator: (View, PanelSceneObject, Entity) -> Unit,
) : PanelRegistration(registrationId, settingsCreator)

/** A panel whose content is an activity of its own. */
class ActivityPanelRegistration(
    registrationId: Int,
    internal val activityClass: (Entity) -> Class<out Activity>,
    settingsCreator: (Entity) -> PanelSettings,
    internal val panelCreator: (PanelSceneObject, Entity) -> Unit,
) : PanelRegistration(registrationId, settingsCreator)

interface PanelSettings

class QuadShapeOptions(val width: Float, val height: Float)

class DpPerMeterDisplayOptions(val dpPerMeter: Float, val scale: Float)

class UIPanelRenderOptions

class PanelStyleOptions(val themeResourceId: Int)

class PanelInputOptions

class UIPanelSettings(
    val shape: QuadShapeOptions,
    val display: DpPerMeterDisplayOptions,
    val rendering: UIPanelRenderOptions,
    val style: PanelStyleOptions,
    val input: PanelInputOptions,
) : PanelSettings
