/*
 * Hosts the spatial launcher panel and routes the user to one of three places: the data importer,
 * the flat game, or the spatial game. The launcher panel is built once and then rebuilt in place
 * with three buttons. Its text depends on whether game data is installed. The importer runs for
 * result 4701, and onActivityResult either starts the spatial game or shows the launcher again. A
 * set of boolean guards (fallbackStarted, importerActive, spatialFailureHandoffPending,
 * sceneReady) keeps a handoff from running twice or after finishing. SupportPanelLayout logs its
 * size and pointer input without consuming events.
 */
package org.solrevo.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.meta.spatial.toolkit.AppSystemActivity;

public final class QuestSpatialActivity extends AppSystemActivity {

  private static native void nativeClearQuestSpatialEvents();

  private static native int nativePollQuestSpatialEvent();

  /**
   * Volatile, so a write made on one thread is visible when another thread reads it.
   */
  private volatile boolean arrangementMode;
  /**
   * Set just before handing off to a flat activity and cleared if that launch fails; while set, it
   * blocks importer launches, launcher refreshes and a second handoff.
   */
  private boolean fallbackStarted;
  /**
   * True from the moment the importer is launched until the result for request 4701 arrives; it
   * suppresses launcher refreshes and a second importer launch.
   */
  private boolean importerActive;
  /**
   * Stays null until createLauncherPanelView runs; after that, refreshes rebuild this same view.
   */
  private LinearLayout launcherPanelView;
  private boolean radarDocked;
  private boolean sceneReady;
  private boolean selectionInfoDocked;
  private boolean sidebarDocked;
  /**
   * While set, both flat handoff paths return without doing anything.
   */
  private boolean spatialFailureHandoffPending;

