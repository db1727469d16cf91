/*
 * Shows sidebar frames from QuestSpatialSidebarSnapshot inside a themed panel with a title and a
 * status line. Touch, hover and scroll over the shown image are turned into frame coordinates and
 * queued to the native game. Each frame is copied into one of two view-owned bitmaps that swap
 * roles, so onDraw reads a completed copy. Input is handled only while a frame is shown and the
 * outer interaction gate is inactive. A pointer pressed on the image keeps reporting, clamped to
 * the image edge, until it is released or cancelled.
 */
package org.solrevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/** Presents the native sidebar frame and returns pointer input to the game. */
final class QuestSpatialSidebarView extends View {
  interface OuterInteractionGate {
    boolean isOuterInteractionActive();
  }

  private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Paint imageBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Covers the whole native frame. It serves both for the one-to-one copy of captures and as the
   * source rect when scaling into destinationBounds.
   */
  private final Rect sourceBounds =
      new Rect(0, 0, QuestSpatialSidebarGeometry.WIDTH, QuestSpatialSidebarGeometry.HEIGHT);
  private final RectF destinationBounds = new RectF();
  /**
   * Scratch output of the geometry mapping, shared by every input path. cancelPointer reports
   * whatever point was last left here.
   */
  private final int[] mappedPoint = new int[2];
  private Bitmap[] displayBuffers;
  private Canvas[] displayCanvases;
  private int frontBuffer;
  private boolean hasFrame;
  private OuterInteractionGate outerInteractionGate;
  private boolean pointerActive;
  private String title;
  private String liveStatus;
  private String buildableHint;
  private int faction;

  QuestSpatialSidebarView(Context context) {
    super(context);
    // With filtering off, scaled frame pixels stay sharp instead of smoothed.
    imagePaint.setFilterBitmap(false);
    imagePaint.setDither(false);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
    imageBorderPaint.setStyle(Paint.Style.STROKE);
    setBackgroundColor(Color.TRANSPARENT);
    setFocusable(false);
    setClickable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    refreshLanguage();
    // New frames are drawn into the back buffer; onDraw composites the
    // current front buffer.
    Bitmap buffer0 = Bitmap.createBitmap(QuestSpatialSidebarGeometry.WIDTH,
        QuestSpatialSidebarGeometry.HEIGHT, Bitmap.Config.ARGB_8888);
    Bitmap buffer1 = Bitmap.createBitmap(QuestSpatialSidebarGeometry.WIDTH,
        QuestSpatialSidebarGeometry.HEIGHT, Bitmap.Config.ARGB_8888);
    displayBuffers = new Bitmap[] {buffer0, buffer1};
    displayCanvases = new Canvas[] {new Canvas(displayBuffers[0]), new Canvas(displayBuffers[1])};
  }

  void refreshLanguage() {
    Context localized =
        LanguagePreferences.wrap(getContext().getApplicationContext());
    title = localized.getString(R.string.quest_sidebar_title);
    liveStatus = localized.getString(R.string.quest_sidebar_status_live);
    setContentDescription(localized.getString(R.string.quest_sidebar_accessibility));
    invalidate();
  }

  void setFaction(int value) {
    int safe = QuestSpatialPanelStyle.normalizedTheme(value);
    if (faction == safe) {
      return;
    }
    faction = safe;
    invalidate();
  }

  void setOuterInteractionGate(OuterInteractionGate gate) {
    outerInteractionGate = gate;
  }

  /**
   * The capture is drawn into the back buffer before the swap, so the buffer onDraw uses holds a
   * finished copy. Because the view keeps its own copy, the snapshot can refill its capture bitmap
   * without changing what is shown.
   */
  void acceptFrame(Bitmap capture) {
    if (capture == null || capture.isRecycled() || displayBuffers == null) {
      return;
    }
    Bitmap back = displayBuffers[frontBuffer == 0 ? 1 : 0];
    if (back == null || back.isRecycled()) {
      return;
    }
    Canvas canvas = displayCanvases[frontBuffer == 0 ? 1 : 0];
    if (canvas == null) {
      return;
    }
    canvas.drawBitmap(capture, sourceBounds, sourceBounds, imagePaint);
    frontBuffer = frontBuffer == 0 ? 1 : 0;
    hasFrame = true;
    invalidate();
  }

  /**
   * Going not-ready hides the frame, returns to buffer 0, queues a cancel for any held pointer and
   * drops the hint.
   */
  void setFrameReady(boolean ready) {
    if (!ready) {
      hasFrame = false;
      frontBuffer = 0;
      cancelPointer();
      clearBuildableHint();
    }
    invalidate();
  }

