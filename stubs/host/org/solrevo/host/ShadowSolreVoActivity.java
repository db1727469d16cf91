/*
 * Answers SolreVoActivity's natives from Engine's shared state, mostly under Engine's class lock,
 * without any native code. Setters store a flag or log a line. Display-mode changes, base-center
 * requests and sidebar scrolls bump radarGeneration or sidebarGeneration, and the copy methods
 * pass the caller's expected generation on to Engine. Display modes outside 1 to 3 are ignored,
 * and the mode reads 0 while the engine is not running. The snapshot and hint sizes (64, 1440,
 * 192) and the versions (1 and 3) are fixed numbers here.
 */
package org.solrevo.host;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.solrevo.android.SolreVoActivity;

/**
 * Engine stand-in: the natives of SolreVoActivity (language, pan mode, the spatial radar, sidebar,
 * selection and tactical bridges, multiplayer choice), answered from {@link Engine}'s state.
 */
@Implements(SolreVoActivity.class)
public class ShadowSolreVoActivity extends ShadowSDLActivity {
    @Implementation
    protected static void nativeSetHandPanMode(boolean enabled) {
        synchronized (Engine.class) {
            Engine.handPanMode = enabled;
            Engine.record("pan " + enabled);
        }
    }

    @Implementation
    protected static void nativeConfigureLanguage(int languagePreference, String systemLanguageTag) {
        synchronized (Engine.class) {
            Engine.languagePreference = languagePreference;
            Engine.record("language " + languagePreference + " " + systemLanguageTag);
        }
    }

    @Implementation
    protected static void nativeSetQuestSpatialRadarEnabled(boolean enabled) {
        synchronized (Engine.class) {
            Engine.radarEnabled = enabled;
        }
    }

    @Implementation
    protected static void nativeSetQuestSpatialSidebarEnabled(boolean enabled) {
        synchronized (Engine.class) {
            Engine.sidebarEnabled = enabled;
        }
    }

    @Implementation
    protected static void nativeSetQuestSpatialSidebarFocus(boolean focused) {
        Engine.record("sidebar focus " + focused);
    }

    @Implementation
    protected static void nativeQueueQuestSpatialRadarCenter(int mapX, int mapY) {
        Engine.radarCenter(mapX, mapY);
    }

    @Implementation
    protected static void nativeQueueQuestSpatialRadarAction(int mapX, int mapY) {
        Engine.radarAction(mapX, mapY);
    }

    @Implementation
    protected static void nativeQueueQuestSpatialRadarDisplayMode(int mode) {
        synchronized (Engine.class) {
            if (mode >= 1 && mode <= 3 && mode != Engine.radarMode) {
                Engine.radarMode = mode;
                Engine.radarGeneration++;
            }
        }
    }

    @Implementation
    protected static void nativeRequestQuestCenterBase() {
        synchronized (Engine.class) {
            Engine.baseCenterRequests++;
            Engine.radarGeneration++;
        }
    }

    @Implementation
    protected static int nativeGetAndroidTacticalSnapshotSize() {
        return 64;
    }

    @Implementation
    protected static int nativeGetAndroidTacticalSnapshotVersion() {
        return 1;
    }

    @Implementation
    protected static long nativeCopyAndroidTacticalSnapshot(ByteBuffer destination, long expectedGeneration) {
        return Engine.copyTactical(destination, expectedGeneration);
    }

    @Implementation
    protected static boolean nativeQueueAndroidTacticalCommand(int type, int argument) {
        return Engine.tacticalCommand(type, argument);
    }

    @Implementation
    protected static void nativeClearAndroidTacticalControls() {
        synchronized (Engine.class) {
            Engine.activeMode = 0;
        }
    }

    @Implementation
    protected static void nativeOnMultiplayerChoice(int selection) {
        synchronized (Engine.class) {
            Engine.multiplayerChoices.add(selection);
            Engine.record("multiplayer choice " + selection);
        }
    }

    @Implementation
    protected static void nativeNetworkResumed() {
        Engine.record("network resumed");
    }

    @Implementation
    protected static void nativeClearQuestSelectionSnapshot() {
        Engine.select();
    }

    @Implementation
    protected static void nativeClearQuestSpatialRadar() {
        synchronized (Engine.class) {
            Engine.radarFeedback = 0;
        }
    }

    @Implementation
    protected static void nativeClearQuestSpatialSidebar() {
        synchronized (Engine.class) {
            Engine.sidebarInput.add("clear");
        }
    }

    @Implementation
    protected static void nativeClearQuestSpatialSidebarHint() {
        synchronized (Engine.class) {
            if (Engine.sidebarHint != null) {
                Engine.sidebarHint = null;
                Engine.sidebarHintGeneration++;
            }
        }
    }