  /**
   * Builds a white label from a string resource and marks it as important for accessibility.
   */
  private TextView supportText(LinearLayout root, int resource, float size) {
    TextView text = new TextView(root.getContext());
    text.setText(localizedString(resource));
    text.setTextColor(Color.WHITE);
    text.setTextSize(size);
    text.setImportantForAccessibility(
        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    return text;
  }

  /**
   * Starts from toolbarButton and then overrides its text size to 14 and its minimum height to
   * 48dp.
   */
  private Button supportButton(LinearLayout root, int text, int description, View.OnClickListener click) {
    Button button = toolbarButton(root.getContext(), text, description, click);
    button.setTextSize(14.0F);
    button.setMinHeight(dp(root.getContext(), 48));
    return button;
  }

  /**
   * The generated id gives each radio its own id, and the tag carries the mode ordinal as an
   * Integer so it can be read back from the checked view.
   */
  private RadioButton toolbarModeRadio(Context context, int label, int description, int modeOrdinal) {
    RadioButton radio = new RadioButton(context);
    radio.setId(View.generateViewId());
    radio.setText(localizedString(label));
    radio.setContentDescription(localizedString(description));
    radio.setTextColor(Color.WHITE);
    radio.setTextSize(15.0F);
    radio.setMinHeight(dp(context, 40));
    radio.setTag(Integer.valueOf(modeOrdinal));
    radio.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    return radio;
  }

  /**
   * Converts dp to whole pixels with rounding; for example, 28dp at density 1.5 gives 42px.
   */
  private static int dp(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Resolves the string through LanguagePreferences.wrap on every call, so text follows the
   * language chosen at that moment.
   */
  private String localizedString(int resource) {
    return LanguagePreferences.wrap(getApplicationContext()).getString(resource);
  }

  /**
   * Runs the check once before posting to avoid a needless post, and again inside the runnable
   * because the flags can change before it runs.
   */
  private void showLauncherAfterSceneReady() {
    if (!sceneReady || fallbackStarted || importerActive || isFinishing()) {
      return;
    }
    runOnUiThread(() -> {
      if (!sceneReady || fallbackStarted || importerActive || isFinishing()) {
        return;
      }
      refreshLauncherPanelView();
    });
  }

  /**
   * Keeps root in launcherPanelView so that later refreshes re-render this same view instead of
   * building a new one.
   */
  private View createLauncherPanelView(Context context) {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(dp(context, 28), dp(context, 24), dp(context, 28), dp(context, 24));
    root.setBackgroundColor(Color.rgb(22, 29, 39));
    root.setFocusable(true);
    root.setFocusableInTouchMode(true);
    launcherPanelView = root;
    renderLauncherPanel(root);
    Log.i("QuestSpatial", "Q0 launcher panel View created");
    return root;
  }

  /**
   * Rebuilds the content in place, then requests layout and a redraw so the new children appear.
   */
  private void refreshLauncherPanelView() {
    if (launcherPanelView == null) {
      Log.w("QuestSpatial", "Q0 launcher panel View is not ready yet");
      return;
    }
    renderLauncherPanel(launcherPanelView);
    launcherPanelView.requestLayout();
    launcherPanelView.invalidate();
  }

  private void renderLauncherPanel(LinearLayout root) {
    // Clears the old children first, so a re-render replaces the panel's content rather than
    // appending to it.
    root.removeAllViews();

    TextView title = new TextView(root.getContext());
    title.setText(localizedString(R.string.quest_spatial_title));
    title.setTextColor(Color.WHITE);
    title.setTextSize(25.0F);
    title.setGravity(Gravity.CENTER);
    root.addView(title, wrapParams(root.getContext(), dp(root.getContext(), 8)));

    TextView status = new TextView(root.getContext());
    status.setText(localizedString(R.string.quest_spatial_status));
    status.setTextColor(Color.rgb(142, 221, 255));
    status.setTextSize(17.0F);
    status.setGravity(Gravity.CENTER);
    root.addView(status, wrapParams(root.getContext(), dp(root.getContext(), 4)));

    TextView detail = new TextView(root.getContext());
    // The install state is read at render time, so each refresh can switch between the ready and
    // import-required text.
    detail.setText(localizedString(
        AndroidGameData.isInstalled(this)
            ? R.string.quest_spatial_ready
            : R.string.quest_spatial_import_required));
    detail.setTextColor(Color.WHITE);
    detail.setTextSize(16.0F);
    detail.setGravity(Gravity.CENTER);
    root.addView(detail, wrapParams(root.getContext(), dp(root.getContext(), 14)));

    Button importButton = createPanelButton(root.getContext(), R.string.quest_spatial_import, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openImporterForSpatialReturn();
      }
    });
    root.addView(importButton, buttonParams(root.getContext(), dp(root.getContext(), 8)));

    Button flatButton = createPanelButton(root.getContext(), R.string.quest_spatial_flat, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With data installed this goes straight to the flat game; otherwise openFlatFallback
        // opens the importer as a plain activity.
        if (AndroidGameData.isInstalled(QuestSpatialActivity.this)) {
          openFlatGame();
        } else {
          openFlatFallback();
        }
      }
    });
    root.addView(flatButton, buttonParams(root.getContext(), dp(root.getContext(), 8)));

    Button keepOpenButton = createPanelButton(root.getContext(), R.string.quest_spatial_close, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    root.addView(keepOpenButton, buttonParams(root.getContext(), 0));
  }

  private Button createPanelButton(Context context, int textResource, View.OnClickListener listener) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setText(localizedString(textResource));
    button.setTextSize(18.0F);

    button.setTextColor(Color.WHITE);
    button.setMinHeight(dp(context, 54));
    button.setGravity(Gravity.CENTER);
    button.setFocusable(true);
    button.setClickable(true);
    button.setOnClickListener(listener);
    return button;
  }

  /**
   * Creates full-width, content-height parameters with the given bottom margin.
   */
  private static LinearLayout.LayoutParams wrapParams(Context context, int bottomMargin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = bottomMargin;
    return params;
  }

  /**
   * Buttons get a fixed height of 60dp instead of wrapping their content.
   */
  private static LinearLayout.LayoutParams buttonParams(Context context, int bottomMargin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(context, 60));
    params.bottomMargin = bottomMargin;
    return params;
  }

  /**
   * Sets importerActive before launching so a second tap is ignored; the extra flags the importer
   * to return here, and its result arrives in onActivityResult under 4701.
   */
  private void openImporterForSpatialReturn() {
    if (fallbackStarted || importerActive || isFinishing()) {
      return;
    }
    importerActive = true;
    Intent intent = new Intent(this, GameDataImportActivity.class)
        .putExtra("org.solrevo.android.RETURN_TO_SPATIAL", true);
    try {
      startActivityForResult(intent, 4701);
    } catch (RuntimeException error) {
      // Clears the guard before falling back so the flat path is not blocked by a failed importer
      // launch.
      importerActive = false;
      Log.e("QuestSpatial", "Unable to open Android import panel", error);
      openFlatFallback();
    }
  }

  /**
   * If data is missing, this routes to the importer instead of the flat game. fallbackStarted is
   * set before the launch so re-entry is blocked; on failure it is cleared and a toast is shown,
   * and on success this activity finishes.
   */
  private void openFlatGame() {
    if (fallbackStarted || spatialFailureHandoffPending || isFinishing()) {
      return;
    }
    if (!AndroidGameData.isInstalled(this)) {
      openImporterForSpatialReturn();
      return;
    }
    // Haptics are stopped before leaving for the flat activity.
    stopQuestSpatialHaptics();
    fallbackStarted = true;
    if (!startFlatActivity(new Intent(this, SolreVoActivity.class))) {
      fallbackStarted = false;
      showFatalFallback();
      return;
    }
    finish();
  }

  /**
   * Same flat handoff as openFlatGame when data is installed. Otherwise the importer is started
   * without a result, so nothing returns here and this activity finishes. The catch covers both
   * launches.
   */
  private void openFlatFallback() {
    if (fallbackStarted || spatialFailureHandoffPending || isFinishing()) {
      return;
    }
    stopQuestSpatialHaptics();
    fallbackStarted = true;
    try {
      if (AndroidGameData.isInstalled(this)) {
        if (!startFlatActivity(new Intent(this, SolreVoActivity.class))) {
          fallbackStarted = false;
          showFatalFallback();
          return;
        }
      } else {
        startActivity(new Intent(this, GameDataImportActivity.class));
      }
    } catch (RuntimeException error) {
      Log.e("QuestSpatial", "Flat fallback could not be launched", error);
      fallbackStarted = false;
      showFatalFallback();
      return;
    }
    finish();
  }

  /**
   * requestFlatMode returns a generation, or -1 when the flat engine lease is already owned. If
   * startActivity then throws, that generation is cancelled so the request is not left
   * outstanding.
   */
  private boolean startFlatActivity(Intent intent) {
    long generation = SolreVoActivity.requestFlatMode();
    if (generation == -1L) {
      Log.e("QuestSpatial", "Flat SDL engine lease is already owned");
      return false;
    }
    try {
      startActivity(intent);
      return true;
    } catch (RuntimeException error) {
      SolreVoActivity.cancelModeRequest(generation);
      Log.e("QuestSpatial", "Flat Activity start failed", error);
      return false;
    }
  }

  /**
   * Posted to the UI thread and skipped once the activity is finishing or destroyed; the toast
   * reads "title: message".
   */
  private void showFatalFallback() {
    runOnUiThread(() -> {
      if (isFinishing() || isDestroyed()) {
        return;
      }
      Toast.makeText(
          this,
          localizedString(R.string.quest_spatial_fallback_title)
              + ": "
              + localizedString(R.string.quest_spatial_fallback_message),
          Toast.LENGTH_LONG).show();
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for any other request code are ignored.
    if (requestCode != 4701) {
      return;
    }
    // Cleared before choosing the next step, so showLauncherAfterSceneReady is not blocked by the
    // flag.
    importerActive = false;
    if (AndroidGameData.isInstalled(this)) {
      startSpatialGameAfterSceneReady();
    } else {
      // The launcher only refreshes if the scene is already ready and no handoff has started.
      showLauncherAfterSceneReady();
    }
  }

  /**
   * Immutable bundle of the four panel poses plus the group-movement and docking flags.
   */
  private static final class WorkspaceState {
    final QuestSpatialPreferences.PoseState table;
    final QuestSpatialPreferences.PoseState radar;
    final QuestSpatialPreferences.PoseState sidebar;
    final QuestSpatialPreferences.PoseState selectionInfo;
    final boolean groupMovement;
    final boolean radarDocked;
    final boolean sidebarDocked;
    final boolean selectionInfoDocked;

    WorkspaceState(QuestSpatialPreferences.PoseState table, QuestSpatialPreferences.PoseState radar,
        QuestSpatialPreferences.PoseState sidebar, QuestSpatialPreferences.PoseState selectionInfo,
        boolean groupMovement, boolean radarDocked, boolean sidebarDocked, boolean selectionInfoDocked) {
      this.table = table;
      this.radar = radar;
      this.sidebar = sidebar;
      this.selectionInfo = selectionInfo;
      this.groupMovement = groupMovement;
      this.radarDocked = radarDocked;
      this.sidebarDocked = sidebarDocked;
      this.selectionInfoDocked = selectionInfoDocked;
    }
  }

  /**
   * Immutable bundle of the four panel poses together with the visibility and arrangement-mode
   * flags at the time it was taken.
   */
  private static final class CinematicWorkspaceSnapshot {
    final QuestSpatialPreferences.PoseState table;
    final QuestSpatialPreferences.PoseState radar;
    final QuestSpatialPreferences.PoseState sidebar;
    final QuestSpatialPreferences.PoseState selectionInfo;
    final boolean radarVisible;
    final boolean sidebarVisible;
    final boolean selectionInfoVisible;
    final boolean toolbarCoreVisible;
    final boolean supportVisible;
    final boolean arrangementMode;

    CinematicWorkspaceSnapshot(QuestSpatialPreferences.PoseState table, QuestSpatialPreferences.PoseState radar,
        QuestSpatialPreferences.PoseState sidebar, QuestSpatialPreferences.PoseState selectionInfo,
        boolean radarVisible, boolean sidebarVisible, boolean selectionInfoVisible, boolean toolbarCoreVisible,
        boolean supportVisible, boolean arrangementMode) {
      this.table = table;
      this.radar = radar;
      this.sidebar = sidebar;
      this.selectionInfo = selectionInfo;
      this.radarVisible = radarVisible;
      this.sidebarVisible = sidebarVisible;
      this.selectionInfoVisible = selectionInfoVisible;
      this.toolbarCoreVisible = toolbarCoreVisible;
      this.supportVisible = supportVisible;
      this.arrangementMode = arrangementMode;
    }
  }

  /** Support panel root that logs its layout size and incoming pointer events. */
  private static final class SupportPanelLayout extends LinearLayout {
    /**
     * Uptime in milliseconds of the last move event that was logged; this is the basis for the
     * throttle.
     */
    private long lastMoveLogMillis;

    SupportPanelLayout(Context context) {
      super(context);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // The expected size is fixed text for comparison in the log and is not checked.
      Log.i("QuestSpatial", "Q3 support View laid out=" + width + "x" + height + " expected=688x720px-at-800dp/m");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      logPointer("touch", event);
      // Logging never consumes the event; dispatch continues normally.
      return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
      logPointer("hover", event);
      return super.dispatchHoverEvent(event);
    }

    /**
     * Logs the position normalized to the view size. For example, x=172 in a 688-wide view gives
     * u=0.25, which is "left". A zero width or height yields -1 for that axis, so a zero-width
     * view always reports "left".
     */
    private void logPointer(String kind, MotionEvent event) {
      if (event == null) {
        return;
      }
      int action = event.getActionMasked();
      long now = SystemClock.uptimeMillis();
      boolean motion = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE;
      // Move events are throttled to one log line per 500 ms.
      if (motion && now - lastMoveLogMillis < 500L) {
        return;
      }
      // Only a move that gets logged restarts the 500 ms window.
      if (motion) {
        lastMoveLogMillis = now;
      }
      // Of the non-move actions, only down, up, cancel, hover enter and hover exit are logged.
      if (!motion
          && action != MotionEvent.ACTION_DOWN
          && action != MotionEvent.ACTION_UP
          && action != MotionEvent.ACTION_CANCEL
          && action != MotionEvent.ACTION_HOVER_ENTER
          && action != MotionEvent.ACTION_HOVER_EXIT) {
        return;
      }
      float width = getWidth();
      float height = getHeight();
      float v = -1.0F;
      float u;
      if (width > 0.0F) {
        u = event.getX() / width;
      } else {
        u = -1.0F;
      }
      if (height > 0.0F) {
        v = event.getY() / height;
      }
      String side = u < 0.5F ? "left" : "right";
      Log.i("QuestSpatial",
          "Q3 support pointer kind=" + kind + " action=" + action + " local=" + event.getX() + ","
              + event.getY() + " uv=" + u + "," + v + " side=" + side + " view=" + getWidth() + "x" + getHeight()
              + " source=0x" + Integer.toHexString(event.getSource()));
    }
  }
}
