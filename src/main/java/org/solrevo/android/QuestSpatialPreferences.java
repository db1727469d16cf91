/*
 * Stores the Quest spatial comfort settings in one private SharedPreferences file. These are the
 * toolbar and haptics modes, a one-time intro flag, visibility and docking flags for the side
 * panels, and poses (position, rotation, scale) for the table, radar, sidebar and selection info
 * panels. Every pose that is saved, every auxiliary pose that is loaded, and every layout built
 * here goes through PoseState.sanitized, which clamps it into fixed bounds and comfortable angles.
 * The radar, sidebar and selection info loaders compare a stored schema version with the current
 * one and rewrite a migrated pose when it is older or missing, so calling them can write.
 * loadSelectionInfoPose also calls loadRadarPose, which may save the radar first.
 */
package org.solrevo.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector3;

/**
 * Static-only holder: the private constructor prevents instances, and each Context argument is
 * used only to reach the shared preferences file.
 */
final class QuestSpatialPreferences {
    /**
     * Toolbar mode codes; the getter and setter both turn any value other than ALWAYS or HIDDEN
     * into AUTO.
     */
    static final int TOOLBAR_AUTO = 0;
    static final int TOOLBAR_ALWAYS = 1;
    static final int TOOLBAR_HIDDEN = 2;

    /**
     * Haptics mode codes; reads default to SUBTLE, and both reads and writes pass through
     * QuestSpatialHapticsPolicy.normalizedMode.
     */
    static final int HAPTICS_OFF = 0;
    static final int HAPTICS_SUBTLE = 1;
    static final int HAPTICS_NORMAL = 2;

    /**
     * Layout codes accepted by workspaceLayout; COMMAND and any unrecognised code produce the
     * default layout.
     */
    static final int LAYOUT_COMMAND = 0;
    static final int LAYOUT_COMPACT = 1;
    static final int LAYOUT_LARGE = 2;
    static final int LAYOUT_LEFT_HANDED = 3;

    /**
     * Default panel placement: radar and selection info sit at positive x with the same 12 yaw,
     * the sidebar is mirrored at negative x with -28 yaw, and the table is centred at x 0.
     */
    static final float DEFAULT_X = 0.0f;
    static final float DEFAULT_Y = 1.15f;
    static final float DEFAULT_Z = 1.4f;
    static final float DEFAULT_RADAR_X = 0.96f;
    static final float DEFAULT_RADAR_Y = 1.2f;
    static final float DEFAULT_RADAR_Z = 1.4f;
    static final float DEFAULT_RADAR_YAW_DEGREES = 12.0f;
    static final float DEFAULT_SIDEBAR_X = -0.96f;
    static final float DEFAULT_SIDEBAR_Y = 1.15f;
    static final float DEFAULT_SIDEBAR_Z = 1.4f;
    static final float DEFAULT_SIDEBAR_YAW_DEGREES = -28.0f;
    static final float DEFAULT_SELECTION_INFO_X = 0.96f;
    static final float DEFAULT_SELECTION_INFO_Y = 0.72f;
    static final float DEFAULT_SELECTION_INFO_Z = 1.4f;
    static final float DEFAULT_SELECTION_INFO_YAW_DEGREES = 12.0f;
    static final float DEFAULT_SCALE = 1.0f;

    /**
     * Bounds enforced by PoseState.sanitized on every saved pose, every auxiliary load and every
     * layout; MIN_Y also floors selectionInfoPoseBelowRadar.
     */
    static final float MIN_X = -1.5f;
    static final float MAX_X = 1.5f;
    static final float MIN_Y = 0.68f;
    static final float MAX_Y = 1.7f;
    static final float MIN_Z = 0.65f;
    static final float MAX_Z = 2.2f;
    static final float MIN_SCALE = 0.67f;
    static final float MAX_SCALE = 1.3f;

    /**
     * Vertical clearance kept between the radar's bottom edge and the selection info's top edge,
     * used by both selectionInfoPoseBelowRadar and ensureSelectionInfoGap.
     */
    static final float SELECTION_INFO_VERTICAL_GAP_METERS = 0.10f;
    /**
     * A stored radar rotation this close to this yaw, saved under an older nonzero version, is
     * treated as an old default and replaced by the current one.
     */
    private static final float LEGACY_DEFAULT_RADAR_YAW_DEGREES = -12.0f;

    private static final String NAME = "quest_spatial_comfort_v1";
    private static final String KEY_TOOLBAR_MODE = "toolbar_mode";
    private static final String KEY_HAPTICS_MODE = "haptics_mode";
    private static final String KEY_INTRO_SHOWN = "intro_shown";
    private static final String KEY_RADAR_VISIBLE = "radar_visible";
    private static final String KEY_SIDEBAR_VISIBLE = "sidebar_visible";
    private static final String KEY_SELECTION_INFO_VISIBLE = "selection_info_visible";
    private static final String KEY_FACTION_LOGO_VISIBLE = "faction_logo_visible";
    private static final String KEY_GROUP_MOVEMENT = "workspace_group_movement";
    private static final String KEY_RADAR_DOCKED = "workspace_radar_docked";
    private static final String KEY_SIDEBAR_DOCKED = "workspace_sidebar_docked";
    private static final String KEY_SELECTION_INFO_DOCKED = "workspace_selection_info_docked";

