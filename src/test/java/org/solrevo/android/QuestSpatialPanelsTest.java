/*
 * Plays the radar, sidebar and selection-info panels through view input as the player would.
 * startSpatialGame builds the launcher and the game activity it asks for with ActivityControllers,
 * then closes the instructions; panel waits until a view of the wanted class is shown. Drawn
 * replays a view's draw into a recording canvas, so the tests find labels, frame images and
 * markers by where they were drawn and send touches, hovers and scrolls there. Results are read
 * from the Engine double (commands, sidebarInput, group counts) and from the scene's haptic
 * pulses. resetEngine tears the controllers down before and after each test.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.meta.spatial.core.Entity;
import com.meta.spatial.isdk.IsdkInputListenerSystem;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.toolkit.Controller;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Reflection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.solrevo.host.Engine;
import org.solrevo.host.GameDataFiles;
import org.solrevo.host.ShadowQuestSpatialActivity;

/** The radar, sidebar and selection-info panels of the spatial workspace, as the player uses them. */
@RunWith(RobolectricTestRunner.class)
public class QuestSpatialPanelsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order, so that resetEngine can end the game activity before the launcher.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private QuestSpatialActivity spatial;
    private View root;

    @Before
    @After
    public void resetEngine() {
        // Newest first, and only controllers not yet destroyed, so an activity finished by the app
        // itself is not torn down twice.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        ShadowQuestSpatialActivity.reset();
    }

    /** Installed game data, the launcher started, the game panel's activity started by the device. */
    private void startSpatialGame() throws Exception {
        GameDataFiles.install(app);
        ActivityController<QuestSpatialActivity> controller =
                Robolectric.buildActivity(QuestSpatialActivity.class).setup();
        controllers.add(controller);
        spatial = controller.get();
        root = spatial.getWindow().getDecorView();
        Intent game = shadowOf(spatial).getNextStartedActivity();
        controllers.add(Robolectric.buildActivity(SolreVoActivity.class, game).setup());
        // 2.5 s lets the instructions appear; closing them keeps them from covering the panels.
        idle(2500);
        TestViews.withText(root, app.getString(R.string.quest_instructions_close)).performClick();
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis, running each task that falls due; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T panel(Class<T> type) throws InterruptedException {
        return TestViews.await(() -> {
            // Yields null until a view of type is attached and shown, so await has nothing to
            // return before the panel appears.
            T view = find(root, type);
            return view != null && view.isShown() ? view : null;
        });
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, testing the view itself first, and returns the first match in child order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a panel draws, as the player sees it: texts, circles and images, with their places. */
    private static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<PointF> textPlaces = new ArrayList<>();
        final List<PointF> circles = new ArrayList<>();
        final List<RectF> images = new ArrayList<>();

        Drawn(View view) {
            // At least 1 by 1, because createBitmap refuses a zero width or height before layout.
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        /** Vertical shifts of translate, undone as save and restoreToCount say. */
        private final ArrayDeque<Float> savedShifts = new ArrayDeque<>();
        /**
         * Sum of the dy of each translate since the last restore; x shifts are not tracked, so
         * recorded x positions stay in the coordinates of the innermost translate.
         */
        private float shift;

        @Override
        public int save() {
            // Returns the depth after the push, which on a base count of one equals what the real
            // canvas returns before the save. The first save gives 1, and restoreToCount(1) pops
            // that entry and brings shift back.
            savedShifts.push(shift);
            super.save();
            return savedShifts.size();
        }

        @Override
        public void restoreToCount(int count) {
            while (savedShifts.size() >= count) shift = savedShifts.pop();
            super.restoreToCount(count);
        }

        @Override
        public void translate(float dx, float dy) {
            shift += dy;
            super.translate(dx, dy);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // The shift is added so that the text lands at its vertical place in the view,
            // wherever the panel translated before drawing it.
            textPlaces.add(new PointF(x, y + shift));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            circles.add(new PointF(x, y));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect source, RectF destination, Paint paint) {
            // Only this overload is recorded, so images holds just bitmaps drawn into a
            // destination rectangle.
            images.add(new RectF(destination));
        }

        /** Where [text] is drawn last (labels come after the status line). */
        PointF place(String text) {
            int index = texts.lastIndexOf(text);
            // Fails the test, listing all drawn texts, when the label was not drawn.
            assertTrue(text + " not drawn in " + texts, index >= 0);
            return textPlaces.get(index);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // A one-pointer touchscreen event whose down time equals its event time; it is recycled
        // once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, PointF at) {
        touch(view, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(view, MotionEvent.ACTION_UP, at.x, at.y);
        // idle(0) runs the work the tap posted, such as queued engine requests or a redraw.
        idle(0);
    }

    private void tapLabel(View view, int resource) {
        // Taps at the label's drawn origin: its x and baseline y.
        tap(view, new Drawn(view).place(app.getString(resource)));
    }

    /** A hover or a vertical scroll of a pointing device at x, y. */
    private static void pointer(View view, int action, float x, float y, float scroll) {
        // A mouse tool on SOURCE_MOUSE goes through dispatchGenericMotionEvent, which is where
        // hover and scroll arrive; AXIS_VSCROLL carries the scroll amount.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        view.dispatchGenericMotionEvent(event);
        event.recycle();
    }

    private String label(int resource, Object... arguments) {
        return app.getString(resource, arguments);
    }

    @Test
    public void s5RadarShowsTheFrameSwitchesModesActsOnTapsAndKeepsBookmarks() throws Exception {
        startSpatialGame();
        QuestSpatialRadarView radar = panel(QuestSpatialRadarView.class);
        // The radar counts as live once it draws a frame image.
        Drawn live = TestViews.await(() -> {
            Drawn drawn = new Drawn(radar);
            return drawn.images.isEmpty() ? null : drawn;
        });
        assertTrue(live.texts.contains(app.getString(R.string.quest_radar_status_live)));

        // Near, Score and Map switch the engine's mode, and the radar says which one it shows.
        tapLabel(radar, R.string.quest_radar_mode_near);
        TestViews.await(() -> new Drawn(radar).texts.contains(app.getString(R.string.quest_radar_status_near)));
        idle(400);
        tapLabel(radar, R.string.quest_radar_mode_score);
        // In Score mode the score status text is drawn twice, so the wait is for two copies of it.
        TestViews.await(() -> new Drawn(radar).texts.stream()
                .filter(app.getString(R.string.quest_radar_status_score)::equals).count() == 2);
        idle(400);
        tapLabel(radar, R.string.quest_radar_mode_map);
        TestViews.await(() -> new Drawn(radar).texts.contains(app.getString(R.string.quest_radar_status_live)));

        // A tap on the map queues the radar action at the texel under it; the move marker shows there.
        RectF map = new Drawn(radar).images.get(0);
        // The map image spans 128 texels; +0.5 aims at the middle of texel 32, 96 so that flooring
        // cannot slip to a neighbour.
        float cell = map.width() / 128f;
        tap(radar, new PointF(map.left + 32.5f * cell, map.top + 96.5f * cell));
        assertTrue(Engine.commands.toString(), Engine.commands.contains("radar-action:32,96"));
        idle(40);
        // After 40 ms exactly one move marker is drawn, centred on the tapped point within half a
        // pixel.
        List<PointF> markers = new Drawn(radar).circles;
        assertEquals(1, markers.size());
        assertEquals(map.left + 32.5f * cell, markers.get(0).x, 0.5f);
        assertEquals(map.top + 96.5f * cell, markers.get(0).y, 0.5f);

        // Store + 2 keeps the view in slot 2; 2 jumps back to it; an empty slot only says so.
        tapLabel(radar, R.string.tactical_bookmark_store);
        // Slot 2 reaches the engine as 1: storing gives 31:1 and jumping gives 30:1. The empty
        // slot 3 would give 30:2, which must be absent.
        tap(radar, new Drawn(radar).place("2"));
        tap(radar, new Drawn(radar).place("2"));
        tap(radar, new Drawn(radar).place("3"));
        assertTrue(Engine.commands.toString(), Engine.commands.containsAll(List.of("31:1", "30:1")));
        assertFalse(Engine.commands.contains("30:2"));
        assertTrue(new Drawn(radar).texts.contains(app.getString(R.string.tactical_bookmark_empty, 3)));
    }

    @Test
    public void s6SidebarShowsTheFrameForwardsPointerHoverAndScrollAndNamesTheBuildable() throws Exception {
        startSpatialGame();
        // Offered before the sidebar is found, so the engine can report its name and cost on
        // hover.
        Engine.offerBuildable("Power Plant", 300);
        QuestSpatialSidebarView sidebar = panel(QuestSpatialSidebarView.class);
        Drawn drawn = new Drawn(sidebar);
        assertEquals(1, drawn.images.size());
        assertTrue(drawn.texts.contains(app.getString(R.string.quest_sidebar_status_live)));
        RectF frame = drawn.images.get(0);
        // The frame is 160 texels wide; x and y aim at the middle of texel 20, 100.
        float cell = frame.width() / 160f;
        float x = frame.left + 20.5f * cell;
        float y = frame.top + 100.5f * cell;

        // Press, drag out past the right edge (pinned to the last texel), release.
        Engine.sidebarInput.clear();
        touch(sidebar, MotionEvent.ACTION_DOWN, x, y);
        // The first move reaches 150, 241; the second leaves past the right edge and is pinned to
        // 159, keeping y 100; the release reports that pinned texel.
        touch(sidebar, MotionEvent.ACTION_MOVE, x + 130f * cell, y + 141f * cell);
        touch(sidebar, MotionEvent.ACTION_MOVE, frame.right + 40f, y);
        touch(sidebar, MotionEvent.ACTION_UP, frame.right + 40f, y);
        // A press taken over by a grab of the panel is cancelled where it was.
        touch(sidebar, MotionEvent.ACTION_DOWN, frame.left, frame.bottom - 1f);
        PanelSceneObject sidebarPanel = spatial.getScene().getPanelSceneObjects().stream()
                .filter(panel -> panel.getView() == sidebar).findFirst().get();
        IsdkInputListenerSystem input = (IsdkInputListenerSystem) spatial.getSystemManager()
                .tryFindSystem(Reflection.getOrCreateKotlinClass(IsdkInputListenerSystem.class));
        Entity hand = Entity.create();
        input.deliverGrab(sidebarPanel, hand, true);
        input.deliverGrab(sidebarPanel, hand, false);
        // A scroll of -1 goes to the engine as 0.0, -1.0 at the texel under the pointer.
        pointer(sidebar, MotionEvent.ACTION_SCROLL, x, y, -1f);
        assertEquals(List.of("pointer 20,100 phase=0", "pointer 150,241 phase=2", "pointer 159,100 phase=2",
                "pointer 159,100 phase=1", "pointer 0,241 phase=0", "pointer 0,241 phase=3",
                "scroll 20,100 0.0,-1.0"), Engine.sidebarInput);

        // Hovering the buildable shows its name and cost until the pointer leaves.
        pointer(sidebar, MotionEvent.ACTION_HOVER_MOVE, x, y, 0f);
        // A hover reports phase 7 at texel 20, 100, and the caption joins the name and cost.
        assertEquals("pointer 20,100 phase=7", Engine.sidebarInput.get(Engine.sidebarInput.size() - 1));
        TestViews.await(() -> new Drawn(sidebar).texts.contains("Power Plant  \u00b7  $300"));
        pointer(sidebar, MotionEvent.ACTION_HOVER_EXIT, x, y, 0f);
        // Leaving with the pointer brings back the live status in place of the caption.
        assertTrue(new Drawn(sidebar).texts.contains(app.getString(R.string.quest_sidebar_status_live)));
    }

    @Test
    public void s7SelectionInfoShowsTheSelectionAndQueuesGroupAndCommandTaps() throws Exception {
        startSpatialGame();
        QuestSpatialSelectionInfoView info = panel(QuestSpatialSelectionInfoView.class);

        Engine.select(new Engine.Selected(1, "Medium Tank", 300, 400, 2));
        List<String> single = TestViews.await(() -> {
            List<String> texts = new Drawn(info).texts;
            return texts.contains("Medium Tank") ? texts : null;
        });
        // One selection gives the single layout: category, owner, current action, and health as
        // 300 / 400.
        assertTrue(single.toString(), single.containsAll(List.of(
                label(R.string.quest_selection_info_category) + "  " + label(R.string.quest_selection_info_unit),
                label(R.string.quest_selection_info_owner) + "  Player",
                label(R.string.quest_selection_info_action) + "  " + label(R.string.quest_selection_info_action_move),
                "300 / 400")));

        Engine.select(new Engine.Selected(1, "Medium Tank", 300, 400, 2),
                new Engine.Selected(3, "Minigunner", 25, 50, 1));
        List<String> multi = TestViews.await(() -> {
            List<String> texts = new Drawn(info).texts;
            return texts.contains("Minigunner") ? texts : null;
        });
        // Two selections give the list layout, rows with compact health such as 300/400, and
        // summed totals: 300 + 25 = 325 over 400 + 50 = 450.
        assertTrue(multi.toString(), multi.containsAll(List.of(label(R.string.quest_selection_info_multi_title),
                "2 " + label(R.string.quest_selection_info_selected_many), "Medium Tank", "300/400",
                "25/50", "325 / 450")));

        // Groups: assign the selection to group 1, then select group 1; a controller feels each.
        Entity controller = Entity.create(new Controller());
        IsdkSystem pointers = (IsdkSystem) spatial.getSystemManager()
                .tryFindSystem(Reflection.getOrCreateKotlinClass(IsdkSystem.class));
        // A controller hover makes haptic feedback go to that controller entity.
        pointers.deliver(new PointerEvent(PointerEventType.Hover.getId(), 0, controller, null));
        tapLabel(info, R.string.tactical_tab_groups);
        idle(100);
        tapLabel(info, R.string.tactical_group_assign);
        tap(info, new Drawn(info).place("1"));
        // Group 1 is stored at index 0; both selected units are assigned, and selecting group 1
        // then sends 1:0.
        assertEquals(2, Engine.groupCount(0));
        assertTrue(new Drawn(info).texts.contains(label(R.string.tactical_group_assigned, 1)));
        idle(100);
        tap(info, new Drawn(info).place("1"));
        assertEquals("1:0", Engine.commands.get(Engine.commands.size() - 1));
        assertEquals(List.of(controller, controller), spatial.getScene().getSpatialInterface().getHapticPulses());

        // Commands: Stop, then Force move armed and tapped again to cancel it.
        tapLabel(info, R.string.tactical_tab_commands);
        tapLabel(info, R.string.tactical_stop);
        tapLabel(info, R.string.tactical_force_move);
        idle(100);
        tapLabel(info, R.string.tactical_force_move);
        // Assign, select, Stop, arming Force move and cancelling it each send one command, and the
        // controller gets one pulse for each of the five.
        assertEquals(List.of("3:0", "1:0", "10:0", "20:0", "24:0"), Engine.commands);
        assertEquals(5, spatial.getScene().getSpatialInterface().getHapticPulses().size());

        // A long list scrolled to its end shows its last row inside the panel.
        tapLabel(info, R.string.tactical_tab_info);
        Engine.Selected[] many = new Engine.Selected[16];
        // 16 rows, more than fit the panel height.
        for (int i = 0; i < many.length; i++) many[i] = new Engine.Selected(3, "Unit " + i, 25, 50, 1);
        Engine.select(many);
        TestViews.await(() -> new Drawn(info).texts.contains("Unit 15"));
        // A scroll of -40 moves the list to its end, so the last row is drawn above the panel's
        // bottom edge.
        pointer(info, MotionEvent.ACTION_SCROLL, 20, 200, -40f);
        assertTrue(new Drawn(info).place("Unit 15").y < info.getHeight());
    }
}
