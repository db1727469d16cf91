/*
 * Shows a live radar image in a square area, with mode buttons, a bookmark row and short command
 * markers above it. Captures come in through acceptSnapshot and are copied into the hidden one of
 * two fixed-size bitmaps, which then becomes the front one that onDraw scales into the square.
 * onDraw also lays out every button rectangle and the radar square, and onTouchEvent and
 * mapToRadar hit-test against those rectangles, so touches only land once a frame has been drawn.
 * Taps queue radar actions, display-mode requests and tactical commands through static
 * SolreVoActivity methods, but the shown mode only changes when a caller later passes it to
 * acceptSnapshot or setDisplayState. setRadarReady(false) clears the image, the gesture, store
 * mode and feedback.
 */
package org.solrevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

final class QuestSpatialRadarView extends View {
    /**
     * These ids are given to the custom AccessibilityAction entries and matched again in
     * performAccessibilityAction, so each id must stay distinct from the others.
     */
    private static final int ACCESSIBILITY_ACTION_SHOW_MAP = 0x01021001;
    private static final int ACCESSIBILITY_ACTION_SHOW_SCORE = 0x01021002;
    private static final int ACCESSIBILITY_ACTION_SHOW_NEAR = 0x01021003;
    /**
     * The command marker fades linearly over this span: with 250 ms left, progress is 0.5 and
     * alpha is round(127.5) = 128.
     */
    private static final long FEEDBACK_LIFETIME_MILLIS = 500L;

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint waitingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint surfaceBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint modeButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint feedbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Taken as the larger of the system touch slop and 14 dp. A pointer that moves farther than
     * this from its down point no longer counts as a tap.
     */
    private final float navigationSlop;
    /**
     * Two bitmaps of the geometry's size. frontBuffer picks the one onDraw shows, and the other
     * receives the next capture.
     */
    private final Bitmap[] displayBuffers = new Bitmap[2];
    private final Canvas[] displayCanvases = new Canvas[2];
    /**
     * Used as both source and destination when copying a capture, so only the top-left
     * WIDTH×HEIGHT region is copied, without scaling.
     */
    private final Rect displayBounds = new Rect(
            0,
            0,
            QuestSpatialRadarGeometry.WIDTH,
            QuestSpatialRadarGeometry.HEIGHT
    );
    private final Rect snapshotBounds = new Rect();
    private final RectF destinationBounds = new RectF();
    /**
     * These rectangles are filled during drawing and read by the hit tests. Until the first draw
     * they are empty, so nothing can be hit.
     */
    private final RectF nearModeBounds = new RectF();
    private final RectF mapModeBounds = new RectF();
    private final RectF scoreModeBounds = new RectF();
    private final RectF bookmarkStoreBounds = new RectF();
    private final RectF[] bookmarkBounds = {new RectF(), new RectF(), new RectF(), new RectF()};

    private String title;
    private String waiting;
    private String waitingStatus;
    private String liveStatus;
    private String nearStatus;
    private String scoreStatus;
    private String mapModeLabel;
    private String nearModeLabel;
    private String scoreModeLabel;
    private String bookmarkStoreLabel;
    private String bookmarkHint;
    private String bookmarkEmpty;
    private String bookmarkStored;
    private String bookmarkRecalled;
    private String description;
    private String nearDescription;
    private String scoreDescription;
    private String liveDescription;
    /**
     * The last bookmark message, shown under the bookmark row and added to the content
     * description. It falls back to the hint after a language refresh, a store toggle, or a radar
     * loss outside a spatial mission.
     */
    private String bookmarkFeedback;
    private OuterInteractionGate outerInteractionGate;
    private InteractionFeedback interactionFeedback;
    private int faction;
    private boolean hasSnapshot;
    private int displayMode = QuestSpatialRadarPolicy.MODE_MAP;
    private boolean scoreAvailable;
    private int bookmarkStoredMask;
    private boolean bookmarkStoreMode;
    private boolean pointerActive;
    private boolean navigationCandidate;
    /**
     * One of the POINTER_* values, set on ACTION_DOWN. It decides which kind of action ACTION_UP
     * may carry out.
     */
    private int pointerPurpose;
    /**
     * Holds a policy mode constant, or 0 when no mode button was pressed.
     */
    private int requestedMode;
    /**
     * -1 means no bookmark gesture. -2 is the store toggle, 0 and up are slot indexes, and -3 is a
     * press that missed every bookmark button.
     */
    private int requestedBookmark = -1;
    private long lastModeRequestMillis;
    private int feedbackKind;
    private int feedbackX;
    private int feedbackY;
    /**
     * An uptimeMillis deadline. At or past it the marker is cleared on the next draw.
     */
    private long feedbackUntilMillis;
    /**
     * The waiting paragraph is cached together with the width it was laid out for. refreshLanguage
     * clears it because the text changes.
     */
    private StaticLayout waitingLayout;
    private int waitingLayoutWidth;
    private int frontBuffer;
    private float downX;
    private float downY;