    private static final String KEY_X = "pose_x";
    private static final String KEY_Y = "pose_y";
    private static final String KEY_Z = "pose_z";
    private static final String KEY_QW = "pose_qw";
    private static final String KEY_QX = "pose_qx";
    private static final String KEY_QY = "pose_qy";
    private static final String KEY_QZ = "pose_qz";
    private static final String KEY_SCALE = "pose_scale";

    private static final String KEY_RADAR_X = "radar_pose_x";
    private static final String KEY_RADAR_Y = "radar_pose_y";
    private static final String KEY_RADAR_Z = "radar_pose_z";
    private static final String KEY_RADAR_QW = "radar_pose_qw";
    private static final String KEY_RADAR_QX = "radar_pose_qx";
    private static final String KEY_RADAR_QY = "radar_pose_qy";
    private static final String KEY_RADAR_QZ = "radar_pose_qz";
    private static final String KEY_RADAR_SCALE = "radar_pose_scale";
    private static final String KEY_RADAR_POSE_VERSION = "radar_pose_version";
    private static final String KEY_SIDEBAR_X = "sidebar_pose_x";
    private static final String KEY_SIDEBAR_Y = "sidebar_pose_y";
    private static final String KEY_SIDEBAR_Z = "sidebar_pose_z";
    private static final String KEY_SIDEBAR_QW = "sidebar_pose_qw";
    private static final String KEY_SIDEBAR_QX = "sidebar_pose_qx";
    private static final String KEY_SIDEBAR_QY = "sidebar_pose_qy";
    private static final String KEY_SIDEBAR_QZ = "sidebar_pose_qz";
    private static final String KEY_SIDEBAR_SCALE = "sidebar_pose_scale";
    private static final String KEY_SIDEBAR_POSE_VERSION = "sidebar_pose_version";
    private static final String KEY_SELECTION_INFO_X = "selection_info_pose_x";
    private static final String KEY_SELECTION_INFO_Y = "selection_info_pose_y";
    private static final String KEY_SELECTION_INFO_Z = "selection_info_pose_z";
    private static final String KEY_SELECTION_INFO_QW = "selection_info_pose_qw";
    private static final String KEY_SELECTION_INFO_QX = "selection_info_pose_qx";
    private static final String KEY_SELECTION_INFO_QY = "selection_info_pose_qy";
    private static final String KEY_SELECTION_INFO_QZ = "selection_info_pose_qz";
    private static final String KEY_SELECTION_INFO_SCALE = "selection_info_pose_scale";
    private static final String KEY_SELECTION_INFO_POSE_VERSION = "selection_info_pose_version";
    /**
     * Current pose schema versions. Each save stamps the matching value, and each load with a
     * lower stored value (0 when absent) migrates and re-saves, so raising a number reruns that
     * migration once per install.
     */
    private static final int RADAR_POSE_VERSION = 3;
    private static final int SIDEBAR_POSE_VERSION = 5;
    private static final int SELECTION_INFO_POSE_VERSION = 2;

    private QuestSpatialPreferences() {
    }

    /**
     * Uses the application context so that every caller's Context resolves to the same private
     * file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * An out-of-range stored value reads as AUTO, but the stored value itself is not rewritten.
     */
    static int toolbarMode(Context context) {
        int value = preferences(context).getInt(KEY_TOOLBAR_MODE, TOOLBAR_AUTO);
        return value == TOOLBAR_ALWAYS || value == TOOLBAR_HIDDEN ? value : TOOLBAR_AUTO;
    }

    /**
     * For example, setToolbarMode(ctx, 7) stores 0 (AUTO). apply() updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    static void setToolbarMode(Context context, int mode) {
        int safeMode = mode == TOOLBAR_ALWAYS || mode == TOOLBAR_HIDDEN ? mode : TOOLBAR_AUTO;
        preferences(context).edit().putInt(KEY_TOOLBAR_MODE, safeMode).apply();
    }

    static int hapticsMode(Context context) {
        return QuestSpatialHapticsPolicy.normalizedMode(
            preferences(context).getInt(KEY_HAPTICS_MODE, HAPTICS_SUBTLE));
    }

    static void setHapticsMode(Context context, int mode) {
        int safeMode = QuestSpatialHapticsPolicy.normalizedMode(mode);
        preferences(context).edit().putInt(KEY_HAPTICS_MODE, safeMode).apply();
    }

    /**
     * One-way flag: nothing in this class clears it once setIntroShown runs.
     */
    static boolean isIntroShown(Context context) {
        return preferences(context).getBoolean(KEY_INTRO_SHOWN, false);
    }

    static void setIntroShown(Context context) {
        preferences(context).edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
    }