    @Implementation
    protected static int nativeConsumeQuestSpatialRadarFeedback() {
        return Engine.consumeRadarFeedback();
    }

    @Implementation
    protected static long nativeCopyQuestSelectionSnapshot(ByteBuffer destination, long expectedGeneration) {
        return Engine.copySelection(destination, expectedGeneration);
    }

    @Implementation
    protected static long nativeCopyQuestSpatialRadarFrame(ByteBuffer destination, int destinationStride,
            long expectedGeneration) {
        synchronized (Engine.class) {
            return Engine.copyFrame(destination, destinationStride, expectedGeneration,
                    Engine.radarGeneration, Engine.RADAR_SIZE, Engine.RADAR_SIZE, Engine.radarColor());
        }
    }

    @Implementation
    protected static long nativeCopyQuestSpatialSidebarFrame(ByteBuffer destination, int destinationStride,
            long expectedGeneration) {
        synchronized (Engine.class) {
            return Engine.copyFrame(destination, destinationStride, expectedGeneration,
                    Engine.sidebarGeneration, Engine.SIDEBAR_WIDTH, Engine.SIDEBAR_HEIGHT, 0x283040);
        }
    }

    @Implementation
    protected static long nativeCopyQuestSpatialSidebarHint(ByteBuffer destination, long expectedGeneration) {
        return Engine.copySidebarHint(destination, expectedGeneration);
    }

    @Implementation
    protected static long nativeGetQuestSelectionGeneration() {
        synchronized (Engine.class) {
            return Engine.selectionGeneration;
        }
    }

    @Implementation
    protected static int nativeGetQuestSelectionSnapshotSize() {
        return 1440;
    }

    @Implementation
    protected static int nativeGetQuestSelectionSnapshotVersion() {
        return 3;
    }

    @Implementation
    protected static int nativeGetQuestSpatialFaction() {
        synchronized (Engine.class) {
            return Engine.faction;
        }
    }

    @Implementation
    protected static int nativeGetQuestSpatialPlayerColor() {
        synchronized (Engine.class) {
            return Engine.playerColor;
        }
    }

    @Implementation
    protected static int nativeGetQuestSpatialPresentationState() {
        synchronized (Engine.class) {
            return Engine.presentationState;
        }
    }

    @Implementation
    protected static int nativeGetQuestSpatialRadarDisplayMode() {
        synchronized (Engine.class) {
            return Engine.running ? Engine.radarMode : 0;
        }
    }

    @Implementation
    protected static long nativeGetQuestSpatialRadarGeneration() {
        synchronized (Engine.class) {
            return Engine.radarGeneration;
        }
    }

    @Implementation
    protected static int nativeGetQuestSpatialRadarHeight() {
        return Engine.RADAR_SIZE;
    }

    @Implementation
    protected static int nativeGetQuestSpatialRadarWidth() {
        return Engine.RADAR_SIZE;
    }

    @Implementation
    protected static long nativeGetQuestSpatialSidebarGeneration() {
        synchronized (Engine.class) {
            return Engine.sidebarGeneration;
        }
    }

    @Implementation
    protected static int nativeGetQuestSpatialSidebarHeight() {
        return Engine.SIDEBAR_HEIGHT;
    }

    @Implementation
    protected static int nativeGetQuestSpatialSidebarHintSize() {
        return 192;
    }

    @Implementation
    protected static int nativeGetQuestSpatialSidebarWidth() {
        return Engine.SIDEBAR_WIDTH;
    }

    @Implementation
    protected static boolean nativeIsQuestSpatialRadarFrameReady() {
        synchronized (Engine.class) {
            return Engine.running && Engine.radarEnabled && Engine.radarGeneration > 0;
        }
    }

    @Implementation
    protected static boolean nativeIsQuestSpatialRadarScoreAvailable() {
        synchronized (Engine.class) {
            return Engine.missionActive;
        }
    }

    @Implementation
    protected static boolean nativeIsSpatialMissionActive() {
        synchronized (Engine.class) {
            return Engine.missionActive;
        }
    }

    @Implementation
    protected static boolean nativeIsSpatialRadarReady() {
        synchronized (Engine.class) {
            return Engine.running;
        }
    }

    @Implementation
    protected static boolean nativeIsSpatialSidebarReady() {
        synchronized (Engine.class) {
            return Engine.running && Engine.sidebarEnabled;
        }
    }

    @Implementation
    protected static void nativeQueueQuestSpatialSidebarPointer(int x, int y, int phase) {
        Engine.sidebarPointer(x, y, phase);
    }

    @Implementation
    protected static void nativeQueueQuestSpatialSidebarScroll(int x, int y, float dx, float dy) {
        synchronized (Engine.class) {
            Engine.sidebarInput.add("scroll " + x + "," + y + " " + dx + "," + dy);
            Engine.sidebarGeneration++;
        }
    }
}