    private static final int POINTER_NONE = 0;
    private static final int POINTER_RADAR = 1;
    private static final int POINTER_MODE = 2;
    private static final int POINTER_BOOKMARK = 3;

    /**
     * Filled by mapToRadar with frame coordinates for the last point tested. ACTION_UP queues the
     * radar action from it.
     */
    private final int[] mappedPoint = new int[2];

    QuestSpatialRadarView(Context context) {
        super(context);
        imagePaint.setFilterBitmap(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(context, 15));
        textPaint.setTextAlign(Paint.Align.CENTER);
        waitingPaint.setColor(Color.WHITE);
        waitingPaint.setTextSize(dp(context, 13));
        waitingPaint.setTextAlign(Paint.Align.LEFT);
        borderPaint.setColor(QuestSpatialPanelStyle.NEUTRAL_ACCENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(context, 2));
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setClickable(true);
        navigationSlop = Math.max(
                ViewConfiguration.get(context).getScaledTouchSlop(),
                dp(context, 14)
        );
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Strings must be loaded before anything draws or sets a description, because onDraw and
        // updateContentDescription concatenate them.
        refreshLanguage();
        // Both buffers are allocated once here and reused for every capture, so acceptSnapshot
        // never allocates.
        displayBuffers[0] = Bitmap.createBitmap(
                QuestSpatialRadarGeometry.WIDTH,
                QuestSpatialRadarGeometry.HEIGHT,
                Bitmap.Config.ARGB_8888
        );
        displayBuffers[1] = Bitmap.createBitmap(
                QuestSpatialRadarGeometry.WIDTH,
                QuestSpatialRadarGeometry.HEIGHT,
                Bitmap.Config.ARGB_8888
        );
        displayCanvases[0] = new Canvas(displayBuffers[0]);
        displayCanvases[1] = new Canvas(displayBuffers[1]);
    }

    void setOuterInteractionGate(OuterInteractionGate gate) {
        outerInteractionGate = gate;
    }

    void setInteractionFeedback(InteractionFeedback feedback) {
        interactionFeedback = feedback;
    }

    /**
     * The theme value is normalized first, and the redraw is skipped when the normalized value is
     * unchanged.
     */
    void setFaction(int value) {
        int safe = QuestSpatialPanelStyle.normalizedTheme(value);
        if (faction == safe) {
            return;
        }
        faction = safe;
        invalidate();
    }

    void refreshLanguage() {
        // Every label is read through the language-wrapped application context, so calling this
        // again after a language change swaps all visible and spoken text at once.
        Context localized = LanguagePreferences.wrap(getContext().getApplicationContext());
        title = localized.getString(R.string.quest_radar_title);
        waiting = localized.getString(R.string.quest_radar_waiting);
        waitingStatus = localized.getString(R.string.quest_radar_status_waiting);
        liveStatus = localized.getString(R.string.quest_radar_status_live);
        nearStatus = localized.getString(R.string.quest_radar_status_near);
        scoreStatus = localized.getString(R.string.quest_radar_status_score);
        mapModeLabel = localized.getString(R.string.quest_radar_mode_map);
        nearModeLabel = localized.getString(R.string.quest_radar_mode_near);
        scoreModeLabel = localized.getString(R.string.quest_radar_mode_score);
        bookmarkStoreLabel = localized.getString(R.string.tactical_bookmark_store);
        bookmarkHint = localized.getString(R.string.tactical_bookmark_hint);
        bookmarkEmpty = localized.getString(R.string.tactical_bookmark_empty);
        bookmarkStored = localized.getString(R.string.tactical_bookmark_stored);
        bookmarkRecalled = localized.getString(R.string.tactical_bookmark_recalled);
        bookmarkFeedback = bookmarkHint;
        description = localized.getString(R.string.quest_radar_description);
        scoreDescription = localized.getString(R.string.quest_radar_score_description);
        nearDescription = localized.getString(R.string.quest_radar_near_description);
        // The map-mode description and the waiting description are both built from this combined
        // string.
        liveDescription = title + ". " + description;
        waitingLayout = null;
        waitingLayoutWidth = 0;
        updateContentDescription();
        invalidate();
    }

