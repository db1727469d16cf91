package org.solrevo.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.solrevo.android.SolreVoActivity;

/**
 * Stand-in for the native game engine (libSDL2.so and libmain.so), which is not in the repository.
 * Plain engine state that the app's natives read and change through the shadows beside this class,
 * plus host controls with which a run plays the engine's part where the real engine would act on
 * its own (opening the multiplayer dialog, changing the presentation state, selecting units).
 */
public final class Engine {
    public static final int RADAR_SIZE = 128;
    public static final int SIDEBAR_WIDTH = 160;
    public static final int SIDEBAR_HEIGHT = 242;

    /** One selected object as the selection snapshot describes it. */
    public static final class Selected {
        final int type;
        final String name;
        final int health;
        final int maxHealth;
        final int actionId;

        public Selected(int type, String name, int health, int maxHealth, int actionId) {
            this.type = type;
            this.name = name;
            this.health = health;
            this.maxHealth = maxHealth;
            this.actionId = actionId;
        }
    }

    static boolean running;
    static boolean missionActive;
    static int presentationState;
    static int faction;
    static int playerColor;
    static boolean handPanMode;
    static int languagePreference = -1;
    static boolean radarEnabled;
    static boolean sidebarEnabled;
    static int radarMode = 1;
    static long radarGeneration;
    static long sidebarGeneration;
    static long sidebarHintGeneration;
    static String sidebarHint;
    static String sidebarBuildable;
    static int sidebarBuildableCost;
    static long selectionGeneration;
    static long tacticalGeneration;
    static int activeMode;
    static int radarFeedback;
    static final int[] groupCounts = new int[10];
    static final List<Selected> selection = new ArrayList<>();
    static int radarCenter = (64 << 8) | 64;
    static final int[] bookmarks = {-1, -1, -1, -1};
    static boolean diagnosticsEnabled;
    static boolean vehicleTracing;
    static final StringBuilder diagnosticRecords = new StringBuilder();

    /** What the engine received, in order, for a run to read back. */
    public static final List<String> keys = new ArrayList<>();
    public static final List<Integer> multiplayerChoices = new ArrayList<>();
    public static final List<String> commands = new ArrayList<>();
    public static final List<String> sidebarInput = new ArrayList<>();
    public static final List<String> relayEvents = new ArrayList<>();
    public static int baseCenterRequests;

    private Engine() {}

    static synchronized void reset() {
        running = missionActive = handPanMode = false;
        radarEnabled = sidebarEnabled = false;
        diagnosticsEnabled = vehicleTracing = false;
        presentationState = faction = 0;
        playerColor = -1;
        languagePreference = -1;
        radarMode = 1;
        radarGeneration = sidebarGeneration = sidebarHintGeneration = 0;
        selectionGeneration = tacticalGeneration = 0;
        activeMode = radarFeedback = baseCenterRequests = 0;
        radarCenter = (64 << 8) | 64;
        sidebarHint = sidebarBuildable = null;
        sidebarBuildableCost = 0;
        java.util.Arrays.fill(groupCounts, 0);
        java.util.Arrays.fill(bookmarks, -1);
        selection.clear();
        diagnosticRecords.setLength(0);
        keys.clear();
        multiplayerChoices.clear();
        commands.clear();
        sidebarInput.clear();
        relayEvents.clear();
    }

    /**
     * SDL's main entry: the engine starts afresh, with a mission running (gameplay, first faction,
     * first colour).
     */
    static synchronized void start() {
        reset();
        running = true;
        missionActive = true;
        presentationState = 1;
        faction = 1;
        playerColor = 0;
        radarGeneration = 1;
        sidebarGeneration = 1;
        selectionGeneration = 1;
        tacticalGeneration = 1;
    }

    static synchronized void quit() {
        running = false;
        missionActive = false;
        presentationState = 0;
    }

    static synchronized void record(String record) {
        if (diagnosticsEnabled) diagnosticRecords.append(record).append('\n');
    }