    /**
     * Defaults differ per panel: the radar starts hidden, while the sidebar, selection info and
     * faction logo start shown.
     */
    static boolean isRadarVisible(Context context) {
        return preferences(context).getBoolean(KEY_RADAR_VISIBLE, false);
    }

    static void setRadarVisible(Context context, boolean visible) {
        preferences(context).edit().putBoolean(KEY_RADAR_VISIBLE, visible).apply();
    }

    static boolean isSidebarVisible(Context context) {
        return preferences(context).getBoolean(KEY_SIDEBAR_VISIBLE, true);
    }

    static boolean isSelectionInfoVisible(Context context) {
        return preferences(context).getBoolean(KEY_SELECTION_INFO_VISIBLE, true);
    }

    static void setSelectionInfoVisible(Context context, boolean visible) {
        preferences(context).edit().putBoolean(KEY_SELECTION_INFO_VISIBLE, visible).apply();
    }

    static boolean isFactionLogoVisible(Context context) {
        return preferences(context).getBoolean(KEY_FACTION_LOGO_VISIBLE, true);
    }

    static void setFactionLogoVisible(Context context, boolean visible) {
        preferences(context).edit().putBoolean(KEY_FACTION_LOGO_VISIBLE, visible).apply();
    }

    static void setSidebarVisible(Context context, boolean visible) {
        preferences(context).edit().putBoolean(KEY_SIDEBAR_VISIBLE, visible).apply();
    }

    /**
     * Turns on both radar and sidebar in a single edit, overwriting earlier user choices;
     * selection info visibility is left alone.
     */
    static void ensureSpatialAuxiliaryPanelsEnabled(Context context) {
        preferences(context).edit()
            .putBoolean(KEY_RADAR_VISIBLE, true)
            .putBoolean(KEY_SIDEBAR_VISIBLE, true)
            .apply();
    }

    /**
     * Group movement and all three dock flags default to false when never stored.
     */
    static boolean isGroupMovementEnabled(Context context) {
        return preferences(context).getBoolean(KEY_GROUP_MOVEMENT, false);
    }