  /**
   * Example: a valid hint named Tank with cost 700 shows as "Tank  ·  $700". A cost of 0 shows
   * only the name, and an invalid or nameless hint clears the line. Unchanged text skips the
   * redraw.
   */
  void acceptBuildableHint(QuestSpatialSidebarHint hint) {
    String next = null;
    if (hint != null && hint.valid && !hint.name.isEmpty()) {
      next = hint.cost > 0 ? hint.name + "  ·  $" + hint.cost : hint.name;
    }
    if (next == null ? buildableHint == null : next.equals(buildableHint)) {
      return;
    }
    buildableHint = next;
    invalidate();
  }

  void clearBuildableHint() {
    if (buildableHint == null) {
      return;
    }
    buildableHint = null;
    invalidate();
  }

  /**
   * Draws the panel surface, the title at 20 dp and the status line at 36 dp. The status line
   * shows the hint in white when one is set, otherwise the live status in green. The frame is
   * drawn scaled into destinationBounds only while one is held; the accent border is drawn either
   * way.
   */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (width <= 0 || height <= 0) {
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    QuestSpatialPanelStyle.drawSurface(
        canvas,
        width,
        height,
        density,
        panelPaint,
        borderPaint,
        accentPaint,
        faction,
        43f);
    int accentColor = QuestSpatialPanelStyle.accentForFaction(faction);
    textPaint.setColor(accentColor);
    textPaint.setTextSize(14f * density);
    canvas.drawText(title, width * 0.5f, 20f * density, textPaint);
    String status = buildableHint == null ? liveStatus : buildableHint;
    textPaint.setColor(buildableHint == null ? Color.rgb(123, 239, 165) : Color.WHITE);
    drawFittedHeaderText(canvas, status, width, 36f * density,
        (buildableHint == null ? 9f : 10f) * density, density);

    updateDestinationBounds(width, height);
    if (hasFrame && displayBuffers != null && displayBuffers[frontBuffer] != null
        && !displayBuffers[frontBuffer].isRecycled()) {
      canvas.drawBitmap(displayBuffers[frontBuffer], sourceBounds, destinationBounds, imagePaint);
    }
    imageBorderPaint.setColor(accentColor);
    imageBorderPaint.setStrokeWidth(1f * density);
    canvas.drawRect(destinationBounds, imageBorderPaint);
  }