    /**
     * Ignores a null or recycled capture and changes no state in that case. Otherwise it draws
     * into the hidden buffer and flips, so the buffer on screen is never written while it is
     * shown.
     */
    void acceptSnapshot(Bitmap capture, int mode, boolean canShowScore) {
        if (capture == null || capture.isRecycled()) {
            return;
        }
        // The back index is the opposite of frontBuffer: front 0 gives back 1, and front 1 gives
        // back 0.
        Bitmap back = displayBuffers[frontBuffer == 0 ? 1 : 0];
        Canvas backCanvas = displayCanvases[frontBuffer == 0 ? 1 : 0];
        if (back == null || back.isRecycled() || backCanvas == null) {
            return;
        }
        backCanvas.drawBitmap(capture, displayBounds, displayBounds, imagePaint);
        frontBuffer = frontBuffer == 0 ? 1 : 0;
        // setDisplayState can return early when nothing changed. hasSnapshot may also flip just
        // below, so the description is refreshed again afterwards either way.
        setDisplayState(mode, canShowScore);
        if (!hasSnapshot) {
            hasSnapshot = true;
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * The mode is normalized through the policy before comparing, and redraws happen only when the
     * mode or the score availability really changes.
     */
    void setDisplayState(int mode, boolean canShowScore) {
        int normalized = QuestSpatialRadarPolicy.normalizedDisplayMode(mode);
        if (displayMode == normalized && scoreAvailable == canShowScore) {
            return;
        }
        displayMode = normalized;
        scoreAvailable = canShowScore;
        updateContentDescription();
        invalidate();
    }

    /**
     * A ready value of true only refreshes the description and redraws. A value of false drops the
     * image, resets frontBuffer to 0, ends any gesture, leaves store mode and goes back to map
     * mode with no score and no marker.
     */
    void setRadarReady(boolean ready) {
        if (!ready && hasSnapshot) {
            hasSnapshot = false;
            frontBuffer = 0;
        }
        if (!ready) {
            pointerActive = false;
            navigationCandidate = false;
            pointerPurpose = POINTER_NONE;
            bookmarkStoreMode = false;
            // Stored bookmarks are reduced through the policy only when no spatial mission is
            // active. During a mission the mask and the last message stay as they were.
            if (!SolreVoActivity.isSpatialMissionActive()) {
                bookmarkStoredMask = QuestSpatialRadarPolicy.bookmarksAfterRadarLoss(
                        bookmarkStoredMask,
                        false
                );
                bookmarkFeedback = bookmarkHint;
            }
            requestedBookmark = -1;
            requestedMode = 0;
            displayMode = QuestSpatialRadarPolicy.MODE_MAP;
            scoreAvailable = false;
            feedbackKind = QuestSpatialRadarPolicy.FEEDBACK_NONE;
            feedbackUntilMillis = 0L;
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * The packed value is checked and split by the policy into a marker kind and crop-cell
     * coordinates. The marker then lives for FEEDBACK_LIFETIME_MILLIS, and an animation-frame
     * redraw is requested to start it.
     */
    void showCommandFeedback(int packed) {
        if (!QuestSpatialRadarPolicy.shouldShowFeedback(hasSnapshot, displayMode, packed)) {
            return;
        }
        feedbackKind = QuestSpatialRadarPolicy.feedbackKind(packed);
        feedbackX = QuestSpatialRadarPolicy.feedbackX(packed);
        feedbackY = QuestSpatialRadarPolicy.feedbackY(packed);
        feedbackUntilMillis = SystemClock.uptimeMillis() + FEEDBACK_LIFETIME_MILLIS;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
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
                surfaceBorderPaint,
                accentPaint,
                faction,
                43f
        );

        textPaint.setTextSize(dp(getContext(), 16));
        textPaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawText(title, width * 0.5f, dp(getContext(), 21), textPaint);
        textPaint.setTextSize(dp(getContext(), 11));
        // One colour marks the live state and another the waiting state. The text that follows is
        // the score, near or live status, or the waiting status when there is no image.
        textPaint.setColor(hasSnapshot ? Color.rgb(123, 239, 165) : Color.rgb(255, 211, 126));
        String status = hasSnapshot
                ? (displayMode == QuestSpatialRadarPolicy.MODE_SCORE ? scoreStatus : liveStatus)
                : waitingStatus;
        if (hasSnapshot && displayMode == QuestSpatialRadarPolicy.MODE_NEAR) {
            status = nearStatus;
        }
        canvas.drawText(status, width * 0.5f, dp(getContext(), 38), textPaint);
        drawModeControls(canvas, width);
        drawBookmarkControls(canvas, width);
        drawBookmarkFeedback(canvas, width);

        // The radar square is the largest square in the area 14 dp in from the sides and bottom,
        // starting 158 dp down. Example at density 1 with a 400×600 view: left 14, right 386,
        // bottom 586, so the space is 372 wide and 428 tall, side is 372, and the square's top is
        // 158 + 28 = 186.
        int left = dp(getContext(), 14);
        int top = dp(getContext(), 158);
        // The max calls keep both dimensions at least one pixel, so a very small view still gets a
        // non-empty square.
        int right = Math.max(left + 1, width - left);
        int bottom = Math.max(top + 1, height - dp(getContext(), 14));
        float availableWidth = right - left;
        float availableHeight = bottom - top;
        float side = Math.max(1f, Math.min(availableWidth, availableHeight));
        float centeredLeft = (width - side) * 0.5f;
        float centeredTop = top + (availableHeight - side) * 0.5f;
        destinationBounds.set(
                centeredLeft,
                centeredTop,
                centeredLeft + side,
                centeredTop + side
        );

        // The front buffer is scaled to fill the square. imagePaint has bitmap filtering turned
        // off, so radar pixels are enlarged without blending.
        if (hasSnapshot && displayBuffers[frontBuffer] != null
                && !displayBuffers[frontBuffer].isRecycled()) {
            Bitmap snapshot = displayBuffers[frontBuffer];
            snapshotBounds.set(0, 0, snapshot.getWidth(), snapshot.getHeight());
            canvas.drawBitmap(snapshot, snapshotBounds, destinationBounds, imagePaint);
        } else {
            // The waiting text is 24 dp narrower than the square but never under 80 dp, and it is
            // centred vertically inside the square.
            int paragraphWidth = Math.max(
                    dp(getContext(), 80),
                    Math.round(side - dp(getContext(), 24))
            );
            StaticLayout paragraph = waitingParagraph(paragraphWidth);
            canvas.save();
            canvas.translate(
                    (width - paragraphWidth) * 0.5f,
                    centeredTop + (side - paragraph.getHeight()) * 0.5f
            );
            paragraph.draw(canvas);
            canvas.restore();
        }
        drawCommandFeedback(canvas);

        borderPaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawRect(destinationBounds, borderPaint);
    }

    /**
     * Maps the marker's crop cell to the centre of that cell inside the square: centerX = left +
     * (feedbackX + 0.5) × width / CROP_WIDTH, and the same for Y with the height. Cell 0 therefore
     * sits half a cell in from the left edge.
     */
    private void drawCommandFeedback(Canvas canvas) {
        long remaining = feedbackUntilMillis - SystemClock.uptimeMillis();
        // An expired marker, no marker, or no square clears the state and returns without asking
        // for another frame, which ends the animation loop.
        if (remaining <= 0L
                || feedbackKind == QuestSpatialRadarPolicy.FEEDBACK_NONE
                || destinationBounds.isEmpty()) {
            feedbackKind = QuestSpatialRadarPolicy.FEEDBACK_NONE;
            feedbackUntilMillis = 0L;
            return;
        }
        float centerX = destinationBounds.left
                + (feedbackX + 0.5f) * destinationBounds.width()
                / QuestSpatialRadarPolicy.CROP_WIDTH;
        float centerY = destinationBounds.top
                + (feedbackY + 0.5f) * destinationBounds.height()
                / QuestSpatialRadarPolicy.CROP_HEIGHT;
        float progress = Math.max(0f, Math.min(1f, remaining / (float) FEEDBACK_LIFETIME_MILLIS));
        int color = feedbackKind == QuestSpatialRadarPolicy.FEEDBACK_ATTACK
                ? Color.rgb(255, 73, 73)
                : Color.rgb(78, 255, 132);
        feedbackPaint.setStyle(Paint.Style.STROKE);
        feedbackPaint.setStrokeCap(Paint.Cap.ROUND);
        feedbackPaint.setStrokeWidth(dp(getContext(), 2));
        feedbackPaint.setColor(color);
        feedbackPaint.setAlpha(Math.round(255f * progress));
        float outer = dp(getContext(), 10);
        float inner = dp(getContext(), 4);
        canvas.drawCircle(centerX, centerY, outer, feedbackPaint);
        // The attack kind draws a circle with four diagonal ticks outside it. Any other kind draws
        // a circle with a cross of lines that extend past the circle.
        if (feedbackKind == QuestSpatialRadarPolicy.FEEDBACK_ATTACK) {
            canvas.drawLine(centerX - outer, centerY - outer, centerX - inner, centerY - inner, feedbackPaint);
            canvas.drawLine(centerX + inner, centerY + inner, centerX + outer, centerY + outer, feedbackPaint);
            canvas.drawLine(centerX + outer, centerY - outer, centerX + inner, centerY - inner, feedbackPaint);
            canvas.drawLine(centerX - inner, centerY + inner, centerX - outer, centerY + outer, feedbackPaint);
        } else {
            canvas.drawLine(centerX, centerY - outer - inner, centerX, centerY - inner, feedbackPaint);
            canvas.drawLine(centerX, centerY + inner, centerX, centerY + outer + inner, feedbackPaint);
            canvas.drawLine(centerX - outer - inner, centerY, centerX - inner, centerY, feedbackPaint);
            canvas.drawLine(centerX + inner, centerY, centerX + outer + inner, centerY, feedbackPaint);
        }
        // Keeps asking for frames while the marker is visible, so it fades even when nothing else
        // redraws.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // While the outer gate reports an interaction, every event is swallowed and any gesture in
        // progress is dropped, so a tap begun here cannot finish.
        boolean outerInteractionActive = outerInteractionGate != null
                && outerInteractionGate.isOuterInteractionActive();
        if (outerInteractionActive) {
            pointerActive = false;
            navigationCandidate = false;
            pointerPurpose = POINTER_NONE;
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without an image, the press is not claimed, so it goes on to other handlers.
                if (!hasSnapshot) {
                    return false;
                }
                // Bookmark buttons are tested first. A result of -2 or higher means the store
                // toggle or a slot was hit, and -3 moves on to the mode buttons.
                requestedBookmark = hitBookmarkControl(event.getX(), event.getY());
                if (requestedBookmark >= -2) {
                    pointerPurpose = POINTER_BOOKMARK;
                    requestedMode = 0;
                } else {
                    requestedMode = hitModeControl(event.getX(), event.getY());
                    // The gate was already checked above, so false is passed for the
                    // outer-interaction argument.
                    if (QuestSpatialRadarPolicy.canRequestMode(
                            hasSnapshot,
                            false,
                            scoreAvailable,
                            requestedMode
                    )) {
                        pointerPurpose = POINTER_MODE;
                    } else if (!mapToRadar(event.getX(), event.getY())
                            || !QuestSpatialRadarPolicy.canRequestRadarAction(
                            hasSnapshot,
                            false,
                            displayMode,
                            true,
                            true,
                            true
                    )) {
                        return false;
                    } else {
                        pointerPurpose = POINTER_RADAR;
                    }
                }
                pointerActive = true;
                navigationCandidate = true;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pointerActive) {
                    return false;
                }
                // Moving past the slop only marks the gesture as a drag. The events are still
                // consumed until the pointer goes up.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > navigationSlop) {
                    navigationCandidate = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pointerActive) {
                    return false;
                }
                // The gesture fields are copied into locals because they are reset below, before
                // any action is taken.
                final boolean stable = navigationCandidate;
                final int completedPurpose = pointerPurpose;
                final int completedMode = requestedMode;
                final int completedBookmark = requestedBookmark;
                // This also overwrites mappedPoint with the release position, so a radar action is
                // queued at the point where the finger was lifted.
                boolean endedInside = mapToRadar(event.getX(), event.getY());
                boolean activateRadar = completedPurpose == POINTER_RADAR
                        && QuestSpatialRadarPolicy.canRequestRadarAction(
                        hasSnapshot,
                        false,
                        displayMode,
                        stable,
                        true,
                        endedInside
                );
                // A mode or bookmark change needs a stable tap that is released on the same button
                // it was pressed on.
                boolean changeMode = stable
                        && completedPurpose == POINTER_MODE
                        && hitModeControl(event.getX(), event.getY()) == completedMode;
                boolean changeBookmark = stable
                        && completedPurpose == POINTER_BOOKMARK
                        && hitBookmarkControl(event.getX(), event.getY()) == completedBookmark;
                pointerActive = false;
                navigationCandidate = false;
                pointerPurpose = POINTER_NONE;
                requestedMode = 0;
                requestedBookmark = -1;
                if (activateRadar) {
                    SolreVoActivity.queueSpatialRadarAction(
                            mappedPoint[0],
                            mappedPoint[1]
                    );
                    performClick();
                } else if (changeMode) {
                    long now = SystemClock.uptimeMillis();
                    // Requests closer together than the policy debounce interval are dropped, and
                    // so are modes the policy no longer allows at release time.
                    if (now - lastModeRequestMillis >= QuestSpatialRadarPolicy.MODE_REQUEST_DEBOUNCE_MILLIS
                            && QuestSpatialRadarPolicy.canRequestMode(
                            hasSnapshot,
                            false,
                            scoreAvailable,
                            completedMode
                    )) {
                        lastModeRequestMillis = now;
                        SolreVoActivity.queueSpatialRadarDisplayMode(completedMode);
                        performClick();
                    }
                } else if (changeBookmark) {
                    // The -2 store toggle only flips local store mode and resets the message.
                    // Nothing is queued for it.
                    if (completedBookmark == -2) {
                        bookmarkStoreMode = !bookmarkStoreMode;
                        bookmarkFeedback = bookmarkHint;
                        updateContentDescription();
                        invalidate();
                    } else if (completedBookmark >= 0
                            && completedBookmark < QuestSpatialRadarPolicy.BOOKMARK_SLOTS) {
                        if (bookmarkStoreMode) {
                            // In store mode, tactical command 31 is queued with the slot index.
                            // The mask, message, acceptance callback and click only happen if
                            // queuing returns true, while store mode ends after any slot tap.
                            if (SolreVoActivity.queueAndroidTacticalCommand(
                                    31,
                                    completedBookmark)) {
                                bookmarkStoredMask = QuestSpatialRadarPolicy.storeBookmark(
                                        bookmarkStoredMask,
                                        completedBookmark
                                );
                                // Slots are shown 1-based, so slot 0 fills the format string with
                                // 1.
                                bookmarkFeedback = String.format(
                                        bookmarkStored,
                                        completedBookmark + 1
                                );
                                if (interactionFeedback != null) {
                                    interactionFeedback.onAccepted();
                                }
                                performClick();
                            }
                            bookmarkStoreMode = false;
                        } else if (!QuestSpatialRadarPolicy.bookmarkIsStored(
                                bookmarkStoredMask,
                                completedBookmark)) {
                            bookmarkFeedback = String.format(
                                    bookmarkEmpty,
                                    completedBookmark + 1
                            );
                        } else if (SolreVoActivity.queueAndroidTacticalCommand(
                                30,
                                completedBookmark)) {
                            bookmarkFeedback = String.format(
                                    bookmarkRecalled,
                                    completedBookmark + 1
                            );
                            if (interactionFeedback != null) {
                                interactionFeedback.onAccepted();
                            }
                            performClick();
                        }
                        updateContentDescription();
                        invalidate();
                    }
                }
                return true;
            // A cancelled gesture takes no action and clears all gesture state.
            case MotionEvent.ACTION_CANCEL:
                pointerActive = false;
                navigationCandidate = false;
                pointerPurpose = POINTER_NONE;
                requestedMode = 0;
                requestedBookmark = -1;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Mode actions are offered only while an image is shown. The score action is offered only
        // when score is available.
        if (info == null || !hasSnapshot) {
            return;
        }
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                ACCESSIBILITY_ACTION_SHOW_MAP,
                mapModeLabel
        ));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                ACCESSIBILITY_ACTION_SHOW_NEAR,
                nearModeLabel
        ));
        if (scoreAvailable) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    ACCESSIBILITY_ACTION_SHOW_SCORE,
                    scoreModeLabel
            ));
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Any other action id maps to 0 before the policy check. Unlike touch input, the outer
        // gate state is passed in here, and a refused request falls through to the base class.
        final int requested;
        if (action == ACCESSIBILITY_ACTION_SHOW_MAP) {
            requested = QuestSpatialRadarPolicy.MODE_MAP;
        } else if (action == ACCESSIBILITY_ACTION_SHOW_NEAR) {
            requested = QuestSpatialRadarPolicy.MODE_NEAR;
        } else if (action == ACCESSIBILITY_ACTION_SHOW_SCORE) {
            requested = QuestSpatialRadarPolicy.MODE_SCORE;
        } else {
            requested = 0;
        }
        boolean outerInteractionActive = outerInteractionGate != null
                && outerInteractionGate.isOuterInteractionActive();
        if (QuestSpatialRadarPolicy.canRequestMode(
                hasSnapshot,
                outerInteractionActive,
                scoreAvailable,
                requested
        )) {
            SolreVoActivity.queueSpatialRadarDisplayMode(requested);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Uses the square from the last draw. It returns whether the point falls inside, and writes
     * the frame coordinates into mappedPoint.
     */
    private boolean mapToRadar(float x, float y) {
        return QuestSpatialRadarGeometry.mapBoundsToFrame(
                destinationBounds.left,
                destinationBounds.top,
                destinationBounds.right,
                destinationBounds.bottom,
                x,
                y,
                mappedPoint
        );
    }

    /**
     * Splits the row between 14 dp margins with 6 dp gaps, in the order near, map, score. At width
     * 400 and density 1 with score shown, each button is (400 − 28 − 12) / 3 = 120. Without score,
     * each is (400 − 28 − 6) / 2 = 183, and the score bounds are emptied so hitModeControl ignores
     * them.
     */
    private void drawModeControls(Canvas canvas, int width) {
        float top = dp(getContext(), 49);
        float bottom = dp(getContext(), 75);
        float outer = dp(getContext(), 14);
        float gap = dp(getContext(), 6);
        boolean showScore = QuestSpatialRadarPolicy.shouldShowScoreControl(scoreAvailable);
        float available = width - outer * 2f - (showScore ? gap * 2f : gap);
        float each = Math.max(1f, available / (showScore ? 3f : 2f));
        nearModeBounds.set(outer, top, outer + each, bottom);
        mapModeBounds.set(outer + each + gap, top, outer + each * 2f + gap, bottom);
        if (showScore) {
            scoreModeBounds.set(outer + each * 2f + gap * 2f, top, width - outer, bottom);
        } else {
            scoreModeBounds.setEmpty();
        }
        drawModeButton(
                canvas,
                nearModeBounds,
                nearModeLabel,
                displayMode == QuestSpatialRadarPolicy.MODE_NEAR,
                hasSnapshot
        );
        drawModeButton(
                canvas,
                mapModeBounds,
                mapModeLabel,
                displayMode == QuestSpatialRadarPolicy.MODE_MAP,
                hasSnapshot
        );
        if (!scoreModeBounds.isEmpty()) {
            drawModeButton(
                    canvas,
                    scoreModeBounds,
                    scoreModeLabel,
                    displayMode == QuestSpatialRadarPolicy.MODE_SCORE,
                    hasSnapshot
            );
        }
    }

    /**
     * Five equal cells share the row: the store toggle, then the slots. At width 400 and density
     * 1, each cell is (400 − 28 − 20) / 5 = 70.4, so slot 0 starts at 14 + 70.4 + 5 = 89.4. A slot
     * is drawn as selected when the mask marks it stored.
     */
    private void drawBookmarkControls(Canvas canvas, int width) {
        float top = dp(getContext(), 86);
        float bottom = top + dp(getContext(), QuestSpatialRadarPolicy.BOOKMARK_TARGET_HEIGHT_DP);
        float outer = dp(getContext(), 14);
        float gap = dp(getContext(), 5);
        float each = (width - outer * 2f - gap * 4f) / 5f;
        bookmarkStoreBounds.set(outer, top, outer + each, bottom);
        drawModeButton(
                canvas,
                bookmarkStoreBounds,
                bookmarkStoreLabel,
                bookmarkStoreMode,
                hasSnapshot
        );
        for (int slot = 0; slot < QuestSpatialRadarPolicy.BOOKMARK_SLOTS; slot++) {
            float left = outer + (slot + 1) * (each + gap);
            bookmarkBounds[slot].set(left, top, left + each, bottom);
            drawModeButton(
                    canvas,
                    bookmarkBounds[slot],
                    String.valueOf(slot + 1),
                    QuestSpatialRadarPolicy.bookmarkIsStored(bookmarkStoredMask, slot),
                    hasSnapshot
            );
        }
    }

    /**
     * Shows the last bookmark message, or the hint when none is set, trimmed to fit the width
     * minus 28 dp.
     */
    private void drawBookmarkFeedback(Canvas canvas, int width) {
        textPaint.setTextSize(dp(getContext(), 10));
        textPaint.setColor(Color.rgb(173, 205, 220));
        String visible = bookmarkFeedback != null ? bookmarkFeedback : bookmarkHint;
        visible = ellipsize(visible, width - dp(getContext(), 28), textPaint);
        canvas.drawText(
                visible,
                width * 0.5f,
                dp(getContext(), 146),
                textPaint
        );
    }

    /**
     * Removes characters from the end until the rest plus an ellipsis fits. If even one character
     * is too wide, only the ellipsis is returned, and null gives an empty string.
     */
    private static String ellipsize(String value, float maxWidth, Paint paint) {
        if (value == null) return "";
        if (paint.measureText(value) <= maxWidth) return value;
        String suffix = "\u2026";
        float allowed = Math.max(0f, maxWidth - paint.measureText(suffix));
        int end = value.length();
        while (end > 0 && paint.measureText(value, 0, end) > allowed) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    // Returns -2 for the store toggle, a slot index for a bookmark button, or -3 when nothing is hit.
    private int hitBookmarkControl(float x, float y) {
        // The store toggle wins if it overlaps a slot. The rectangles come from the last
        // drawBookmarkControls call.
        if (bookmarkStoreBounds.contains(x, y)) {
            return -2;
        }
        for (int slot = 0; slot < bookmarkBounds.length; slot++) {
            if (bookmarkBounds[slot].contains(x, y)) {
                return slot;
            }
        }
        return -3;
    }

    /**
     * Shared by the mode and bookmark rows. Selected and enabled buttons get a translucent accent
     * fill, and others get a dark fill that is more transparent when disabled. Selection also
     * thickens the outline. This method changes textPaint's size and colour, so its callers set
     * textPaint again before their own text.
     */
    private void drawModeButton(
            Canvas canvas,
            RectF bounds,
            String label,
            boolean selected,
            boolean enabled
    ) {
        int accent = QuestSpatialPanelStyle.accentForFaction(faction);
        modeButtonPaint.setStyle(Paint.Style.FILL);
        modeButtonPaint.setColor(selected && enabled
                ? Color.argb(105, Color.red(accent), Color.green(accent), Color.blue(accent))
                : Color.argb(enabled ? 210 : 125, 14, 25, 34));
        canvas.drawRoundRect(bounds, dp(getContext(), 6), dp(getContext(), 6), modeButtonPaint);

        modeButtonPaint.setStyle(Paint.Style.STROKE);
        modeButtonPaint.setStrokeWidth(dp(getContext(), selected ? 2 : 1));
        modeButtonPaint.setColor(enabled ? accent : Color.rgb(92, 103, 112));
        canvas.drawRoundRect(bounds, dp(getContext(), 6), dp(getContext(), 6), modeButtonPaint);

        textPaint.setTextSize(dp(getContext(), 11));
        textPaint.setColor(enabled ? Color.WHITE : Color.rgb(135, 143, 149));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the text vertically: the baseline is moved down by half of (ascent + descent),
        // which is negative for typical fonts.
        float baseline = bounds.centerY() - (metrics.ascent + metrics.descent) * 0.5f;
        canvas.drawText(label, bounds.centerX(), baseline, textPaint);
    }

    /**
     * Returns a policy mode constant, or 0 on a miss. Score counts only when its bounds are
     * non-empty, meaning the button was laid out.
     */
    private int hitModeControl(float x, float y) {
        if (nearModeBounds.contains(x, y)) return QuestSpatialRadarPolicy.MODE_NEAR;
        if (mapModeBounds.contains(x, y)) return QuestSpatialRadarPolicy.MODE_MAP;
        if (!scoreModeBounds.isEmpty() && scoreModeBounds.contains(x, y)) {
            return QuestSpatialRadarPolicy.MODE_SCORE;
        }
        return 0;
    }

    /**
     * Without an image, the description is the title, description and waiting text. Otherwise it
     * joins the description for the current mode, that mode's label and the last bookmark message.
     */
    private void updateContentDescription() {
        if (!hasSnapshot) {
            setContentDescription(liveDescription + " " + waiting);
            return;
        }
        String active;
        String activeDescription;
        if (displayMode == QuestSpatialRadarPolicy.MODE_SCORE) {
            active = scoreModeLabel;
            activeDescription = title + ". " + scoreDescription;
        } else if (displayMode == QuestSpatialRadarPolicy.MODE_NEAR) {
            active = nearModeLabel;
            activeDescription = title + ". " + nearDescription;
        } else {
            active = mapModeLabel;
            activeDescription = liveDescription;
        }
        setContentDescription(activeDescription + " " + active + ". "
                + (bookmarkFeedback != null ? bookmarkFeedback : bookmarkHint));
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.625 is 39.375, which gives 39.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Checked on every touch event and accessibility action. While it reports an active
     * interaction, touches are swallowed and mode requests go to the policy with that flag set.
     */
    interface OuterInteractionGate {
        boolean isOuterInteractionActive();
    }

    /**
     * Called only after a bookmark store or recall command has been queued successfully.
     */
    interface InteractionFeedback {
        void onAccepted();
    }

    /**
     * Rebuilt only when the width changes or refreshLanguage cleared the cache. The text is
     * centred, capped at three lines with an ending ellipsis, and spaced at 1.08 times the line
     * height.
     */
    private StaticLayout waitingParagraph(int width) {
        if (waitingLayout != null && waitingLayoutWidth == width) {
            return waitingLayout;
        }
        waitingLayoutWidth = width;
        waitingLayout = StaticLayout.Builder
                .obtain(waiting, 0, waiting.length(), waitingPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setLineSpacing(0f, 1.08f)
                .setMaxLines(3)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        return waitingLayout;
    }
}