    static void setGroupMovementEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_GROUP_MOVEMENT, enabled).apply();
    }

    static boolean isRadarDocked(Context context) {
        return preferences(context).getBoolean(KEY_RADAR_DOCKED, false);
    }

    static void setRadarDocked(Context context, boolean docked) {
        preferences(context).edit().putBoolean(KEY_RADAR_DOCKED, docked).apply();
    }

    static boolean isSidebarDocked(Context context) {
        return preferences(context).getBoolean(KEY_SIDEBAR_DOCKED, false);
    }

    static void setSidebarDocked(Context context, boolean docked) {
        preferences(context).edit().putBoolean(KEY_SIDEBAR_DOCKED, docked).apply();
    }

    static boolean isSelectionInfoDocked(Context context) {
        return preferences(context).getBoolean(KEY_SELECTION_INFO_DOCKED, false);
    }

    static void setSelectionInfoDocked(Context context, boolean docked) {
        preferences(context).edit().putBoolean(KEY_SELECTION_INFO_DOCKED, docked).apply();
    }

    /**
     * Removes an obsolete key; the contains check skips the edit when the key is already gone.
     */
    static void removeRetiredMarkerPreference(Context context) {
        SharedPreferences prefs = preferences(context);
        if (prefs.contains("markers_visible")) {
            prefs.edit().remove("markers_visible").apply();
        }
    }

    /**
     * Unlike the auxiliary loaders, this has no version check, no sanitizing and no write-back.
     * Only non-finite values are replaced, and savePose clamps values before storing them. With
     * nothing stored, the rotation is (w 1, x 0, y 0, z 0).
     */
    static PoseState loadPose(Context context) {
        SharedPreferences prefs = preferences(context);
        return new PoseState(
            finiteOr(prefs.getFloat(KEY_X, DEFAULT_X), DEFAULT_X),
            finiteOr(prefs.getFloat(KEY_Y, DEFAULT_Y), DEFAULT_Y),
            finiteOr(prefs.getFloat(KEY_Z, DEFAULT_Z), DEFAULT_Z),
            new Quaternion(
                finiteOr(prefs.getFloat(KEY_QW, 1.0f), 1.0f),
                finiteOr(prefs.getFloat(KEY_QX, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_QY, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_QZ, 0.0f), 0.0f)
            ),
            finiteOr(prefs.getFloat(KEY_SCALE, DEFAULT_SCALE), DEFAULT_SCALE)
        );
    }

    /**
     * A null pose is ignored. Otherwise the sanitized position, rotation components and scale are
     * written together in one edit.
     */
    static void savePose(Context context, PoseState pose) {
        if (pose == null) {
            return;
        }
        PoseState safe = pose.sanitized();
        preferences(context).edit()
            .putFloat(KEY_X, safe.x)
            .putFloat(KEY_Y, safe.y)
            .putFloat(KEY_Z, safe.z)
            .putFloat(KEY_QW, safe.rotation.getW())
            .putFloat(KEY_QX, safe.rotation.getX())
            .putFloat(KEY_QY, safe.rotation.getY())
            .putFloat(KEY_QZ, safe.rotation.getZ())
            .putFloat(KEY_SCALE, safe.scale)
            .apply();
    }

    static PoseState loadRadarPose(Context context) {
        SharedPreferences prefs = preferences(context);
        // True if any one radar pose key exists, even when the others are missing.
        boolean hasStoredPose = prefs.contains(KEY_RADAR_X)
            || prefs.contains(KEY_RADAR_Y)
            || prefs.contains(KEY_RADAR_Z)
            || prefs.contains(KEY_RADAR_QW)
            || prefs.contains(KEY_RADAR_QX)
            || prefs.contains(KEY_RADAR_QY)
            || prefs.contains(KEY_RADAR_QZ)
            || prefs.contains(KEY_RADAR_SCALE);
        // Only W takes this default's value when the key is missing; missing X, Y and Z fall back
        // to 0. A fresh load therefore yields an identity rotation, which the migration branch
        // below replaces.
        Quaternion defaultRotation = defaultRadarRotation();
        PoseState loaded = new PoseState(
            finiteOr(prefs.getFloat(KEY_RADAR_X, DEFAULT_RADAR_X), DEFAULT_RADAR_X),
            finiteOr(prefs.getFloat(KEY_RADAR_Y, DEFAULT_RADAR_Y), DEFAULT_RADAR_Y),
            finiteOr(prefs.getFloat(KEY_RADAR_Z, DEFAULT_RADAR_Z), DEFAULT_RADAR_Z),
            new Quaternion(
                finiteOr(prefs.getFloat(KEY_RADAR_QW, defaultRotation.getW()), defaultRotation.getW()),
                finiteOr(prefs.getFloat(KEY_RADAR_QX, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_RADAR_QY, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_RADAR_QZ, 0.0f), 0.0f)
            ),
            finiteOr(prefs.getFloat(KEY_RADAR_SCALE, DEFAULT_SCALE), DEFAULT_SCALE)
        );
        // Reads 0 when the radar pose has never been saved.
        int version = prefs.getInt(KEY_RADAR_POSE_VERSION, 0);
        PoseState safe = loaded.sanitized();
        // Older data gets the default rotation if no pose is stored, if the rotation is identity,
        // or if it matches the legacy -12 yaw. For example, version 2 with a stored yaw of -12
        // becomes yaw 12, while version 2 with a user-set yaw of 40 keeps it. Position and scale
        // are always kept.
        if (version < RADAR_POSE_VERSION
            && (!hasStoredPose || isIdentity(safe.rotation) || isLegacyDefaultRadarRotation(version, safe.rotation))) {
            safe = new PoseState(safe.x, safe.y, safe.z, defaultRotation, safe.scale);
        }
        // Writing back stamps RADAR_POSE_VERSION, so the next load skips migration. A current
        // version with stored keys causes no write.
        if (version < RADAR_POSE_VERSION || !hasStoredPose) {
            saveRadarPose(context, safe);
        }
        return safe;
    }

    /**
     * Saving any pose, including a user move, stamps the current version, which marks the pose as
     * already migrated.
     */
    static void saveRadarPose(Context context, PoseState pose) {
        if (pose == null) {
            return;
        }
        PoseState safe = pose.sanitized();
        preferences(context).edit()
            .putFloat(KEY_RADAR_X, safe.x)
            .putFloat(KEY_RADAR_Y, safe.y)
            .putFloat(KEY_RADAR_Z, safe.z)
            .putFloat(KEY_RADAR_QW, safe.rotation.getW())
            .putFloat(KEY_RADAR_QX, safe.rotation.getX())
            .putFloat(KEY_RADAR_QY, safe.rotation.getY())
            .putFloat(KEY_RADAR_QZ, safe.rotation.getZ())
            .putFloat(KEY_RADAR_SCALE, safe.scale)
            .putInt(KEY_RADAR_POSE_VERSION, RADAR_POSE_VERSION)
            .apply();
    }

    static PoseState loadSidebarPose(Context context) {
        SharedPreferences prefs = preferences(context);
        boolean hasStoredPose = prefs.contains(KEY_SIDEBAR_X)
            || prefs.contains(KEY_SIDEBAR_Y)
            || prefs.contains(KEY_SIDEBAR_Z)
            || prefs.contains(KEY_SIDEBAR_QW)
            || prefs.contains(KEY_SIDEBAR_QX)
            || prefs.contains(KEY_SIDEBAR_QY)
            || prefs.contains(KEY_SIDEBAR_QZ)
            || prefs.contains(KEY_SIDEBAR_SCALE);
        // With x -0.96 this resolves to the sidebar yaw of -28. As in the radar loader, only W
        // uses it when keys are missing.
        Quaternion initialRotation = playerFacingRotation(DEFAULT_SIDEBAR_X, DEFAULT_SIDEBAR_Z);
        PoseState loaded = new PoseState(
            finiteOr(prefs.getFloat(KEY_SIDEBAR_X, DEFAULT_SIDEBAR_X), DEFAULT_SIDEBAR_X),
            finiteOr(prefs.getFloat(KEY_SIDEBAR_Y, DEFAULT_SIDEBAR_Y), DEFAULT_SIDEBAR_Y),
            finiteOr(prefs.getFloat(KEY_SIDEBAR_Z, DEFAULT_SIDEBAR_Z), DEFAULT_SIDEBAR_Z),
            new Quaternion(
                finiteOr(prefs.getFloat(KEY_SIDEBAR_QW, initialRotation.getW()), initialRotation.getW()),
                finiteOr(prefs.getFloat(KEY_SIDEBAR_QX, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_SIDEBAR_QY, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_SIDEBAR_QZ, 0.0f), 0.0f)
            ),
            finiteOr(prefs.getFloat(KEY_SIDEBAR_SCALE, DEFAULT_SCALE), DEFAULT_SCALE)
        );
        int version = prefs.getInt(KEY_SIDEBAR_POSE_VERSION, 0);
        PoseState safe = loaded.sanitized();
        // For older versions the rotation is always recreated from x, unlike the radar, which
        // keeps non-default stored rotations.
        safe = migrateSidebarPose(safe, version);
        if (version < SIDEBAR_POSE_VERSION || !hasStoredPose) {
            saveSidebarPose(context, safe);
        }
        return safe;
    }

    /**
     * Same write pattern as saveRadarPose, with the sidebar keys and SIDEBAR_POSE_VERSION.
     */
    static void saveSidebarPose(Context context, PoseState pose) {
        if (pose == null) {
            return;
        }
        PoseState safe = pose.sanitized();
        preferences(context).edit()
            .putFloat(KEY_SIDEBAR_X, safe.x)
            .putFloat(KEY_SIDEBAR_Y, safe.y)
            .putFloat(KEY_SIDEBAR_Z, safe.z)
            .putFloat(KEY_SIDEBAR_QW, safe.rotation.getW())
            .putFloat(KEY_SIDEBAR_QX, safe.rotation.getX())
            .putFloat(KEY_SIDEBAR_QY, safe.rotation.getY())
            .putFloat(KEY_SIDEBAR_QZ, safe.rotation.getZ())
            .putFloat(KEY_SIDEBAR_SCALE, safe.scale)
            .putInt(KEY_SIDEBAR_POSE_VERSION, SIDEBAR_POSE_VERSION)
            .apply();
    }

    static PoseState loadSelectionInfoPose(Context context) {
        SharedPreferences prefs = preferences(context);
        // The rotation default is used only for a missing W component; missing X, Y and Z read as
        // 0.
        Quaternion defaultRotation = defaultSelectionInfoRotation();
        boolean hasStoredPose = prefs.contains(KEY_SELECTION_INFO_X)
            || prefs.contains(KEY_SELECTION_INFO_Y)
            || prefs.contains(KEY_SELECTION_INFO_Z)
            || prefs.contains(KEY_SELECTION_INFO_QW)
            || prefs.contains(KEY_SELECTION_INFO_QX)
            || prefs.contains(KEY_SELECTION_INFO_QY)
            || prefs.contains(KEY_SELECTION_INFO_QZ)
            || prefs.contains(KEY_SELECTION_INFO_SCALE);
        PoseState loaded = new PoseState(
            finiteOr(prefs.getFloat(KEY_SELECTION_INFO_X, DEFAULT_SELECTION_INFO_X), DEFAULT_SELECTION_INFO_X),
            finiteOr(prefs.getFloat(KEY_SELECTION_INFO_Y, DEFAULT_SELECTION_INFO_Y), DEFAULT_SELECTION_INFO_Y),
            finiteOr(prefs.getFloat(KEY_SELECTION_INFO_Z, DEFAULT_SELECTION_INFO_Z), DEFAULT_SELECTION_INFO_Z),
            new Quaternion(
                finiteOr(prefs.getFloat(KEY_SELECTION_INFO_QW, defaultRotation.getW()), defaultRotation.getW()),
                finiteOr(prefs.getFloat(KEY_SELECTION_INFO_QX, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_SELECTION_INFO_QY, 0.0f), 0.0f),
                finiteOr(prefs.getFloat(KEY_SELECTION_INFO_QZ, 0.0f), 0.0f)
            ),
            finiteOr(prefs.getFloat(KEY_SELECTION_INFO_SCALE, DEFAULT_SCALE), DEFAULT_SCALE)
        );
        PoseState safe = loaded.sanitized();
        int version = prefs.getInt(KEY_SELECTION_INFO_POSE_VERSION, 0);
        // On this path, one call can write both the radar keys (inside loadRadarPose) and the
        // selection info keys.
        if (version < SELECTION_INFO_POSE_VERSION || !hasStoredPose) {
            safe = migrateSelectionInfoPose(safe, version);
            // Re-anchor under the stored radar; saving records the current
            // version, so this happens only once.
            safe = ensureSelectionInfoGap(loadRadarPose(context), safe);
            saveSelectionInfoPose(context, safe);
        }
        return safe;
    }

    static void saveSelectionInfoPose(Context context, PoseState pose) {
        if (pose == null) {
            return;
        }
        PoseState safe = pose.sanitized();
        preferences(context).edit()
            .putFloat(KEY_SELECTION_INFO_X, safe.x)
            .putFloat(KEY_SELECTION_INFO_Y, safe.y)
            .putFloat(KEY_SELECTION_INFO_Z, safe.z)
            .putFloat(KEY_SELECTION_INFO_QW, safe.rotation.getW())
            .putFloat(KEY_SELECTION_INFO_QX, safe.rotation.getX())
            .putFloat(KEY_SELECTION_INFO_QY, safe.rotation.getY())
            .putFloat(KEY_SELECTION_INFO_QZ, safe.rotation.getZ())
            .putFloat(KEY_SELECTION_INFO_SCALE, safe.scale)
            .putInt(KEY_SELECTION_INFO_POSE_VERSION, SELECTION_INFO_POSE_VERSION)
            .apply();
    }

    /**
     * The no-argument Quaternion is the same value this class uses as its identity fallback.
     */
    static PoseState defaultPose() {
        return new PoseState(DEFAULT_X, DEFAULT_Y, DEFAULT_Z, new Quaternion(), DEFAULT_SCALE);
    }

    static PoseState defaultRadarPose() {
        return new PoseState(DEFAULT_RADAR_X, DEFAULT_RADAR_Y, DEFAULT_RADAR_Z, defaultRadarRotation(), DEFAULT_SCALE);
    }

    static PoseState defaultSidebarPose() {
        return new PoseState(
            DEFAULT_SIDEBAR_X,
            DEFAULT_SIDEBAR_Y,
            DEFAULT_SIDEBAR_Z,
            playerFacingRotation(DEFAULT_SIDEBAR_X, DEFAULT_SIDEBAR_Z),
            DEFAULT_SCALE
        );
    }

    /**
     * Derived rather than read from the selection info constants. With radar y 1.2 and scale 1:
     * 1.2 - 0.22 - 0.16 - 0.10 = 0.72, and x 0.96, z 1.4 and yaw 12 all match the
     * DEFAULT_SELECTION_INFO values.
     */
    static PoseState defaultSelectionInfoPose() {
        return selectionInfoPoseBelowRadar(defaultRadarPose());
    }

    /**
     * Presets change the table scale and the horizontal spread and scale of the side panels.
     * LEFT_HANDED swaps sides: the sidebar goes to +0.96 and gets yaw 12, the radar goes to -0.96
     * and gets yaw -28, because playerFacingRotation picks yaw by the sign of x.
     */
    static WorkspaceLayout workspaceLayout(int layout) {
        if (layout == LAYOUT_COMPACT) {
            return layout(0.95f, -0.78f, 0.84f, 0.78f, 0.84f);
        }
        if (layout == LAYOUT_LARGE) {
            return layout(1.25f, -1.25f, 0.92f, 1.25f, 0.92f);
        }
        if (layout == LAYOUT_LEFT_HANDED) {
            return layout(1.0f, 0.96f, 1.0f, -0.96f, 1.0f);
        }
        return new WorkspaceLayout(
            defaultPose(),
            defaultRadarPose(),
            defaultSidebarPose(),
            defaultSelectionInfoPose()
        );
    }

    /**
     * Keeps the default y and z for every panel, derives each rotation from the panel's x, and
     * stacks selection info under the radar. The WorkspaceLayout constructor sanitizes all four
     * poses.
     */
    private static WorkspaceLayout layout(
        float tableScale,
        float sidebarX,
        float sidebarScale,
        float radarX,
        float radarScale
    ) {
        PoseState table = new PoseState(DEFAULT_X, DEFAULT_Y, DEFAULT_Z, new Quaternion(), tableScale);
        PoseState sidebar = new PoseState(
            sidebarX,
            DEFAULT_SIDEBAR_Y,
            DEFAULT_SIDEBAR_Z,
            playerFacingRotation(sidebarX, DEFAULT_SIDEBAR_Z),
            sidebarScale
        );
        PoseState radar = new PoseState(
            radarX,
            DEFAULT_RADAR_Y,
            DEFAULT_RADAR_Z,
            playerFacingRotation(radarX, DEFAULT_RADAR_Z),
            radarScale
        );
        PoseState selectionInfo = selectionInfoPoseBelowRadar(radar);
        return new WorkspaceLayout(table, radar, sidebar, selectionInfo);
    }

    /**
     * A null pose returns null; every other result is sanitized.
     */
    static PoseState migrateSidebarPose(PoseState pose, int storedVersion) {
        if (pose == null) {
            return null;
        }
        PoseState safe = pose.sanitized();
        if (storedVersion >= SIDEBAR_POSE_VERSION) {
            return safe;
        }
        // Older poses keep their sanitized position and scale; only the
        // seat-facing rotation is recreated.
        return new PoseState(
            safe.x,
            safe.y,
            safe.z,
            playerFacingRotation(safe.x, safe.z),
            safe.scale
        );
    }

    /**
     * Older versions keep their sanitized position and scale and get the fixed 12 yaw rotation.
     * Current versions are returned sanitized and unchanged.
     */
    static PoseState migrateSelectionInfoPose(PoseState pose, int storedVersion) {
        if (pose == null) {
            return null;
        }
        PoseState safe = pose.sanitized();
        if (storedVersion >= SELECTION_INFO_POSE_VERSION) {
            return safe;
        }
        return new PoseState(
            safe.x,
            safe.y,
            safe.z,
            defaultSelectionInfoRotation(),
            safe.scale
        ).sanitized();
    }

    /**
     * Yaw-only rotation built with the three-angle constructor, the same constructor sanitized
     * feeds with toEuler's pitch, yaw and roll.
     */
    private static Quaternion defaultRadarRotation() {
        return new Quaternion(0.0f, DEFAULT_RADAR_YAW_DEGREES, 0.0f).normalize();
    }

    private static Quaternion defaultSelectionInfoRotation() {
        return new Quaternion(0.0f, DEFAULT_SELECTION_INFO_YAW_DEGREES, 0.0f).normalize();
    }

    /**
     * Centres the selection info below the radar using heights of 0.44 and 0.32 per unit of
     * clamped scale. For radar y 1.2 and scale 1.3: 1.2 - 0.286 - 0.208 - 0.10 = 0.606, which is
     * floored to 0.68. A null radar falls back to defaultSelectionInfoPose, which passes a
     * non-null radar back here, so the recursion stops.
     */
    private static PoseState selectionInfoPoseBelowRadar(PoseState radar) {
        if (radar == null) {
            return defaultSelectionInfoPose();
        }
        float radarScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, radar.scale));
        float panelHeight = radarScale * 0.44f;
        float infoScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, radar.scale));
        float infoHeight = infoScale * 0.32f;
        float y = radar.y - panelHeight * 0.5f
            - infoHeight * 0.5f - SELECTION_INFO_VERTICAL_GAP_METERS;
        y = Math.max(MIN_Y, y);
        return new PoseState(radar.x, y, radar.z, radar.rotation, radar.scale).sanitized();
    }

    /**
     * Leaves the panel alone unless both panels are within 0.30 in x and z and the selection info
     * is lower than the radar. It then lowers the selection info just enough to restore the gap,
     * using 0.35 per unit scale for its height. For radar y 1.2 and both scales 1, the limit is
     * 1.2 - 0.22 - 0.10 - 0.175 = 0.705, so a panel at 0.72 moves to 0.705.
     */
    static PoseState ensureSelectionInfoGap(PoseState radar, PoseState selectionInfo) {
        if (radar == null || selectionInfo == null) {
            return selectionInfo;
        }
        PoseState safeRadar = radar.sanitized();
        PoseState safeInfo = selectionInfo.sanitized();
        // Only repair when both panels are nearly in plane and Selection Info
        // sits below the radar but too close to it.
        if (Math.abs(safeRadar.x - safeInfo.x) > 0.30f
            || Math.abs(safeRadar.z - safeInfo.z) > 0.30f
            || safeInfo.y >= safeRadar.y) {
            return safeInfo;
        }
        float radarHalfHeight = safeRadar.scale * 0.44f * 0.5f;
        float infoHalfHeight = safeInfo.scale * 0.35f * 0.5f;
        float highestSelectionCenter = safeRadar.y - radarHalfHeight
            - SELECTION_INFO_VERTICAL_GAP_METERS - infoHalfHeight;
        if (safeInfo.y <= highestSelectionCenter) {
            return safeInfo;
        }
        // sanitized can raise the result back to MIN_Y 0.68 when the computed centre is lower than
        // that.
        return new PoseState(
            safeInfo.x,
            highestSelectionCenter,
            safeInfo.z,
            safeInfo.rotation,
            safeInfo.scale
        ).sanitized();
    }

    /**
     * Chooses a fixed yaw by side: |x| under 0.001 gives identity, positive x gets 12 and negative
     * x gets -28. For example, x 0.78 gives 12 and x -1.25 gives -28.
     */
    static Quaternion playerFacingRotation(float x, float z) {
        if (Math.abs(x) < 0.001f) {
            return new Quaternion();
        }
        float yaw = x > 0.0f ? DEFAULT_RADAR_YAW_DEGREES : DEFAULT_SIDEBAR_YAW_DEGREES;
        return new Quaternion(0.0f, yaw, 0.0f).normalize();
    }

    /**
     * Version 0 means nothing was ever saved, so there is no legacy rotation to detect. The
     * comparison normalizes first and uses a 0.25 tolerance.
     */
    private static boolean isLegacyDefaultRadarRotation(int storedVersion, Quaternion rotation) {
        if (storedVersion <= 0 || rotation == null) {
            return false;
        }
        Quaternion legacy = new Quaternion(0.0f, LEGACY_DEFAULT_RADAR_YAW_DEGREES, 0.0f).normalize();
        return rotation.normalize().isWithinAngleDegrees(legacy, 0.25f);
    }

    /**
     * A null rotation counts as identity. Comparing |W| with 1 accepts both the quaternion and its
     * negation, which represent the same rotation.
     */
    private static boolean isIdentity(Quaternion rotation) {
        if (rotation == null) {
            return true;
        }
        Quaternion safe = rotation.normalize();
        return Math.abs(Math.abs(safe.getW()) - 1.0f) < 0.002f
            && Math.abs(safe.getX()) < 0.002f
            && Math.abs(safe.getY()) < 0.002f
            && Math.abs(safe.getZ()) < 0.002f;
    }

    /**
     * Replaces NaN and both infinities; finite values pass through unchanged, even when outside
     * the bounds.
     */
    private static float finiteOr(float value, float fallback) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return value;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable pose plus scale. rotation is never null, but the constructors do not clamp, so
     * callers use sanitized before storing or rendering.
     */
    static final class PoseState {
        final float x;
        final float y;
        final float z;
        final Quaternion rotation;
        final float scale;

        PoseState(float x, float y, float z, Quaternion rotation, float scale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.rotation = rotation == null ? new Quaternion() : rotation;
            this.scale = scale;
        }

        /**
         * Adapts an SDK Pose. Scale is passed separately because Pose carries none, and a missing
         * translation or rotation falls back to the defaults.
         */
        PoseState(Pose pose, float scale) {
            this(
                pose != null && pose.getT() != null ? pose.getT().getX() : DEFAULT_X,
                pose != null && pose.getT() != null ? pose.getT().getY() : DEFAULT_Y,
                pose != null && pose.getT() != null ? pose.getT().getZ() : DEFAULT_Z,
                pose != null && pose.getQ() != null ? pose.getQ() : new Quaternion(),
                scale
            );
        }

        /**
         * Sanitizes before converting, so the returned Pose is always within bounds; the scale is
         * dropped.
         */
        Pose toPose() {
            PoseState safe = sanitized();
            return new Pose(new Vector3(safe.x, safe.y, safe.z), safe.rotation);
        }

        /**
         * Replaces non-finite values, clamps position and scale, then normalizes the rotation. A
         * near-zero quaternion such as (0,0,0,0) becomes identity instead of dividing by zero.
         */
        PoseState sanitized() {
            float safeX = clamp(finiteOr(x, DEFAULT_X), MIN_X, MAX_X);
            float safeY = clamp(finiteOr(y, DEFAULT_Y), MIN_Y, MAX_Y);
            float safeZ = clamp(finiteOr(z, DEFAULT_Z), MIN_Z, MAX_Z);
            float safeScale = clamp(finiteOr(scale, DEFAULT_SCALE), MIN_SCALE, MAX_SCALE);
            Quaternion q = rotation == null ? new Quaternion() : rotation;
            float qw = finiteOr(q.getW(), 1.0f);
            float qx = finiteOr(q.getX(), 0.0f);
            float qy = finiteOr(q.getY(), 0.0f);
            float qz = finiteOr(q.getZ(), 0.0f);
            Quaternion normalized = new Quaternion(qw, qx, qy, qz);
            Quaternion safeRotation =
                normalized.norm() < 0.0001f ? new Quaternion() : normalized.normalize();
            // The rotation takes an Euler round trip that limits pitch to ±35 and roll to ±25.
            // Yaw's ±180 bound leaves heading free, so panels stay upright while still facing any
            // direction.
            Vector3 euler = safeRotation.toEuler();
            float pitch = clamp(finiteOr(euler.getX(), 0.0f), -35.0f, 35.0f);
            float yaw = clamp(finiteOr(euler.getY(), 0.0f), -180.0f, 180.0f);
            float roll = clamp(finiteOr(euler.getZ(), 0.0f), -25.0f, 25.0f);
            Quaternion comfortRotation = new Quaternion(pitch, yaw, roll).normalize();
            return new PoseState(
                safeX,
                safeY,
                safeZ,
                comfortRotation,
                safeScale
            );
        }
    }

    /**
     * Four sanitized poses for a preset. table, radar and sidebar must be non-null, because
     * calling sanitized on null throws NullPointerException; only selectionInfo has a null
     * fallback.
     */
    static final class WorkspaceLayout {
        final PoseState table;
        final PoseState radar;
        final PoseState sidebar;
        final PoseState selectionInfo;

        /**
         * Three-panel form that fills selection info with the default pose, which stays under the
         * default radar even when a different radar is passed.
         */
        WorkspaceLayout(PoseState table, PoseState radar, PoseState sidebar) {
            this(table, radar, sidebar, defaultSelectionInfoPose());
        }

        WorkspaceLayout(PoseState table, PoseState radar, PoseState sidebar, PoseState selectionInfo) {
            this.table = table.sanitized();
            this.radar = radar.sanitized();
            this.sidebar = sidebar.sanitized();
            this.selectionInfo = (selectionInfo == null ? defaultSelectionInfoPose() : selectionInfo).sanitized();
        }
    }
}