    // ----- host controls -----

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized boolean handPanMode() {
        return handPanMode;
    }

    public static synchronized int languagePreference() {
        return languagePreference;
    }

    public static synchronized boolean diagnosticsEnabled() {
        return diagnosticsEnabled;
    }

    public static synchronized boolean vehicleTracing() {
        return vehicleTracing;
    }

    public static synchronized int groupCount(int group) {
        return groupCounts[group];
    }

    public static synchronized void setPresentationState(int state) {
        presentationState = state;
    }

    public static synchronized void setMissionActive(boolean active) {
        missionActive = active;
        tacticalGeneration++;
    }

    /** Selects objects as a player's click would; the snapshots follow. */
    public static synchronized void select(Selected... objects) {
        selection.clear();
        java.util.Collections.addAll(selection, objects);
        selectionGeneration++;
        tacticalGeneration++;
    }

    /** Puts a buildable in the sidebar, as the game does when it becomes available to build. */
    public static synchronized void offerBuildable(String name, int cost) {
        sidebarBuildable = name;
        sidebarBuildableCost = cost;
        sidebarGeneration++;
    }

    /** The engine asks the running game activity to open its multiplayer transport dialog. */
    public static void openMultiplayerDialog() {
        ((SolreVoActivity) SDLActivity.getContext()).showMultiplayerTransportDialog();
    }

    // ----- snapshots -----