  /**
   * With no frame, events are not consumed. While the outer gate is active, a held pointer is
   * cancelled and events are swallowed. A press must land on the image, but moves and the release
   * are clamped to its edge, so a drag that leaves the image still ends on a frame point.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (event == null) {
      return false;
    }
    if (!hasFrame) {
      return false;
    }
    if (isOuterInteractionActive()) {
      cancelPointer();
      return true;
    }
    int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        if (!map(event.getX(), event.getY(), false)) {
          return false;
        }
        pointerActive = true;
        queue(mappedPoint[0], mappedPoint[1], 0);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!pointerActive) {
          return false;
        }
        map(event.getX(), event.getY(), true);
        queue(mappedPoint[0], mappedPoint[1], 2);
        return true;
      case MotionEvent.ACTION_UP:
        if (!pointerActive) {
          return false;
        }
        map(event.getX(), event.getY(), true);
        queue(mappedPoint[0], mappedPoint[1], 1);
        pointerActive = false;
        // The release also counts as a click for accessibility services.
        performClick();
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancelPointer();
        return true;
      default:
        return false;
    }
  }

  /**
   * Hover over the image is queued without clamping; hover off the image is not consumed.
   */
  @Override public boolean onHoverEvent(MotionEvent event) {
    if (event == null || !hasFrame || isOuterInteractionActive()) {
      return false;
    }
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_HOVER_ENTER
        || action == MotionEvent.ACTION_HOVER_MOVE) {
      if (!map(event.getX(), event.getY(), false)) {
        return false;
      }
      queue(mappedPoint[0], mappedPoint[1], 7);
      return true;
    }
    if (action == MotionEvent.ACTION_HOVER_EXIT) {
      // Reset the native caption when the pointer leaves the sidebar.
      clearBuildableHint();
      SolreVoActivity.clearSpatialSidebarHint();
      return true;
    }
    return false;
  }

  /**
   * Scroll positions are clamped into the frame. When the vertical scroll axis reads zero, the
   * generic scroll axis value is used instead.
   */
  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    if (event == null || !hasFrame || isOuterInteractionActive()) {
      return false;
    }
    if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
      return false;
    }
    if (!map(event.getX(), event.getY(), true)) {
      return false;
    }
    float scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL, 0);
    float scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL, 0);
    if (scrollY == 0f) {
      scrollY = event.getAxisValue(MotionEvent.AXIS_SCROLL, 0);
    }
    SolreVoActivity.queueSpatialSidebarScroll(
        mappedPoint[0], mappedPoint[1], scrollX, scrollY);
    return true;
  }

  @Override public boolean performClick() {
    super.performClick();
    return true;
  }

  /**
   * Detaching reports a held pointer as cancelled rather than leaving it open.
   */
  @Override protected void onDetachedFromWindow() {
    cancelPointer();
    super.onDetachedFromWindow();
  }

  void cancelPointer() {
    if (!pointerActive) {
      return;
    }
    queue(mappedPoint[0], mappedPoint[1], 3);
    pointerActive = false;
  }

  private boolean isOuterInteractionActive() {
    return outerInteractionGate != null
        && outerInteractionGate.isOuterInteractionActive();
  }

  /**
   * Bounds are recomputed on every call, so mapping follows the current view size. Points off the
   * image return false unless clampOutside is set; then the point is clamped and true is returned.
   */
  private boolean map(float x, float y, boolean clampOutside) {
    updateDestinationBounds(getWidth(), getHeight());
    boolean mapped = QuestSpatialSidebarGeometry.mapBoundsToFrame(
        destinationBounds.left,
        destinationBounds.top,
        destinationBounds.right,
        destinationBounds.bottom,
        x,
        y,
        mappedPoint);
    if (!mapped && clampOutside) {
      QuestSpatialSidebarGeometry.clampBoundsToFrame(
          destinationBounds.left,
          destinationBounds.top,
          destinationBounds.right,
          destinationBounds.bottom,
          x,
          y,
          mappedPoint);
      return true;
    }
    return mapped;
  }

  /**
   * Fits the frame inside a 10 dp margin below a 49 dp header, keeping its aspect ratio and
   * centring it. Example at density 1, for a 220 by 300 view and a 100 by 200 frame: the area is
   * 200 by 241 and scale is min(2, 1.205). The image is then 120.5 by 241 at left 49.75, top 49.
   * The one-pixel minimums keep the area positive on tiny views.
   */
  private void updateDestinationBounds(int width, int height) {
    if (width <= 0 || height <= 0) {
      destinationBounds.setEmpty();
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    float availableLeft = 10f * density;
    float availableTop = 49f * density;
    float availableRight =
        Math.max(availableLeft + 1f, width - 10f * density);
    float availableBottom =
        Math.max(availableTop + 1f, height - 10f * density);
    float scale = Math.min(
        (availableRight - availableLeft) / QuestSpatialSidebarGeometry.WIDTH,
        (availableBottom - availableTop) / QuestSpatialSidebarGeometry.HEIGHT);
    float drawWidth = QuestSpatialSidebarGeometry.WIDTH * scale;
    float drawHeight = QuestSpatialSidebarGeometry.HEIGHT * scale;
    float drawLeft = (width - drawWidth) * 0.5f;
    float drawTop = availableTop + (availableBottom - availableTop - drawHeight) * 0.5f;
    destinationBounds.set(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);
  }

  /**
   * Shrinks the text in proportion to fit within 12 dp side margins, down to no less than 6.5 dp,
   * then ellipsizes whatever still overflows. Example at density 1: 10 px text measuring 150 with
   * 100 available becomes about 6.67 px.
   */
  private void drawFittedHeaderText(
      Canvas canvas, String text, int width, float baseline, float preferredSize, float density) {
    if (text == null || text.isEmpty()) {
      return;
    }
    float available = Math.max(1f, width - 24f * density);
    textPaint.setTextSize(preferredSize);
    float measured = textPaint.measureText(text);
    if (measured > available) {
      textPaint.setTextSize(Math.max(6.5f * density, preferredSize * available / measured));
    }
    CharSequence fitted =
        TextUtils.ellipsize(text, textPaint, available, TextUtils.TruncateAt.END);
    canvas.drawText(fitted.toString(), width * 0.5f, baseline, textPaint);
  }

  private void queue(int x, int y, int action) {
    SolreVoActivity.queueSpatialSidebarPointer(x, y, action);
  }
}