    static synchronized long copyFrame(ByteBuffer destination, int stride, long expected,
            long generation, int width, int height, int rgb) {
        if (generation <= 0) return 0;
        if (generation == expected) return expected;
        if (destination.capacity() < stride * height) return 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = y * stride + x * 4;
                destination.put(offset, (byte) (rgb >> 16));
                destination.put(offset + 1, (byte) (rgb >> 8));
                destination.put(offset + 2, (byte) rgb);
                destination.put(offset + 3, (byte) 0xff);
            }
        }
        return generation;
    }

    static int radarColor() {
        return radarMode == 2 ? 0x1e286e : radarMode == 3 ? 0x5a4614 : 0x145a28;
    }

    static synchronized long copyTactical(ByteBuffer destination, long expected) {
        if (tacticalGeneration <= 0) return 0;
        if (tacticalGeneration == expected) return expected;
        ByteBuffer out = header(destination, 64, 1, tacticalGeneration);
        out.put(12, (byte) (missionActive ? 1 : 0));
        out.put(13, (byte) activeMode);
        out.putShort(14, (short) selection.size());
        for (int group = 0; group < 10; group++) {
            out.putShort(16 + group * 2, (short) groupCounts[group]);
        }
        return tacticalGeneration;
    }

    static synchronized long copySelection(ByteBuffer destination, long expected) {
        if (selectionGeneration == expected) return expected;
        ByteBuffer out = header(destination, 1440, 3, selectionGeneration);
        if (!selection.isEmpty()) {
            int health = 0;
            int maxHealth = 0;
            out.put(12, (byte) 1);
            out.put(13, (byte) (selection.size() == 1 ? 1 : 2));
            out.putShort(14, (short) Math.min(16, selection.size()));
            out.putInt(16, selection.size());
            out.putInt(20, faction);
            putText(out, 32, "Player", 64);
            for (int i = 0; i < selection.size() && i < 16; i++) {
                Selected object = selection.get(i);
                int offset = 96 + i * 84;
                out.put(offset, (byte) object.type);
                out.putInt(offset + 4, object.health);
                out.putInt(offset + 8, object.maxHealth);
                out.putInt(offset + 12, object.maxHealth == 0 ? 0 : object.health * 100 / object.maxHealth);
                out.putInt(offset + 16, object.actionId);
                putText(out, offset + 20, object.name, 64);
                health += object.health;
                maxHealth += object.maxHealth;
            }
            out.putInt(24, health);
            out.putInt(28, maxHealth);
        }
        return selectionGeneration;
    }

    static synchronized long copySidebarHint(ByteBuffer destination, long expected) {
        if (sidebarHintGeneration == expected) return expected;
        ByteBuffer out = header(destination, 192, 1, sidebarHintGeneration);
        if (sidebarHint != null) {
            out.put(12, (byte) 1);
            out.putInt(16, sidebarBuildableCost);
            putText(out, 24, sidebarHint, 168);
        }
        return sidebarHintGeneration;
    }

    /** A cleared little-endian snapshot of {@code size} bytes that starts with its version and generation. */
    private static ByteBuffer header(ByteBuffer destination, int size, int version, long generation) {
        ByteBuffer out = destination.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size; i++) out.put(i, (byte) 0);
        out.putInt(0, version);
        out.putLong(4, generation);
        return out;
    }

    private static void putText(ByteBuffer out, int offset, String text, int capacity) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length && i < capacity - 1; i++) out.put(offset + i, bytes[i]);
    }

    // ----- commands -----

    static synchronized boolean tacticalCommand(int type, int argument) {
        if (!missionActive) return false;
        commands.add(type + ":" + argument);
        record("tactical type=" + type + " arg=" + argument);
        if (type >= 1 && type <= 4 && (argument < 0 || argument > 9)) return false;
        switch (type) {
            case 1: // select group
                selectGroup(argument, false);
                break;
            case 2: // add group to selection
                selectGroup(argument, true);
                break;
            case 3: // assign selection to group
                groupCounts[argument] = selection.size();
                break;
            case 20: case 21: case 22: case 23:
                activeMode = type - 19;
                break;
            case 24:
                activeMode = 0;
                break;
            case 30: // recall radar bookmark
                if (argument < 0 || argument > 3 || bookmarks[argument] < 0) return false;
                radarCenter = bookmarks[argument];
                radarGeneration++;
                break;
            case 31: // store radar bookmark
                if (argument < 0 || argument > 3) return false;
                bookmarks[argument] = radarCenter;
                break;
            default:
                break;
        }
        tacticalGeneration++;
        return true;
    }

    private static void selectGroup(int group, boolean add) {
        if (!add) selection.clear();
        for (int i = 0; i < groupCounts[group]; i++) {
            selection.add(new Selected(1, "Group " + (group + 1), 100, 100, 1));
        }
        selectionGeneration++;
    }

    static synchronized void radarAction(int x, int y) {
        commands.add("radar-action:" + x + "," + y);
        // A click on the radar moves the selection there; the engine reports it back as feedback.
        radarFeedback = (1 << 16) | ((x & 0xff) << 8) | (y & 0xff);
        radarGeneration++;
    }

    static synchronized void radarCenter(int x, int y) {
        commands.add("radar-center:" + x + "," + y);
        radarCenter = ((x & 0xff) << 8) | (y & 0xff);
        radarGeneration++;
    }

    static synchronized int consumeRadarFeedback() {
        int feedback = radarFeedback;
        radarFeedback = 0;
        return feedback;
    }

    static synchronized void sidebarPointer(int x, int y, int phase) {
        sidebarInput.add("pointer " + x + "," + y + " phase=" + phase);
        if (phase == 7) {
            // Hovering the sidebar's buildable names it and its cost.
            if (sidebarHint == null && sidebarBuildable != null) {
                sidebarHint = sidebarBuildable;
                sidebarHintGeneration++;
            }
        } else {
            sidebarGeneration++;
        }
    }

    // ----- spatial events -----

    /** Spatial events not yet polled: 1 accepted command, 2 construction complete, 3 unit lost,
     *  4 base under attack, 5 radar power loss. */
    static final java.util.ArrayDeque<Integer> spatialEvents = new java.util.ArrayDeque<>();

    /** The engine reports a spatial event, as it does when the game sees it happen. */
    public static synchronized void postSpatialEvent(int kind) {
        spatialEvents.add(kind);
    }

    static synchronized void clearSpatialEvents() {
        spatialEvents.clear();
    }

    static synchronized int pollSpatialEvent() {
        Integer kind = spatialEvents.poll();
        return kind == null ? 0 : kind;
    }
}
